package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class VisitingMonth extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public VisitingMonth()
	{
	}

	public VisitingMonth(long id)
	{
		super(id);
	}
}
