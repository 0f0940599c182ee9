/*
 * Describes how a product is bought from one supplier: codes, packing, box and minimum quantities,
 * delivery days, turnover group, flags, the current price and a list of volume discount prices.
 * Only getVolumeDiscountPriceForQuantity does any work: it chooses among the discount prices and
 * can fall back to the actual price. The other members store and return values as given.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.IPOPrice;

public class SupplierProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Any IPOPrice; getVolumeDiscountPriceForQuantity returns it when no step applies and
	 * actualPriceWhenNone is set.
	 */
	private IPOPrice actualPrice;
	private long boxQuantity;
	private int deliveryDays;
	private long minOrderQty;
	private int packing;
	private String remark;
	private Supplier supplier;
	private String supplierProductCode;
	private String supplierSizeCode;
	private TurnoverGroup turnoverGroup;
	private boolean active;
	private boolean unique;
	/**
	 * Raw list whose entries must be SupplierProdVolumeDiscountPrice, since
	 * getVolumeDiscountPriceForQuantity casts each one; the setter keeps the caller's list itself.
	 */
	private ArrayList allVolumeDiscountPrices;
	private boolean preferedSupplier;

	public SupplierProduct()
	{
		super();
	}

	public SupplierProduct(long id)
	{
		super(id);
	}

	/** The price of the supplier product valid today. */
	public IPOPrice getActualPrice()
	{
		return actualPrice;
	}

	public long getBoxQuantity()
	{
		return boxQuantity;
	}

	public void setBoxQuantity(long boxQuantity)
	{
		this.boxQuantity = boxQuantity;
	}

	public int getDeliveryDays()
	{
		return deliveryDays;
	}

	public long getMinOrderQty()
	{
		return minOrderQty;
	}

	public void setMinOrderQty(long minOrderQty)
	{
		this.minOrderQty = minOrderQty;
	}

	public int getPacking()
	{
		return packing;
	}

	public String getRemark()
	{
		return remark;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public String getSupplierProductCode()
	{
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode)
	{
		this.supplierProductCode = supplierProductCode;
	}

	public String getSupplierSizeCode()
	{
		return supplierSizeCode;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setAllVolumeDiscountPrices(ArrayList allVolumeDiscountPrices)
	{
		this.allVolumeDiscountPrices = allVolumeDiscountPrices;
	}

	public boolean isPreferedSupplier()
	{
		return preferedSupplier;
	}

	public void setPreferedSupplier(boolean preferedSupplier)
	{
		this.preferedSupplier = preferedSupplier;
	}

	public void setActualPrice(IPOPrice actualPrice)
	{
		this.actualPrice = actualPrice;
	}

	public void setDeliveryDays(int deliveryDays)
	{
		this.deliveryDays = deliveryDays;
	}

	public void setPacking(int packing)
	{
		this.packing = packing;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public void setSupplierSizeCode(String supplierSizeCode)
	{
		this.supplierSizeCode = supplierSizeCode;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	/**
	 * The volume discount price for the quantity: of the volume discount prices, the one for the
	 * largest quantity up to the quantity given; null when none applies, or the actual price when
	 * actualPriceWhenNone is set.
	 */
	public IPOPrice getVolumeDiscountPriceForQuantity(double quantity, boolean actualPriceWhenNone)
	{
		SupplierProdVolumeDiscountPrice result = null;
		// A null list is treated like an empty one.
		if (allVolumeDiscountPrices != null)
		{
			for (Object o : allVolumeDiscountPrices)
			{
				SupplierProdVolumeDiscountPrice price = (SupplierProdVolumeDiscountPrice) o;
				// The strict > keeps the first of two steps with equal quantities. Example: with
				// steps at 10, 50 and 100, quantity 60 picks 50, and quantity 100 picks 100
				// because <= lets a step match exactly.
				if (price.getQuantity() <= quantity && (result == null || price.getQuantity() > result.getQuantity()))
					result = price;
			}
		}
		// For quantity 5, no step matches. The result is then null, or actualPrice when the flag
		// is set, and actualPrice may itself be null.
		if (result == null && actualPriceWhenNone)
			return actualPrice;
		return result;
	}
}
