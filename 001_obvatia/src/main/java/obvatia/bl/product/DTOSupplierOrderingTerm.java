/*
 * Flat carrier for one supplier ordering option. It combines the IDs of an ordering-terms row and
 * a price-terms row with supplier, supplier model, product, product size, currency and stock-room
 * data. Related records appear only as IDs, codes, descriptions and numbers, never as object
 * references as in the Agg classes. Each field is filled through its setter and read back
 * unchanged, except orderLevel, which is stored as a long and returned narrowed to int. Unset
 * numeric fields read as 0 and unset strings and dates as null, so an ID of 0 cannot be told from
 * a missing one.
 */
package obvatia.bl.product;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTOSupplierOrderingTerm extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Two IDs because one object holds data from both an ordering-terms row and a price-terms row;
	 * neither ID is checked against the other.
	 */
	private long aggSupplierOrderingTermsID;
	private long aggSupplierPriceTermsID;
	/**
	 * A long here, while AggSupplierProduct uses int and AggSupplierPriceTerms uses Object for a
	 * field of the same name, so copying between them needs a conversion.
	 */
	private long codeUniquely;
	private int deliveryDays;
	/**
	 * Object, unlike the int minOrderQuantity in AggSupplierOrderingTerms, so it may be null or
	 * any boxed type and callers must cast what they read.
	 */
	private Object minOrderQuantity;
	/**
	 * Kept as a long because setOrderLevel takes a long; getOrderLevel casts it to int, which
	 * keeps the values 1 to 3 unchanged.
	 */
	private long orderLevel;
	private int packageQuantity;
	/**
	 * A long here, while AggSupplierProduct keeps preWash as int and AggSupplierPriceTerms as
	 * Object.
	 */
	private long preWash;
	/**
	 * A binary double, so decimal prices are not exact; for example 0.1 + 0.2 yields
	 * 0.30000000000000004.
	 */
	private double purchasePrice;
	/**
	 * Unlike the supplier-side fields, this is not copied from any terms class shown; it defaults
	 * to 0 until setQtyOrdered runs.
	 */
	private int qtyOrdered;
	private long stockRoomID;
	/**
	 * The currency appears both as a code and as an ID, and the two are set separately, so nothing
	 * keeps them consistent.
	 */
	private String supplierCurrencyCode;
	private long supplierCurrencyID;
	/**
	 * A java.sql.Date, null until set; it carries no time of day.
	 */
	private Date supplierDateInactive;
	private long supplierID;
	/**
	 * Code, description and ID for the model, the product and the size are set independently, so a
	 * code can disagree with its ID if a caller sets them from different records.
	 */
	private String supplierModelCode;
	private String supplierModelDescription;
	private long supplierModelID;
	private String supplierName;
	private int supplierNumber;
	private String supplierProductCode;
	private String supplierProductDescription;
	private long supplierProductID;
	private String supplierProductSizeCode;
	private String supplierProductSizeDescription;
	private long supplierProductSizeID;

	/**
	 * Only a no-argument constructor exists, so unlike the Agg classes there is no constructor
	 * that takes an id here.
	 */
	public DTOSupplierOrderingTerm()
	{
	}

	public long getAggSupplierOrderingTermsID()
	{
		return aggSupplierOrderingTermsID;
	}

	public long getAggSupplierPriceTermsID()
	{
		return aggSupplierPriceTermsID;
	}

	public long getCodeUniquely()
	{
		return codeUniquely;
	}

	public int getDeliveryDays()
	{
		return deliveryDays;
	}

	public Object getMinOrderQuantity()
	{
		return minOrderQuantity;
	}

	/** 1 supplier model, 2 supplier product, 3 supplier product size. */
	public int getOrderLevel()
	{
		// The narrowing cast keeps only the low 32 bits, so a stored long above Integer.MAX_VALUE
		// would come back as a different int.
		return (int) orderLevel;
	}

	public int getPackageQuantity()
	{
		return packageQuantity;
	}

	public long getPreWash()
	{
		return preWash;
	}

	public double getPurchasePrice()
	{
		return purchasePrice;
	}

	public int getQtyOrdered()
	{
		return qtyOrdered;
	}

	/**
	 * Any int is accepted, including 0 and negatives; nothing here compares it with
	 * minOrderQuantity or packageQuantity.
	 */
	public void setQtyOrdered(int qtyOrdered)
	{
		this.qtyOrdered = qtyOrdered;
	}

	public long getStockRoomID()
	{
		return stockRoomID;
	}

	public String getSupplierCurrencyCode()
	{
		return supplierCurrencyCode;
	}

	public long getSupplierCurrencyID()
	{
		return supplierCurrencyID;
	}

	public Date getSupplierDateInactive()
	{
		return supplierDateInactive;
	}

	public long getSupplierID()
	{
		return supplierID;
	}

	public String getSupplierModelCode()
	{
		return supplierModelCode;
	}

	public String getSupplierModelDescription()
	{
		return supplierModelDescription;
	}

	public long getSupplierModelID()
	{
		return supplierModelID;
	}

	public String getSupplierName()
	{
		return supplierName;
	}

	public int getSupplierNumber()
	{
		return supplierNumber;
	}

	public String getSupplierProductCode()
	{
		return supplierProductCode;
	}

	public String getSupplierProductDescription()
	{
		return supplierProductDescription;
	}

	public long getSupplierProductID()
	{
		return supplierProductID;
	}

	public String getSupplierProductSizeCode()
	{
		return supplierProductSizeCode;
	}

	public String getSupplierProductSizeDescription()
	{
		return supplierProductSizeDescription;
	}

	public long getSupplierProductSizeID()
	{
		return supplierProductSizeID;
	}

	public void setAggSupplierOrderingTermsID(long aggSupplierOrderingTermsID)
	{
		this.aggSupplierOrderingTermsID = aggSupplierOrderingTermsID;
	}

	public void setAggSupplierPriceTermsID(long aggSupplierPriceTermsID)
	{
		this.aggSupplierPriceTermsID = aggSupplierPriceTermsID;
	}

	public void setCodeUniquely(long codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public void setDeliveryDays(int deliveryDays)
	{
		this.deliveryDays = deliveryDays;
	}

	public void setMinOrderQuantity(Object minOrderQuantity)
	{
		this.minOrderQuantity = minOrderQuantity;
	}

	/**
	 * Takes a long and stores it whole; only getOrderLevel narrows it.
	 */
	public void setOrderLevel(long orderLevel)
	{
		this.orderLevel = orderLevel;
	}

	public void setPackageQuantity(int packageQuantity)
	{
		this.packageQuantity = packageQuantity;
	}

	public void setPreWash(long preWash)
	{
		this.preWash = preWash;
	}

	public void setPurchasePrice(double purchasePrice)
	{
		this.purchasePrice = purchasePrice;
	}

	public void setStockRoomID(long stockRoomID)
	{
		this.stockRoomID = stockRoomID;
	}

	public void setSupplierCurrencyCode(String supplierCurrencyCode)
	{
		this.supplierCurrencyCode = supplierCurrencyCode;
	}

	public void setSupplierCurrencyID(long supplierCurrencyID)
	{
		this.supplierCurrencyID = supplierCurrencyID;
	}

	/**
	 * Stores the given Date reference; a later change to that Date object by the caller shows up
	 * here too.
	 */
	public void setSupplierDateInactive(Date supplierDateInactive)
	{
		this.supplierDateInactive = supplierDateInactive;
	}

	public void setSupplierID(long supplierID)
	{
		this.supplierID = supplierID;
	}

	public void setSupplierModelCode(String supplierModelCode)
	{
		this.supplierModelCode = supplierModelCode;
	}

	public void setSupplierModelDescription(String supplierModelDescription)
	{
		this.supplierModelDescription = supplierModelDescription;
	}

	public void setSupplierModelID(long supplierModelID)
	{
		this.supplierModelID = supplierModelID;
	}

	public void setSupplierName(String supplierName)
	{
		this.supplierName = supplierName;
	}

	/**
	 * An int, unlike the long supplierID, and set separately from it.
	 */
	public void setSupplierNumber(int supplierNumber)
	{
		this.supplierNumber = supplierNumber;
	}

	public void setSupplierProductCode(String supplierProductCode)
	{
		this.supplierProductCode = supplierProductCode;
	}

	public void setSupplierProductDescription(String supplierProductDescription)
	{
		this.supplierProductDescription = supplierProductDescription;
	}

	public void setSupplierProductID(long supplierProductID)
	{
		this.supplierProductID = supplierProductID;
	}

	public void setSupplierProductSizeCode(String supplierProductSizeCode)
	{
		this.supplierProductSizeCode = supplierProductSizeCode;
	}

	public void setSupplierProductSizeDescription(String supplierProductSizeDescription)
	{
		this.supplierProductSizeDescription = supplierProductSizeDescription;
	}

	/**
	 * Like the other IDs, it reads 0 until this setter runs.
	 */
	public void setSupplierProductSizeID(long supplierProductSizeID)
	{
		this.supplierProductSizeID = supplierProductSizeID;
	}
}
