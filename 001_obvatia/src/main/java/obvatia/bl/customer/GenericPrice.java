/*
 * Base of all price classes here: a price valid from a start date, with a priority and the general
 * price list it belongs to, exposed through IPOPrice.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

public class GenericPrice extends PersistentObject implements IPOPrice
{
	private static final long serialVersionUID = 1L;

	/**
	 * The price is a primitive double, so an unset price reads as 0.0.
	 */
	private double price;
	private Date startDate;
	/**
	 * The list link is null until set. The full constructors of the wash and weight prices fill it
	 * through setGeneralPriceList.
	 */
	private GeneralPriceList generalPriceList;
	private int priority;

	public GenericPrice()
	{
	}

	public GenericPrice(long id)
	{
		super(id);
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}
}
