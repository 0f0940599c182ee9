/*
 * Adds the product and size that a general price applies to. The price, start date, list and
 * priority come from GenericPrice, and GeneralReplacementPrice adds nothing further.
 */
package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A price of a general price list for a product and size: what the emblem prices and the
 * replacement prices of the general price lists have in common.
 */
public class GeneralProductPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both links start null and are set only through their setters. Nothing here checks that the
	 * product and the size belong together.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralProductPrice()
	{
	}

	public GeneralProductPrice(long id)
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
}
