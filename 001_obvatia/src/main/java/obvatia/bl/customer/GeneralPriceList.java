/*
 * A price list with a code, price index code, currency, price type, usage and flags for active,
 * automatic price update and general use. It also holds a user group, the authorising user with a
 * timestamp, a price update lock date and an optional contract price list. All values are plain
 * getters and setters without checks, and the two-argument constructor sets only the ID and the
 * general flag.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;

public class GeneralPriceList extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Plain int code; its values are not interpreted here.
	 */
	private int usage;
	private String code;
	/**
	 * Own description field beside the per-language descriptions of PersistentObjectDesc; the two
	 * are set separately.
	 */
	private String description;
	private String priceIndexCode;
	private Currency currency;
	/**
	 * Kept as given; nothing in this class compares it with a date.
	 */
	private Date priceUpdateLockDate;
	/**
	 * A short, as in GeneralDiscountList and DiscountListPerCustomer.
	 */
	private short priceType;
	private boolean active;
	private boolean autoPriceUpdate;
	private UserGroup userGroup;
	/**
	 * authorisedUser and authorisedTimestamp are set through separate setters, so nothing keeps
	 * them consistent with each other.
	 */
	private SysUserProfile authorisedUser;
	private Timestamp authorisedTimestamp;
	private boolean general;
	/**
	 * A reference to a ContractPriceList; null unless set.
	 */
	private ContractPriceList contractPriceList;

	public GeneralPriceList()
	{
	}

	public GeneralPriceList(long id)
	{
		super(id);
	}

	public int getUsage()
	{
		return usage;
	}

	public void setUsage(int usage)
	{
		this.usage = usage;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getPriceIndexCode()
	{
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode)
	{
		this.priceIndexCode = priceIndexCode;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Date getPriceUpdateLockDate()
	{
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate)
	{
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public short getPriceType()
	{
		return priceType;
	}

	public void setPriceType(short priceType)
	{
		this.priceType = priceType;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAutoPriceUpdate()
	{
		return autoPriceUpdate;
	}

	public void setAutoPriceUpdate(boolean autoPriceUpdate)
	{
		this.autoPriceUpdate = autoPriceUpdate;
	}

	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}

	public SysUserProfile getAuthorisedUser()
	{
		return authorisedUser;
	}

	public void setAuthorisedUser(SysUserProfile authorisedUser)
	{
		this.authorisedUser = authorisedUser;
	}

	public Timestamp getAuthorisedTimestamp()
	{
		return authorisedTimestamp;
	}

	public void setAuthorisedTimestamp(Timestamp authorisedTimestamp)
	{
		this.authorisedTimestamp = authorisedTimestamp;
	}

	public boolean isGeneral()
	{
		return general;
	}

	public void setGeneral(boolean general)
	{
		this.general = general;
	}

	public ContractPriceList getContractPriceList()
	{
		return contractPriceList;
	}

	public void setContractPriceList(ContractPriceList contractPriceList)
	{
		this.contractPriceList = contractPriceList;
	}

	/**
	 * Every other field keeps its default: false, 0 or null.
	 */
	public GeneralPriceList(long id, boolean general)
	{
		super(id);
		setGeneral(general);
	}
}
