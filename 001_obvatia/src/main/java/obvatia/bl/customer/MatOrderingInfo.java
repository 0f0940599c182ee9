package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MatOrderingInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;

	public MatOrderingInfo()
	{
	}

	public MatOrderingInfo(long id)
	{
		super(id);
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}
}
