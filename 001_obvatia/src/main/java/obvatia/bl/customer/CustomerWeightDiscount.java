package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerWeightDiscount extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerWeightDiscount()
	{
	}

	public CustomerWeightDiscount(long id)
	{
		super(id);
	}
}
