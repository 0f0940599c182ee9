package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerStockChargePrice extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerStockChargePrice()
	{
	}

	public CustomerStockChargePrice(long id)
	{
		super(id);
	}
}
