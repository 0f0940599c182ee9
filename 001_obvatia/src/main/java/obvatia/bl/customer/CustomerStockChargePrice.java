/*
 * A customer's stock charge price, adding only constructors to GenericPrice.
 */
package obvatia.bl.customer;


public class CustomerStockChargePrice extends GenericPrice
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
