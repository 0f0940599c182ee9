/*
 * Holds one price step of a SupplierProduct. The SupplierProduct scans all of its steps in
 * getVolumeDiscountPriceForQuantity to pick the step that applies to an order quantity.
 */
package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

/**
 * The purchase price of a supplier product from a quantity ordered on, valid from its start date.
 */
public class SupplierProdVolumeDiscountPrice extends PersistentObject implements IPOPrice
{
	private static final long serialVersionUID = 1L;

	private SupplierProduct supplierProduct;
	private double quantity;
	private double price;
	private Date startDate;

	public SupplierProdVolumeDiscountPrice()
	{
		super();
	}

	public SupplierProdVolumeDiscountPrice(long id)
	{
		super(id);
	}

	public SupplierProduct getSupplierProduct()
	{
		return supplierProduct;
	}

	public void setSupplierProduct(SupplierProduct supplierProduct)
	{
		this.supplierProduct = supplierProduct;
	}

	/** The quantity ordered from which the price applies. */
	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	/**
	 * Implements IPOPrice, so a step can be returned wherever the supplier product's actual price
	 * could be.
	 */
	@Override
	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	/**
	 * The start date is stored here, but getVolumeDiscountPriceForQuantity does not read it and
	 * chooses by quantity only.
	 */
	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
}
