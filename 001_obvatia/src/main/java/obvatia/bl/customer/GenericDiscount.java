/*
 * Base of the general discounts: a discount value valid from a start date, with a priority, on top
 * of the id handling of PersistentObject.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class GenericDiscount extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Date startDate;
	private int priority;
	/**
	 * The discount is a double that defaults to 0.0, so a discount never set reads as zero rather
	 * than null. The priority likewise reads as 0.
	 */
	private double discount;

	public GenericDiscount()
	{
	}

	public GenericDiscount(long id)
	{
		super(id);
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public double getDiscount()
	{
		return discount;
	}

	public void setDiscount(double discount)
	{
		this.discount = discount;
	}
}
