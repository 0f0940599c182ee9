package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLockerPrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerLockerPrice()
	{
	}

	public CustomerLockerPrice(long id)
	{
		super(id);
	}
}
