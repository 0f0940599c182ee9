package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInsurancePrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerInsurancePrice()
	{
	}

	public CustomerInsurancePrice(long id)
	{
		super(id);
	}
}
