package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Competitor extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public Competitor()
	{
	}

	public Competitor(long id)
	{
		super(id);
	}
}
