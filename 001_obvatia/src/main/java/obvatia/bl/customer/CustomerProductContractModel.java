package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerProductContractModel extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerProductContractModel()
	{
	}

	public CustomerProductContractModel(long id)
	{
		super(id);
	}
}
