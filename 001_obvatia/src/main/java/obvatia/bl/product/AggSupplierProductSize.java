/*
 * Joins one SizeDefinition to a supplier product and carries its own order and price term levels
 * for that size. Each field is set and read independently, with no check that the product lists
 * this size.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProductSize extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A back-reference only; setting it does not add this size to the product's
	 * allSupplierProductSizes list.
	 */
	private AggSupplierProduct aggSupplierProduct;
	/**
	 * Default 0; any int is accepted.
	 */
	private int orderTermsLevel;
	private int priceTermsLevel;
	private SizeDefinition size;

	public AggSupplierProductSize()
	{
		super();
	}

	public AggSupplierProductSize(long id)
	{
		super(id);
	}

	public AggSupplierProduct getAggSupplierProduct()
	{
		return aggSupplierProduct;
	}

	public void setAggSupplierProduct(AggSupplierProduct aggSupplierProduct)
	{
		this.aggSupplierProduct = aggSupplierProduct;
	}

	public int getOrderTermsLevel()
	{
		return orderTermsLevel;
	}

	public int getPriceTermsLevel()
	{
		return priceTermsLevel;
	}

	public void setPriceTermsLevel(int priceTermsLevel)
	{
		this.priceTermsLevel = priceTermsLevel;
	}

	public SizeDefinition getSize()
	{
		return size;
	}

	public void setSize(SizeDefinition size)
	{
		this.size = size;
	}

	public void setOrderTermsLevel(int orderTermsLevel)
	{
		this.orderTermsLevel = orderTermsLevel;
	}
}
