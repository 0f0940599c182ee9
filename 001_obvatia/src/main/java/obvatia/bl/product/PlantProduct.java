/*
 * Persistent link row naming one Plant and one Product; both references are null until set and are
 * returned as stored.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Plant plant;
	private Product product;

	public PlantProduct()
	{
		super();
	}

	public PlantProduct(long id)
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

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
