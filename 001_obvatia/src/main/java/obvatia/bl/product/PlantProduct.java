package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public PlantProduct()
	{
		super();
	}

	public PlantProduct(long id)
	{
		super(id);
	}
}
