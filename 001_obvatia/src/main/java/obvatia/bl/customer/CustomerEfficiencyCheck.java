package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerEfficiencyCheck extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;

	public CustomerEfficiencyCheck()
	{
	}

	public CustomerEfficiencyCheck(long id)
	{
		super(id);
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
