/*
 * Ties a transport article to a plant, a product and a size definition, with an optional cap on
 * cart quantity. All links are plain references that callers set and read, and nothing here checks
 * that they belong together.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;

public class ProductTransportArticle extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Plant plant;
	private Product product;
	private SizeDefinition sizeDefinition;
	private TransportArticle transportArticle;
	/**
	 * An Integer, so null can mean no cap, apart from 0; unboxing a null value into an int throws
	 * NullPointerException.
	 */
	private Integer maxCartQty;

	public ProductTransportArticle()
	{
		super();
	}

	public ProductTransportArticle(long id)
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

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public TransportArticle getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public Integer getMaxCartQty()
	{
		return maxCartQty;
	}

	public void setMaxCartQty(Integer maxCartQty)
	{
		this.maxCartQty = maxCartQty;
	}
}
