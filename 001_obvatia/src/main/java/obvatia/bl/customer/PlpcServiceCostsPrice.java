package obvatia.bl.customer;


public class PlpcServiceCostsPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private int priceType;

	public PlpcServiceCostsPrice()
	{
	}

	public PlpcServiceCostsPrice(long id)
	{
		super(id);
	}

	public int getPriceType()
	{
		return priceType;
	}
}
