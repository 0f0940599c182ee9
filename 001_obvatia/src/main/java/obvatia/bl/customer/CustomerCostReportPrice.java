/*
 * A GenericPrice tied to one per-customer product list; the link is a plain reference, null until
 * setProductListPerCustomer is called, and is never checked against the list's own contents.
 */
package obvatia.bl.customer;


public class CustomerCostReportPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;

	public CustomerCostReportPrice()
	{
	}

	public CustomerCostReportPrice(long id)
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
