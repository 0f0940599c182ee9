package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class OutOfServiceProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public OutOfServiceProduct()
	{
		super();
	}

	public OutOfServiceProduct(long id)
	{
		super(id);
	}
}
