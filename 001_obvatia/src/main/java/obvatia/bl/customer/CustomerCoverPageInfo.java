package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCoverPageInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerCoverPageInfo()
	{
	}

	public CustomerCoverPageInfo(long id)
	{
		super(id);
	}
}
