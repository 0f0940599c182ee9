/*
 * Links a product conversion to one ProductListPerDistributionPoint with a flag for whether its
 * products are converted, a new rental quantity and a free-text remark. All fields are stored and
 * returned as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionCPL extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the conversion that lists this entry in getAllProductConversionCPLs; it is
	 * set separately from that list.
	 */
	private ProductConversion productConversion;
	/**
	 * Defaults to false, and newRentalQuantity to 0, until their setters run; no check here ties
	 * the quantity to the flag.
	 */
	private boolean convertProducts;
	private int newRentalQuantity;
	private String remark;
	private ProductListPerDistributionPoint productListPerDistributionPoint;

	public ProductConversionCPL()
	{
	}

	public ProductConversionCPL(long id)
	{
		super(id);
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}

	public boolean isConvertProducts()
	{
		return convertProducts;
	}

	public void setConvertProducts(boolean convertProducts)
	{
		this.convertProducts = convertProducts;
	}

	public int getNewRentalQuantity()
	{
		return newRentalQuantity;
	}

	public void setNewRentalQuantity(int newRentalQuantity)
	{
		this.newRentalQuantity = newRentalQuantity;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint()
	{
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint)
	{
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}
}
