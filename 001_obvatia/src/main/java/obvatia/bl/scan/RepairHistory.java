/*
 * Holds one repair record for persistence. It stores the repaired unique item and its primary ID,
 * product, supplier, customer, distribution point, wearer employment and business unit. It also
 * keeps the repair type and date, the day, week and year as separate ints, and the figures
 * quantity, minutes, price per minute, unit price and amount. Setters store and getters return
 * each value as given. Nothing here computes one figure from another, so callers keep them
 * consistent.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;

public class RepairHistory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stored, not derived. For example, quantity 2 at unitPrice 3.50, or 10 minutes at
	 * pricePerMinute 0.70, does not make amount 7.00 here; whoever fills the record sets it.
	 */
	private double amount;
	private BusinessUnit businessUnit;
	private Customer customer;
	private int day;
	private DistributionPoint distributionPoint;
	private boolean isRepairPointer;
	private int minutes;
	private double pricePerMinute;
	private String primaryID;
	private Product product;
	private int quantity;
	/**
	 * repairDate holds the full timestamp, while day, week and year are separate ints that nothing
	 * here derives from it.
	 */
	private Timestamp repairDate;
	private RepairType repairType;
	/**
	 * Not assigned automatically; a new record reads zero until setSequenceNumber is called.
	 */
	private int sequenceNumber;
	/**
	 * A plain int here, not a Status object as on RaggedItem, so its values are only what callers
	 * assign; it starts at zero.
	 */
	private int status;
	private Supplier supplier;
	private UniqueItem uniqueItem;
	private double unitPrice;
	private WearerEmployment wearerEmployment;
	private int week;
	private int year;
	/**
	 * Both flags start false on a new record.
	 */
	private boolean customerOwned;
	private boolean pool;

	/**
	 * Leaves references null, numbers zero and flags false; the constructor fills in nothing.
	 */
	public RepairHistory()
	{
		super();
	}

	/**
	 * Passes the id to PersistentObject unchanged; every field of this class still starts at its
	 * default.
	 */
	public RepairHistory(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	/**
	 * The field is named isRepairPointer, which is why its accessors read getIsRepairPointer and
	 * isIsRepairPointer; both return this same flag.
	 */
	public boolean getIsRepairPointer()
	{
		return isRepairPointer;
	}

	public boolean isIsRepairPointer()
	{
		return isRepairPointer;
	}

	public void setIsRepairPointer(boolean isRepairPointer)
	{
		this.isRepairPointer = isRepairPointer;
	}

	public int getMinutes()
	{
		return minutes;
	}

	public void setMinutes(int minutes)
	{
		this.minutes = minutes;
	}

	public double getPricePerMinute()
	{
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute)
	{
		this.pricePerMinute = pricePerMinute;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public Timestamp getRepairDate()
	{
		return repairDate;
	}

	public void setRepairDate(Timestamp repairDate)
	{
		this.repairDate = repairDate;
	}

	public RepairType getRepairType()
	{
		return repairType;
	}

	public void setRepairType(RepairType repairType)
	{
		this.repairType = repairType;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public double getUnitPrice()
	{
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice)
	{
		this.unitPrice = unitPrice;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isPool()
	{
		return pool;
	}

	public void setPool(boolean pool)
	{
		this.pool = pool;
	}
}
