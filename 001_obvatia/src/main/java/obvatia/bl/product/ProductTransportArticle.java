package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductTransportArticle extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ProductTransportArticle()
	{
		super();
	}

	public ProductTransportArticle(long id)
	{
		super(id);
	}
}
