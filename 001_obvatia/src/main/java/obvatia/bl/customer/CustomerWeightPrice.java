package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerWeightPrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerWeightPrice()
	{
	}

	public CustomerWeightPrice(long id)
	{
		super(id);
	}
}
