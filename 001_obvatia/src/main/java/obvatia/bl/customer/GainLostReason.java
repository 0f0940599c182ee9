package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class GainLostReason extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public GainLostReason()
	{
	}

	public GainLostReason(long id)
	{
		super(id);
	}
}
