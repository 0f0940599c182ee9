/*
 * Ties a rent price to a product, size and finishing method. The changes per week, invoice
 * frequency and type of rent come from GenericRentPrice.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralRentPrice extends GenericRentPrice
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * The three links start null and are filled only by their setters; neither constructor sets
	 * them.
	 */
	private FinishingMethod finishingMethod;

	public GeneralRentPrice()
	{
	}

	public GeneralRentPrice(long id)
	{
		super(id);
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
