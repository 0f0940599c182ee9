package obvatia.bl.customer;


public class CustomerInsurancePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerInsurancePrice()
	{
	}

	public CustomerInsurancePrice(long id)
	{
		super(id);
	}
}
