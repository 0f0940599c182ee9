package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProductSizeSettings extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int packingAmount;

	public int getPackingAmount()
	{
		return packingAmount;
	}
}
