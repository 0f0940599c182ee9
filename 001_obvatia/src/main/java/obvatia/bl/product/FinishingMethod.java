/*
 * Bean for a finishing method: a code, colour, creditFoapalCode, sort address, a second
 * description string, an int price factor, a long wash type and three flags, added to what
 * PersistentObjectDesc holds. Setters store values as given. ImportProductAssign creates one with
 * only an id to point a product list entry at the finishing method star.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class FinishingMethod extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String color;
	private String creditFoapalCode;
	/**
	 * Plain int, 0 until set; no range is enforced here.
	 */
	private int priceFactor;
	private String sortAddress;
	private String strDescription;
	private long washType;
	/**
	 * The three flags start as false.
	 */
	private boolean active;
	private boolean productFinishingMethodDefined;
	private boolean printStickerAtOutscan;

	public FinishingMethod()
	{
		super();
	}

	public FinishingMethod(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getCreditFoapalCode()
	{
		return creditFoapalCode;
	}

	public void setCreditFoapalCode(String creditFoapalCode)
	{
		this.creditFoapalCode = creditFoapalCode;
	}

	public int getPriceFactor()
	{
		return priceFactor;
	}

	public void setPriceFactor(int priceFactor)
	{
		this.priceFactor = priceFactor;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public String getStrDescription()
	{
		return strDescription;
	}

	public long getWashType()
	{
		return washType;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isProductFinishingMethodDefined()
	{
		return productFinishingMethodDefined;
	}

	public void setProductFinishingMethodDefined(boolean productFinishingMethodDefined)
	{
		this.productFinishingMethodDefined = productFinishingMethodDefined;
	}

	public void setPrintStickerAtOutscan(boolean printStickerAtOutscan)
	{
		this.printStickerAtOutscan = printStickerAtOutscan;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public void setWashType(long washType)
	{
		this.washType = washType;
	}

	public boolean isPrintStickerAtOutscan()
	{
		return printStickerAtOutscan;
	}
}
