/*
 * A customer's service costs price: GenericPrice plus the customer it belongs to and an int price
 * type, which stay null and 0 until set.
 */
package obvatia.bl.customer;


public class CustomerServiceCostsPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int priceType;

	public CustomerServiceCostsPrice()
	{
	}

	public CustomerServiceCostsPrice(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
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
