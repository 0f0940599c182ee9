package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProductSizeSettings extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Integer packingAmount;

	public PlantProductSizeSettings()
	{
		super();
	}

	public PlantProductSizeSettings(long id)
	{
		super(id);
	}

	public Integer getPackingAmount()
	{
		return packingAmount;
	}
}
