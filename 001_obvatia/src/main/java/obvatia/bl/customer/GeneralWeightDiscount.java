package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class GeneralWeightDiscount extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public GeneralWeightDiscount()
	{
	}

	public GeneralWeightDiscount(long id)
	{
		super(id);
	}
}
