package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductListPerCustomerAdditional extends PersistentObject
{
	private static final long serialVersionUID = 1L;


	public ProductListPerCustomerAdditional()
	{
	}

	public ProductListPerCustomerAdditional(long id)
	{
		super(id);
	}
}
