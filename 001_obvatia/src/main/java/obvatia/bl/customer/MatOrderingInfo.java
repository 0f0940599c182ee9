/*
 * Mat ordering settings for one product list entry of a customer: the entry it belongs to and the
 * logo mat flag.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MatOrderingInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The owning product list entry; this object only refers to it.
	 */
	private ProductListPerCustomer productListPerCustomer;
	private boolean logoMat;

	public MatOrderingInfo()
	{
	}

	public MatOrderingInfo(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public boolean isLogoMat()
	{
		return logoMat;
	}

	public void setLogoMat(boolean logoMat)
	{
		this.logoMat = logoMat;
	}
}
