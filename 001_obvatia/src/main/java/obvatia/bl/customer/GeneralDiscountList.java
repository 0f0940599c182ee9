/*
 * A discount list with a code, a price type and active and general flags, all plain getters and
 * setters; DiscountListPerCustomer refers to it and adds a customer, priority and dates.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class GeneralDiscountList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private boolean active;
	private String code;
	/**
	 * A short, as in DiscountListPerCustomer and GeneralPriceList.
	 */
	private short priceType;
	private boolean general;

	public GeneralDiscountList()
	{
	}

	public GeneralDiscountList(long id)
	{
		super(id);
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public short getPriceType()
	{
		return priceType;
	}

	public void setPriceType(short priceType)
	{
		this.priceType = priceType;
	}

	public boolean isGeneral()
	{
		return general;
	}

	public void setGeneral(boolean general)
	{
		this.general = general;
	}
}
