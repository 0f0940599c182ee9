package obvatia.bl.customer;


public class CustomerWeightPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerWeightPrice()
	{
	}

	public CustomerWeightPrice(long id)
	{
		super(id);
	}
}
