/*
 * Holds one set of supplier ordering terms: delivery days, minimum order quantity, package
 * quantity and a start date, tied to a supplier product, a product size and a supplier model. All
 * fields are set and read as given, with no checks on range or consistency.
 */
package obvatia.bl.product;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class AggSupplierOrderingTerms extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The ints default to 0 until set and accept any value, including negatives; nothing here
	 * relates minOrderQuantity to packageQuantity.
	 */
	private int deliveryDays;
	private int minOrderQuantity;
	private int orderTermsLevel;
	private int packageQuantity;
	/**
	 * Null until set; a java.sql.Timestamp, so it carries a time of day as well as a date.
	 */
	private Timestamp startDate;
	/**
	 * The three links are set independently and each may stay null; nothing checks that they point
	 * at the same supplier product, and setting one here does not add this object to any list on
	 * the linked product.
	 */
	private AggSupplierProduct aggSupplierProduct;
	private AggSupplierProductSize aggSupplierProductSize;
	private SupplierModel supplierModel;

	public AggSupplierOrderingTerms()
	{
		super();
	}

	public AggSupplierOrderingTerms(long id)
	{
		super(id);
	}

	public int getDeliveryDays()
	{
		return deliveryDays;
	}

	public int getMinOrderQuantity()
	{
		return minOrderQuantity;
	}

	public int getOrderTermsLevel()
	{
		return orderTermsLevel;
	}

	public void setOrderTermsLevel(int orderTermsLevel)
	{
		this.orderTermsLevel = orderTermsLevel;
	}

	public int getPackageQuantity()
	{
		return packageQuantity;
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

	public void setDeliveryDays(int deliveryDays)
	{
		this.deliveryDays = deliveryDays;
	}

	public void setMinOrderQuantity(int minOrderQuantity)
	{
		this.minOrderQuantity = minOrderQuantity;
	}

	public void setPackageQuantity(int packageQuantity)
	{
		this.packageQuantity = packageQuantity;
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
