/*
 * Holds a link to a customer by number and name, together with the linked Customer object, as a
 * keyed PersistentObject. Its accessors only store and return values.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long customerNumber;
	private String name;
	private int variableServices;
	/**
	 * The Customer object and customerNumber are set separately, so nothing here keeps the two
	 * matching.
	 */
	private Customer customer;

	public CustomerLink()
	{
	}

	public CustomerLink(long id)
	{
		super(id);
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setVariableServices(int variableServices)
	{
		this.variableServices = variableServices;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
