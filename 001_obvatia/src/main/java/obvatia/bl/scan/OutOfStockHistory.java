/*
 * Holds one out-of-stock record as plain state for persistence through PersistentObject. It keeps
 * the moment it happened, plus its day, week and year as separate ints, and the quantity. It also
 * references the product, size, quality grade, stock room, supplier, processed business unit,
 * related customer, unique item, rag reason and reason code. Every setter stores its argument as
 * given and every getter returns it, with no checks or derived values. Keeping the date and its
 * day, week and year parts in agreement is left to the code that fills the record.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

public class OutOfStockHistory extends PersistentObject
{
	/**
	 * Fixed at 1 for Java serialization; changing it makes instances serialized under the old
	 * value fail to deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	private boolean customerOwned;
	/**
	 * outOfStockDate carries the full timestamp, while the three ints below hold calendar parts.
	 * None is derived from another here, so a new record starts with the date null and all three
	 * parts at zero.
	 */
	private Timestamp outOfStockDate;
	private int outOfStockDay;
	private int outOfStockWeek;
	private int outOfStockYear;
	private BusinessUnit processedBusinessUnit;
	private Product product;
	private QualityGrade qualityGrade;
	private int quantity;
	private RagReason ragReason;
	private ReasonCode reasoncode;
	private Customer relatedCustomer;
	private SizeDefinition sizeDefinition;
	private StockRoom stockroom;
	private Supplier supplier;
	private UniqueItem uniqueitem;

	/**
	 * Leaves every field at its Java default: references null, quantity and date parts zero,
	 * customerOwned false.
	 */
	public OutOfStockHistory()
	{
		super();
	}

	/**
	 * Passes the id straight to PersistentObject; the fields of this class stay at their defaults
	 * until the setters are called.
	 */
	public OutOfStockHistory(long id)
	{
		super(id);
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setOutOfStockDate(Timestamp outOfStockDate)
	{
		this.outOfStockDate = outOfStockDate;
	}

	public void setOutOfStockDay(int outOfStockDay)
	{
		this.outOfStockDay = outOfStockDay;
	}

	public void setOutOfStockWeek(int outOfStockWeek)
	{
		this.outOfStockWeek = outOfStockWeek;
	}

	public void setOutOfStockYear(int outOfStockYear)
	{
		this.outOfStockYear = outOfStockYear;
	}

	public void setProcessedBusinessUnit(BusinessUnit processedBusinessUnit)
	{
		this.processedBusinessUnit = processedBusinessUnit;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setRagReason(RagReason ragReason)
	{
		this.ragReason = ragReason;
	}

	/**
	 * Spelled setReasoncode with a lower-case c, matching getReasoncode, while RaggedItem spells
	 * the same kind of accessor getReasonCode; callers must use the spelling of each class.
	 */
	public void setReasoncode(ReasonCode reasoncode)
	{
		this.reasoncode = reasoncode;
	}

	public void setRelatedCustomer(Customer relatedCustomer)
	{
		this.relatedCustomer = relatedCustomer;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setStockroom(StockRoom stockroom)
	{
		this.stockroom = stockroom;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public void setUniqueitem(UniqueItem uniqueitem)
	{
		this.uniqueitem = uniqueitem;
	}

	/**
	 * Uses the is prefix because the field is a primitive boolean; it reads false until
	 * setCustomerOwned is called.
	 */
	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public Timestamp getOutOfStockDate()
	{
		return outOfStockDate;
	}

	public int getOutOfStockDay()
	{
		return outOfStockDay;
	}

	public int getOutOfStockWeek()
	{
		return outOfStockWeek;
	}

	public int getOutOfStockYear()
	{
		return outOfStockYear;
	}

	public BusinessUnit getProcessedBusinessUnit()
	{
		return processedBusinessUnit;
	}

	public Product getProduct()
	{
		return product;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public RagReason getRagReason()
	{
		return ragReason;
	}

	public ReasonCode getReasoncode()
	{
		return reasoncode;
	}

	public Customer getRelatedCustomer()
	{
		return relatedCustomer;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public StockRoom getStockroom()
	{
		return stockroom;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public UniqueItem getUniqueitem()
	{
		return uniqueitem;
	}
}
