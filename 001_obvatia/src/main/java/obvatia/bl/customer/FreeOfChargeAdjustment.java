package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class FreeOfChargeAdjustment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public FreeOfChargeAdjustment()
	{
	}

	public FreeOfChargeAdjustment(long id)
	{
		super(id);
	}
}
