package obvatia.bl.customer;


public class GeneralWeightDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;


	public GeneralWeightDiscount()
	{
	}

	public GeneralWeightDiscount(long id)
	{
		super(id);
	}
}
