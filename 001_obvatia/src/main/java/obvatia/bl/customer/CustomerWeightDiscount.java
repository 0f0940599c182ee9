package obvatia.bl.customer;


public class CustomerWeightDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;


	public CustomerWeightDiscount()
	{
	}

	public CustomerWeightDiscount(long id)
	{
		super(id);
	}
}
