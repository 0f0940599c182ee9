/*
 * Holds one set of supplier price terms: a purchase price, delivery days and a start date, plus
 * links to a supplier product, product size and supplier model. Several term fields are typed
 * Object, so callers must cast what they read back.
 */
package obvatia.bl.product;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class AggSupplierPriceTerms extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * codeUniquely, orderQuantity, preWash and priceTermsLevel are Object, so they may hold null
	 * or any boxed type; AggSupplierProduct keeps codeUniquely, preWash and priceTermsLevel as
	 * int, so values moved between the two need conversion.
	 */
	private Object codeUniquely;
	private int deliveryDays;
	private Object orderQuantity;
	private Object preWash;
	private Object priceTermsLevel;
	/**
	 * A binary double, so decimal prices are not exact: 0.1 + 0.2 gives 0.30000000000000004, and
	 * sums of prices can drift in the last digits.
	 */
	private double purchasePrice;
	/**
	 * Null until set; a Timestamp, so it includes a time of day.
	 */
	private Timestamp startDate;
	/**
	 * Set one by one and each may stay null; nothing keeps these links consistent with one another
	 * or with the lists held by the linked product.
	 */
	private AggSupplierProduct aggSupplierProduct;
	private AggSupplierProductSize aggSupplierProductSize;
	private SupplierModel supplierModel;

	public AggSupplierPriceTerms()
	{
		super();
	}

	public AggSupplierPriceTerms(long id)
	{
		super(id);
	}

	public Object getCodeUniquely()
	{
		return codeUniquely;
	}

	public int getDeliveryDays()
	{
		return deliveryDays;
	}

	public Object getOrderQuantity()
	{
		return orderQuantity;
	}

	public Object getPreWash()
	{
		return preWash;
	}

	public Object getPriceTermsLevel()
	{
		return priceTermsLevel;
	}

	public double getPurchasePrice()
	{
		return purchasePrice;
	}

	public Timestamp getStartDate()
	{
		return startDate;
	}

	public void setAggSupplierProduct(AggSupplierProduct aggSupplierProduct)
	{
		this.aggSupplierProduct = aggSupplierProduct;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize)
	{
		this.aggSupplierProductSize = aggSupplierProductSize;
	}

	public void setSupplierModel(SupplierModel supplierModel)
	{
		this.supplierModel = supplierModel;
	}

	public void setCodeUniquely(Object codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public void setDeliveryDays(int deliveryDays)
	{
		this.deliveryDays = deliveryDays;
	}

	public void setOrderQuantity(Object orderQuantity)
	{
		this.orderQuantity = orderQuantity;
	}

	public void setPreWash(Object preWash)
	{
		this.preWash = preWash;
	}

	public void setPriceTermsLevel(Object priceTermsLevel)
	{
		this.priceTermsLevel = priceTermsLevel;
	}

	public void setPurchasePrice(double purchasePrice)
	{
		this.purchasePrice = purchasePrice;
	}

	public void setStartDate(Timestamp startDate)
	{
		this.startDate = startDate;
	}

	public AggSupplierProduct getAggSupplierProduct()
	{
		return aggSupplierProduct;
	}

	public AggSupplierProductSize getAggSupplierProductSize()
	{
		return aggSupplierProductSize;
	}

	public SupplierModel getSupplierModel()
	{
		return supplierModel;
	}
}
