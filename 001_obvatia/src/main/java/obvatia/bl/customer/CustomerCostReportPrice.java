package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCostReportPrice extends PersistentObject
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
