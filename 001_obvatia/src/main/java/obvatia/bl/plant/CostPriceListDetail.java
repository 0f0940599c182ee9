/*
 * One price row of a cost price list: the price of a product, which the size and the finishing
 * method can narrow. PlantMgr.getCostPriceListDetail finds, through the persistence layer, the row
 * that applies to a plant, product, size, finishing method, date and price kind.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CostPriceListDetail extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CostPriceList costPriceList;
	/**
	 * A bare double with no currency of its own; the currency is held on the CostPriceList the row
	 * belongs to. It is 0.0 until set.
	 */
	private double price;
	private Product product;
	/** The size, or the star size that stands for every size of the product. */
	private SizeDefinition sizeDefinition;
	/** The finishing method, or null for every finishing method. */
	private FinishingMethod finishingMethod;

	public CostPriceListDetail()
	{
	}

	public CostPriceListDetail(long id)
	{
		super(id);
	}

	public CostPriceList getCostPriceList()
	{
		return costPriceList;
	}

	public void setCostPriceList(CostPriceList costPriceList)
	{
		this.costPriceList = costPriceList;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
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

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}
}
