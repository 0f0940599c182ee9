/*
 * A persistent name and Address pair. The address starts null, unlike the invoice address in
 * CustomerBillingInfo, and is held by reference, so edits to a returned Address change this
 * record.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCoverPageInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/** The addressee and address printed on the cover page of the customer's invoices. */
	private String name;
	private Address address;

	public CustomerCoverPageInfo()
	{
	}

	public CustomerCoverPageInfo(long id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}
}
