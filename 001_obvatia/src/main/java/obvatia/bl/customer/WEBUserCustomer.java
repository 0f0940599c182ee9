package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class WEBUserCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public WEBUserCustomer()
	{
	}

	public WEBUserCustomer(long id)
	{
		super(id);
	}
}
