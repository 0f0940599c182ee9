package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class GeneralDiscountList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private boolean active;

	public GeneralDiscountList()
	{
	}

	public GeneralDiscountList(long id)
	{
		super(id);
	}

	public boolean isActive()
	{
		return active;
	}
}
