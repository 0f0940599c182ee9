package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLabelLayoutPrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerLabelLayoutPrice()
	{
	}

	public CustomerLabelLayoutPrice(long id)
	{
		super(id);
	}
}
