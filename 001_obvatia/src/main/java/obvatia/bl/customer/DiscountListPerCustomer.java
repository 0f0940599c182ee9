/*
 * Links a GeneralDiscountList to a Customer for one price type, with a priority and a start and
 * end date; plain getters and setters hold the values without checks.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class DiscountListPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private GeneralDiscountList generalDiscountList;
	private short priceType;
	/**
	 * An int, though the full constructor takes a short, so values set through that constructor
	 * stay within the short range.
	 */
	private int priority;
	private Date startDate;
	private Date endDate;
	private Customer customer;

	public DiscountListPerCustomer()
	{
	}

	public DiscountListPerCustomer(long id)
	{
		super(id);
	}

	public GeneralDiscountList getGeneralDiscountList()
	{
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
	}

	public short getPriceType()
	{
		return priceType;
	}

	public void setPriceType(short priceType)
	{
		this.priceType = priceType;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	/**
	 * Sets everything but the discount list, which must be given through setGeneralDiscountList
	 * afterwards; the short priority widens to the int field.
	 */
	public DiscountListPerCustomer(long id, short priceType, short priority, Date startDate, Date endDate, Customer customer)
	{
		super(id);
		setPriceType(priceType);
		setPriority(priority);
		setStartDate(startDate);
		setEndDate(endDate);
		setCustomer(customer);
	}
}
