/*
 * Holds one emblem history record as a plain persistent data object. It links the customer,
 * distribution point, wearer employment, product, emblem product, size, stock room, business
 * units, issue history, garment sales history and unique item, next to money amounts, a quantity,
 * date parts and integer codes. Nothing is computed or checked here: each field is only stored and
 * returned through its own getter and setter pair. The constructors pass either nothing or an id
 * to PersistentObject, so identity lives there. Until a setter runs, every reference is null and
 * every number zero.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class EmblemHistory extends PersistentObject
{
	/**
	 * Java serialization uses this fixed value rather than one computed from the fields, so adding
	 * or removing a field does not change it by itself.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Held apart from emblemCharge; the class never derives one from the other or from quantity,
	 * so the caller keeps them consistent.
	 */
	private double amount;
	private BusinessUnit businessUnit;
	private Currency currency;
	private Customer customer;
	/**
	 * day, week and year are separate ints next to issueDate; nothing here fills them from that
	 * date or keeps them in step, so they must be set as well if they are to agree with it.
	 */
	private int day;
	private DistributionPoint distributionPoint;
	private double emblemCharge;
	private EmblemProduct emblemProduct;
	private EmblemTemplateLine emblemTemplateLine;
	private int emblemType;
	private GarmentSalesHistory garmentSalesHistory;
	/**
	 * A bare int id, unlike the object links around it; it stays 0 until setInvoiceHeaderID is
	 * called.
	 */
	private int invoiceHeaderID;
	/**
	 * A second BusinessUnit link next to businessUnit; the two are set independently and may point
	 * to different units.
	 */
	private BusinessUnit invoicedBusinessUnit;
	private Date issueDate;
	private IssueHistory issueHistory;
	private String primaryID;
	private Product product;
	private long quantity;
	private ReasonCode reasonCode;
	private SizeDefinition sizeDefinition;
	/**
	 * status and emblemType are plain int codes; their setters take any int with no range check.
	 */
	private int status;
	private StockRoom stockRoom;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private int week;
	private String workstationCode;
	private int year;

	public EmblemHistory()
	{
		super();
	}

	public EmblemHistory(long id)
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

	public double getEmblemCharge()
	{
		return emblemCharge;
	}

	public void setEmblemCharge(double emblemCharge)
	{
		this.emblemCharge = emblemCharge;
	}

	public EmblemProduct getEmblemProduct()
	{
		return emblemProduct;
	}

	public void setEmblemProduct(EmblemProduct emblemProduct)
	{
		this.emblemProduct = emblemProduct;
	}

	public EmblemTemplateLine getEmblemTemplateLine()
	{
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine)
	{
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public int getEmblemType()
	{
		return emblemType;
	}

	public void setEmblemType(int emblemType)
	{
		this.emblemType = emblemType;
	}

	public GarmentSalesHistory getGarmentSalesHistory()
	{
		return garmentSalesHistory;
	}

	public void setGarmentSalesHistory(GarmentSalesHistory garmentSalesHistory)
	{
		this.garmentSalesHistory = garmentSalesHistory;
	}

	public int getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(int invoiceHeaderID)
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

	public Date getIssueDate()
	{
		return issueDate;
	}

	/**
	 * Stores the given java.sql.Date reference itself, not a copy, so later changes made through
	 * that Date object show in this record too.
	 */
	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	public IssueHistory getIssueHistory()
	{
		return issueHistory;
	}

	public void setIssueHistory(IssueHistory issueHistory)
	{
		this.issueHistory = issueHistory;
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

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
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

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public StockRoom getStockRoom()
	{
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom)
	{
		this.stockRoom = stockRoom;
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

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}
}
