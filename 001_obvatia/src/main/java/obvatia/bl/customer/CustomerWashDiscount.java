package obvatia.bl.customer;


public class CustomerWashDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;

	public CustomerWashDiscount()
	{
	}

	public CustomerWashDiscount(long id)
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
}
