/*
 * A persistent record with one field per column and a plain getter and setter for each. It has no
 * logic and no checks: setters accept null and any number, and nothing keeps related fields in
 * step. It holds what an issue carried: the product and size with a possible substitute, customer,
 * distribution point and wearer employment, three business units, three quality grades, stock room
 * and location, work order, shipment list line, amounts, and the assign and in-circulation dates.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ShipmentListLine;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Fields of primitive type default to 0 or false, so an unset amount, quantity or invoice header
 * ID reads as 0 and cannot be told apart from a stored 0.
 */
public class IssueHistory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private double amount;
	/**
	 * The assign date is a Timestamp with a time of day, and its day, week and year sit in their
	 * own fields. The setters do not derive one from the other, so a caller that sets the date
	 * must set all three as well.
	 */
	private Timestamp assignDate;
	private int assignDay;
	private int assignWeek;
	private int assignYear;
	/**
	 * The currency is its own field; nothing in this class ties it to amount or prepCharge.
	 */
	private Currency currency;
	private Customer customer;
	private boolean customerOwned;
	private boolean customerRelated;
	private DistributionPoint distributionPoint;
	private Date exportdate;
	/**
	 * The three business units (for, invoiced and process) are independent references that may
	 * point to the same unit or be null.
	 */
	private BusinessUnit forBusinessUnit;
	/**
	 * This field is a Boolean, not a boolean, so it can be null; unboxing a null in an if test or
	 * into a boolean variable throws a NullPointerException.
	 */
	private Boolean fromNonUniqueStock;
	/**
	 * The in-circulation date is a java.sql.Date without a time. It is split into day, week and
	 * year fields in the same unsynchronised way as the assign date.
	 */
	private Date inCircDate;
	private int inCircDay;
	private int inCircWeek;
	private int inCircYear;
	private long invoiceHeaderID;
	private BusinessUnit invoicedBusinessUnit;
	/**
	 * Three separate grades are kept (issue, original and requested), and nothing here compares
	 * them.
	 */
	private QualityGrade issueGrade;
	/**
	 * The issue status is an int code, not a Status object, and this class does not define its
	 * values.
	 */
	private int issueStatus;
	private QualityGrade originalGrade;
	private StockDefinitionPerItem originalStockDefPerItem;
	private double prepCharge;
	/**
	 * The primary ID string is stored apart from the uniqueItem reference and is not refreshed
	 * when that reference changes.
	 */
	private String primaryID;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private int quantity;
	private ReasonCode reasonCode;
	private QualityGrade requestedGrade;
	private ShipmentListLine shipmentListLine;
	private SizeDefinition sizeDefinition;
	/**
	 * Stock room and stock room location are set separately, and nothing checks that the location
	 * belongs to the room.
	 */
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;
	/**
	 * The substitute product and its size definition are a pair set separately; either may be null
	 * while the main product and size are set.
	 */
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	/**
	 * The field holds the UniqueItem class rather than IUniqueItem, so only a full unique item can
	 * be linked.
	 */
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private WorkOrder workOrder;
	private String workstationCode;

	/**
	 * Both constructors leave every other field empty: null references, 0 numbers and false flags.
	 */
	public IssueHistory()
	{
		super();
	}

	public IssueHistory(long id)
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

	public Timestamp getAssignDate()
	{
		return assignDate;
	}

	public void setAssignDate(Timestamp assignDate)
	{
		this.assignDate = assignDate;
	}

	public int getAssignDay()
	{
		return assignDay;
	}

	public void setAssignDay(int assignDay)
	{
		this.assignDay = assignDay;
	}

	public int getAssignWeek()
	{
		return assignWeek;
	}

	public void setAssignWeek(int assignWeek)
	{
		this.assignWeek = assignWeek;
	}

	public int getAssignYear()
	{
		return assignYear;
	}

	public void setAssignYear(int assignYear)
	{
		this.assignYear = assignYear;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	/**
	 * The boolean getters here are named get rather than is, which JavaBeans introspection still
	 * accepts for primitive booleans.
	 */
	public boolean getCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean getCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Date getExportdate()
	{
		return exportdate;
	}

	public void setExportdate(Date exportdate)
	{
		this.exportdate = exportdate;
	}

	public BusinessUnit getForBusinessUnit()
	{
		return forBusinessUnit;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit)
	{
		this.forBusinessUnit = forBusinessUnit;
	}

	/**
	 * Returns the wrapper, which may be null; callers should compare it with Boolean.TRUE rather
	 * than unbox it.
	 */
	public Boolean getFromNonUniqueStock()
	{
		return fromNonUniqueStock;
	}

	public void setFromNonUniqueStock(Boolean fromNonUniqueStock)
	{
		this.fromNonUniqueStock = fromNonUniqueStock;
	}

	public Date getInCircDate()
	{
		return inCircDate;
	}

	public void setInCircDate(Date inCircDate)
	{
		this.inCircDate = inCircDate;
	}

	public int getInCircDay()
	{
		return inCircDay;
	}

	public void setInCircDay(int inCircDay)
	{
		this.inCircDay = inCircDay;
	}

	public int getInCircWeek()
	{
		return inCircWeek;
	}

	public void setInCircWeek(int inCircWeek)
	{
		this.inCircWeek = inCircWeek;
	}

	public int getInCircYear()
	{
		return inCircYear;
	}

	public void setInCircYear(int inCircYear)
	{
		this.inCircYear = inCircYear;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public BusinessUnit getInvoicedBusinessUnit()
	{
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit)
	{
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public QualityGrade getIssueGrade()
	{
		return issueGrade;
	}

	public void setIssueGrade(QualityGrade issueGrade)
	{
		this.issueGrade = issueGrade;
	}

	public int getIssueStatus()
	{
		return issueStatus;
	}

	public void setIssueStatus(int issueStatus)
	{
		this.issueStatus = issueStatus;
	}

	public QualityGrade getOriginalGrade()
	{
		return originalGrade;
	}

	public void setOriginalGrade(QualityGrade originalGrade)
	{
		this.originalGrade = originalGrade;
	}

	public StockDefinitionPerItem getOriginalStockDefPerItem()
	{
		return originalStockDefPerItem;
	}

	public void setOriginalStockDefPerItem(StockDefinitionPerItem originalStockDefPerItem)
	{
		this.originalStockDefPerItem = originalStockDefPerItem;
	}

	public double getPrepCharge()
	{
		return prepCharge;
	}

	public void setPrepCharge(double prepCharge)
	{
		this.prepCharge = prepCharge;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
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

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public QualityGrade getRequestedGrade()
	{
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade)
	{
		this.requestedGrade = requestedGrade;
	}

	public ShipmentListLine getShipmentListLine()
	{
		return shipmentListLine;
	}

	public void setShipmentListLine(ShipmentListLine shipmentListLine)
	{
		this.shipmentListLine = shipmentListLine;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public Product getSubstituteProduct()
	{
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition()
	{
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public WorkOrder getWorkOrder()
	{
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder)
	{
		this.workOrder = workOrder;
	}

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}
}
