/*
 * A GenericPrice for service costs, tied to one product list entry of a customer and to a price
 * type.
 */
package obvatia.bl.customer;


public class PlpcServiceCostsPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * An int here, whereas PriceListPerCustomer keeps its price type as a short.
	 */
	private int priceType;

	public PlpcServiceCostsPrice()
	{
	}

	public PlpcServiceCostsPrice(long id)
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

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}
}
