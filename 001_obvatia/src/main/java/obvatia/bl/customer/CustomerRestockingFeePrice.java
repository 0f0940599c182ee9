package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerRestockingFeePrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerRestockingFeePrice()
	{
	}

	public CustomerRestockingFeePrice(long id)
	{
		super(id);
	}
}
