package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ContractProduct()
	{
	}

	public ContractProduct(long id)
	{
		super(id);
	}
}
