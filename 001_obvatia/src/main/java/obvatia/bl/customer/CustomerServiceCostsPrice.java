package obvatia.bl.customer;


public class CustomerServiceCostsPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private int priceType;

	public CustomerServiceCostsPrice()
	{
	}

	public CustomerServiceCostsPrice(long id)
	{
		super(id);
	}

	public int getPriceType()
	{
		return priceType;
	}
}
