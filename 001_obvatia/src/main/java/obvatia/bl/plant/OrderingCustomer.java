/*
 * A bare pairing of a business unit and a customer with no other data; both references stay null
 * until set. PersistentObject supplies the ID that the second constructor accepts.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A customer that orders OR packs from an OR servicing business unit (module IMPORTUSEDORPACKS;
 * table ORDERINGCUSTOMER).
 */
public class OrderingCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Customer customer;

	public OrderingCustomer()
	{
	}

	public OrderingCustomer(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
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
