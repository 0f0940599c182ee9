package obvatia.bl.customer;


public class CustomerCostReportPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerCostReportPrice()
	{
	}

	public CustomerCostReportPrice(long id)
	{
		super(id);
	}
}
