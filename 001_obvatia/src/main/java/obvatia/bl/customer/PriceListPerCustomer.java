/*
 * Assigns a general price list to a customer with a price type, a priority and an active/inactive
 * date range. InheritPriceListFromMAInterface copies these fields to the customers of a master
 * account. It also finds their rows by list, type and active date.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class PriceListPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private GeneralPriceList generalPriceList;
	/**
	 * Together with the customer, the general price list and the price type, this forms the match
	 * InheritPriceListFromMAInterface uses to find a customer's row.
	 */
	private Date dateActive;
	private Customer customer;
	private short priceType;
	private short priority;
	private Date dateInactive;
	/**
	 * Kept apart from dateActive/dateInactive; only the setters and the six-argument constructor
	 * fill them, and copyFor does not carry them over.
	 */
	private Date startDate;
	private Date endDate;

	public PriceListPerCustomer()
	{
	}

	public PriceListPerCustomer(long id)
	{
		super(id);
	}

	public GeneralPriceList getGeneralPriceList()
	{
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList)
	{
		this.generalPriceList = generalPriceList;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public short getPriceType()
	{
		return priceType;
	}

	public void setPriceType(short priceType)
	{
		this.priceType = priceType;
	}

	public short getPriority()
	{
		return priority;
	}

	public void setPriority(short priority)
	{
		this.priority = priority;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	/**
	 * Leaves generalPriceList, dateActive and dateInactive null, so a row built this way has no
	 * price list until setGeneralPriceList is called.
	 */
	public PriceListPerCustomer(long id, short priceType, short priority, Date startDate, Date endDate, Customer customer)
	{
		super(id);
		setPriceType(priceType);
		setPriority(priority);
		setStartDate(startDate);
		setEndDate(endDate);
		setCustomer(customer);
	}
}
