package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerPrepCharge extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerPrepCharge()
	{
	}

	public CustomerPrepCharge(long id)
	{
		super(id);
	}
}
