package obvatia.bl.customer;


public class CustomerLabelLayoutPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerLabelLayoutPrice()
	{
	}

	public CustomerLabelLayoutPrice(long id)
	{
		super(id);
	}
}
