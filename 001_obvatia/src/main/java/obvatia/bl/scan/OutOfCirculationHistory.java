/*
 * Holds one out-of-circulation history record. It records when and why an item or a quantity left
 * circulation, and for which customer, wearer, product and size. It also covers the money side:
 * amount, residual value, percentages, currency, charge type and invoice references. Each field
 * has its own setter, and nothing is derived or cross-checked. The filling code must therefore
 * write related values consistently, such as the out-of-circulation date and its day, week and
 * year parts. Identity comes from PersistentObject.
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
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class OutOfCirculationHistory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * amount and residualValue are doubles, so totals built from many records can carry binary
	 * rounding; neither value is rounded here.
	 */
	private double amount;
	private String areaCode;
	/**
	 * chargeType and status are bare ints with no range check, so any value is accepted.
	 */
	private int chargeType;
	private Currency currency;
	private Customer customer;
	private DistributionPoint distributionPoint;
	/**
	 * Plain longs that read 0 until set.
	 */
	private long dummyFinishingMethodID;
	private long dummyNANNumber;
	/**
	 * The three percentages are stored independently; toBeChargePercentage is never computed from
	 * enteredPercentage or theoreticalPercentage in this class.
	 */
	private double enteredPercentage;
	private Date inCircDate;
	/**
	 * An int here, while IssueHistoryDTO carries the invoice header id as a long, so an id copied
	 * from there must fit in an int.
	 */
	private int invoiceHeaderID;
	private long invoiceNumber;
	/**
	 * invoicedBusinessUnit and processBusinessUnit are separate references and may point to
	 * different units.
	 */
	private BusinessUnit invoicedBusinessUnit;
	private String locationCode;
	private int normLifeTime;
	/**
	 * outOfCircDate keeps the full timestamp, while outOfCircDay, outOfCircWeek and outOfCircYear
	 * hold parts of it as separate ints. Setting the timestamp does not update them, so a caller
	 * who changes one must change the others.
	 */
	private Timestamp outOfCircDate;
	private int outOfCircDay;
	private int outOfCircWeek;
	private int outOfCircYear;
	/**
	 * Only the packing note id is kept here, as a long, whereas MultiReadScanBatch holds a
	 * PackingNote object.
	 */
	private long packingNoteID;
	private String primaryID;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private QualityGrade qualityGrade;
	/**
	 * An int with no check against uniqueItem; a record may carry either or both.
	 */
	private int quantity;
	private RagReason ragReason;
	private ReasonCode reasonCode;
	private double residualValue;
	private String rowCode;
	private SizeDefinition sizeDefinition;
	private int status;
	private StockRoom stockRoom;
	private double theoreticalPercentage;
	private double toBeChargePercentage;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	/**
	 * Plain ints; nothing here checks them against normLifeTime.
	 */
	private int weeksInUsePrevIssue;
	private int weeksInUseThisIssue;
	private String workstationCode;
	/**
	 * The three booleans default to false.
	 */
	private boolean customerOwned;
	private boolean customerRelated;
	private boolean minimumAmountCharged;
	/**
	 * Typed as Object, so these fields accept a value of any type with no check.
	 */
	private Object endDateFullRent;
	private Object forBusinessUnit;

	public OutOfCirculationHistory()
	{
		super();
	}

	public OutOfCirculationHistory(long id)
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

	public String getAreaCode()
	{
		return areaCode;
	}

	public void setAreaCode(String areaCode)
	{
		this.areaCode = areaCode;
	}

	public int getChargeType()
	{
		return chargeType;
	}

	public void setChargeType(int chargeType)
	{
		this.chargeType = chargeType;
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

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public long getDummyFinishingMethodID()
	{
		return dummyFinishingMethodID;
	}

	public void setDummyFinishingMethodID(long dummyFinishingMethodID)
	{
		this.dummyFinishingMethodID = dummyFinishingMethodID;
	}

	public long getDummyNANNumber()
	{
		return dummyNANNumber;
	}

	public void setDummyNANNumber(long dummyNANNumber)
	{
		this.dummyNANNumber = dummyNANNumber;
	}

	public double getEnteredPercentage()
	{
		return enteredPercentage;
	}

	public void setEnteredPercentage(double enteredPercentage)
	{
		this.enteredPercentage = enteredPercentage;
	}

	public Date getInCircDate()
	{
		return inCircDate;
	}

	public void setInCircDate(Date inCircDate)
	{
		this.inCircDate = inCircDate;
	}

	public int getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(int invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public BusinessUnit getInvoicedBusinessUnit()
	{
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit)
	{
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public String getLocationCode()
	{
		return locationCode;
	}

	public void setLocationCode(String locationCode)
	{
		this.locationCode = locationCode;
	}

	public int getNormLifeTime()
	{
		return normLifeTime;
	}

	public void setNormLifeTime(int normLifeTime)
	{
		this.normLifeTime = normLifeTime;
	}

	public Timestamp getOutOfCircDate()
	{
		return outOfCircDate;
	}

	public void setOutOfCircDate(Timestamp outOfCircDate)
	{
		this.outOfCircDate = outOfCircDate;
	}

	public int getOutOfCircDay()
	{
		return outOfCircDay;
	}

	public void setOutOfCircDay(int outOfCircDay)
	{
		this.outOfCircDay = outOfCircDay;
	}

	public int getOutOfCircWeek()
	{
		return outOfCircWeek;
	}

	public void setOutOfCircWeek(int outOfCircWeek)
	{
		this.outOfCircWeek = outOfCircWeek;
	}

	public int getOutOfCircYear()
	{
		return outOfCircYear;
	}

	public void setOutOfCircYear(int outOfCircYear)
	{
		this.outOfCircYear = outOfCircYear;
	}

	public long getPackingNoteID()
	{
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID)
	{
		this.packingNoteID = packingNoteID;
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

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public RagReason getRagReason()
	{
		return ragReason;
	}

	public void setRagReason(RagReason ragReason)
	{
		this.ragReason = ragReason;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public String getRowCode()
	{
		return rowCode;
	}

	public void setRowCode(String rowCode)
	{
		this.rowCode = rowCode;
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

	public double getTheoreticalPercentage()
	{
		return theoreticalPercentage;
	}

	public void setTheoreticalPercentage(double theoreticalPercentage)
	{
		this.theoreticalPercentage = theoreticalPercentage;
	}

	public double getToBeChargePercentage()
	{
		return toBeChargePercentage;
	}

	public void setToBeChargePercentage(double toBeChargePercentage)
	{
		this.toBeChargePercentage = toBeChargePercentage;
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

	public int getWeeksInUsePrevIssue()
	{
		return weeksInUsePrevIssue;
	}

	public void setWeeksInUsePrevIssue(int weeksInUsePrevIssue)
	{
		this.weeksInUsePrevIssue = weeksInUsePrevIssue;
	}

	public int getWeeksInUseThisIssue()
	{
		return weeksInUseThisIssue;
	}

	public void setWeeksInUseThisIssue(int weeksInUseThisIssue)
	{
		this.weeksInUseThisIssue = weeksInUseThisIssue;
	}

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isMinimumAmountCharged()
	{
		return minimumAmountCharged;
	}

	public void setMinimumAmountCharged(boolean minimumAmountCharged)
	{
		this.minimumAmountCharged = minimumAmountCharged;
	}

	public void setEndDateFullRent(Object endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	public void setForBusinessUnit(Object forBusinessUnit)
	{
		this.forBusinessUnit = forBusinessUnit;
	}
}
