/*
 * Descriptive colour record with a code, two external colour codes, a repair address, a country
 * id, a list of business units, and several boolean flags about where the colour applies. All
 * values are stored and returned as given, with no validation.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class Color extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set. The setter keeps the caller's list reference and the getter returns it, so a
	 * change made through either side alters this colour's list; the raw type leaves the element
	 * type unchecked.
	 */
	private ArrayList allBusinesssUnitsPerColor;
	private String code;
	/**
	 * A plain id, not a reference; it reads 0 until set, so 0 cannot be told apart from a colour
	 * with no country.
	 */
	private long countryId;
	/**
	 * pantoneCode and ralCode are free strings with no format check, and either may be null.
	 */
	private String pantoneCode;
	private String ralCode;
	private String repairAddress;
	/**
	 * A byte rather than a boolean, so it can hold any value from -128 to 127, not just 0 and 1.
	 */
	private byte useForResidentialServices;
	/**
	 * The booleans default to false until set.
	 */
	private boolean embroideryColor;
	private boolean forBackground;
	private boolean forBorder;
	private boolean forText;
	private boolean onlyAvailableForBUs;
	private boolean usedForEmblem;
	private boolean isEmbroideryColor;
	private boolean isForBackground;
	private boolean isForBorder;
	private boolean isForText;
	private boolean isOnlyAvailableForBUs;

	public Color()
	{
		super();
	}

	public Color(long id)
	{
		super(id);
	}

	public ArrayList getAllBusinesssUnitsPerColor()
	{
		return allBusinesssUnitsPerColor;
	}

	public void setAllBusinesssUnitsPerColor(ArrayList allBusinesssUnitsPerColor)
	{
		this.allBusinesssUnitsPerColor = allBusinesssUnitsPerColor;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public long getCountryId()
	{
		return countryId;
	}

	public void setCountryId(long countryId)
	{
		this.countryId = countryId;
	}

	public String getPantoneCode()
	{
		return pantoneCode;
	}

	public void setPantoneCode(String pantoneCode)
	{
		this.pantoneCode = pantoneCode;
	}

	public String getRalCode()
	{
		return ralCode;
	}

	public void setRalCode(String ralCode)
	{
		this.ralCode = ralCode;
	}

	public String getRepairAddress()
	{
		return repairAddress;
	}

	public void setRepairAddress(String repairAddress)
	{
		this.repairAddress = repairAddress;
	}

	public byte getUseForResidentialServices()
	{
		return useForResidentialServices;
	}

	public void setUseForResidentialServices(byte useForResidentialServices)
	{
		this.useForResidentialServices = useForResidentialServices;
	}

	public boolean isEmbroideryColor()
	{
		return embroideryColor;
	}

	public boolean isForBackground()
	{
		return forBackground;
	}

	public boolean isForBorder()
	{
		return forBorder;
	}

	public boolean isForText()
	{
		return forText;
	}

	public boolean isOnlyAvailableForBUs()
	{
		return onlyAvailableForBUs;
	}

	public boolean isUsedForEmblem()
	{
		return usedForEmblem;
	}

	public void setUsedForEmblem(boolean usedForEmblem)
	{
		this.usedForEmblem = usedForEmblem;
	}

	public void setIsEmbroideryColor(boolean isEmbroideryColor)
	{
		this.isEmbroideryColor = isEmbroideryColor;
	}

	public void setIsForBackground(boolean isForBackground)
	{
		this.isForBackground = isForBackground;
	}

	public void setIsForBorder(boolean isForBorder)
	{
		this.isForBorder = isForBorder;
	}

	public void setIsForText(boolean isForText)
	{
		this.isForText = isForText;
	}

	public void setIsOnlyAvailableForBUs(boolean isOnlyAvailableForBUs)
	{
		this.isOnlyAvailableForBUs = isOnlyAvailableForBUs;
	}
}
