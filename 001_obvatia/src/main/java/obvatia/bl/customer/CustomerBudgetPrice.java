package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerBudgetPrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerBudgetPrice()
	{
	}

	public CustomerBudgetPrice(long id)
	{
		super(id);
	}
}
