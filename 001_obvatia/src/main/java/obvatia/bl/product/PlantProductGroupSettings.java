/*
 * Persistent settings row for one Plant and ProductGroup pair; this class holds only the two
 * references, both null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProductGroupSettings extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Plant plant;
	private ProductGroup productGroup;

	public PlantProductGroupSettings()
	{
		super();
	}

	public PlantProductGroupSettings(long id)
	{
		super(id);
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}
}
