/*
 * Persistent link between a customer and one month number; the number is stored as given, so the
 * setter holds it to no range.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class VisitingMonth extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int monthNumber;

	public VisitingMonth()
	{
	}

	public VisitingMonth(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getMonthNumber()
	{
		return monthNumber;
	}

	public void setMonthNumber(int monthNumber)
	{
		this.monthNumber = monthNumber;
	}
}
