package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractDiscountList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ContractDiscountList()
	{
	}

	public ContractDiscountList(long id)
	{
		super(id);
	}
}
