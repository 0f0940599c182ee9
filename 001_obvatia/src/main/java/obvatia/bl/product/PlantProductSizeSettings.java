/*
 * Persistent settings row for one Plant, Product and SizeDefinition, with a packing amount.
 * packingAmount is an Integer, so it can be null, unlike Product's short packingAmount; every
 * field starts null.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProductSizeSettings extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Integer packingAmount;
	private Plant plant;
	private Product product;
	private SizeDefinition sizeDefinition;

	public PlantProductSizeSettings()
	{
		super();
	}

	public PlantProductSizeSettings(long id)
	{
		super(id);
	}

	/**
	 * Unboxing a null result into an int throws NullPointerException.
	 */
	public Integer getPackingAmount()
	{
		return packingAmount;
	}

	public void setPackingAmount(Integer packingAmount)
	{
		this.packingAmount = packingAmount;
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

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}
}
