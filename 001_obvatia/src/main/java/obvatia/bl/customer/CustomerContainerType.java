/*
 * Records that a customer uses one container type, as a persistent pair of references. Both start
 * null and are set separately. Nothing checks for duplicate pairs or updates the Customer side.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ContainerType;

public class CustomerContainerType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ContainerType containerType;
	private Customer customer;

	public CustomerContainerType()
	{
	}

	public CustomerContainerType(long id)
	{
		super(id);
	}

	public ContainerType getContainerType()
	{
		return containerType;
	}

	public void setContainerType(ContainerType containerType)
	{
		this.containerType = containerType;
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
