package obvatia.bl.product;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class AggSupplierPriceTerms extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Object codeUniquely;
	private int deliveryDays;
	private Object orderQuantity;
	private Object preWash;
	private Object priceTermsLevel;
	private double purchasePrice;
	private Timestamp startDate;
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
}
