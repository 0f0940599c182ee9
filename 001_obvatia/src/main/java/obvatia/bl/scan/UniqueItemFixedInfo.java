/*
 * Holds fixed per-item data for a persisted record: purchase details from supplier and order line,
 * issue and stock dates and counters, historical replacement prices, loss-charge references,
 * quality grade, reason code and stock location. It extends PersistentObject and implements
 * IUniqueItemFixedInfo. Every field is reached through plain getters and setters that store values
 * as given, with no validation or cross-field updates. Two fields, the total week count and the
 * out-of-service flag, can be read but not set through this class.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;

public class UniqueItemFixedInfo extends PersistentObject implements IUniqueItemFixedInfo
{
	private static final long serialVersionUID = 1L;

	private Currency currency;
	/**
	 * Day and issue counters are ints that start at zero; their setters accept any int, negatives
	 * included, without clamping.
	 */
	private int daysInCircPrevIssue;
	private int daysInStockPrevious;
	private Date endDateFullRent;
	/**
	 * Dates use java.sql.Date, the JDBC type for SQL DATE values; any date never set stays null,
	 * so readers must handle null.
	 */
	private Date firstIssueDate;
	/**
	 * Prices are doubles and carry binary floating-point rounding, for example 0.1 + 0.2 gives
	 * 0.30000000000000004, which matters when these values are summed or compared for equality.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private WorkOrder issuedByWorkOrder;
	private Date lastIssueDate;
	private Date lastOnStockDate;
	/**
	 * The loss-charge date and invoice line are independent fields; setting one leaves the other
	 * as it was.
	 */
	private Date lossChargeDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	/**
	 * Nothing in this class assigns this count, so getNoOfWeeksTotal returns zero on a newly
	 * constructed instance.
	 */
	private int noOfWeeksTotal;
	private int numberOfIssues;
	private Date purchaseDate;
	private PurchaseOrderLine purchaseOrderLine;
	private double purchasePrice;
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	private String remark;
	private StockRoomLocation stockRoomLocation;
	private Supplier supplier;
	private String supplierDelNoteNumber;
	/**
	 * Unlike the object links above, the wearer inventory credit is kept as a bare long ID, zero
	 * until set, with no object resolved alongside it.
	 */
	private long wearerInventoryCreditID;
	/**
	 * Like noOfWeeksTotal, outOfService has only a getter here and reads false on a new instance;
	 * temporaryID, by contrast, has a setter.
	 */
	private boolean outOfService;
	private boolean temporaryID;

	public UniqueItemFixedInfo()
	{
		super();
	}

	/**
	 * Passes the id to the PersistentObject constructor; the fixed-info fields themselves start
	 * null, zero or false with either constructor.
	 */
	public UniqueItemFixedInfo(long id)
	{
		super(id);
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public int getDaysInCircPrevIssue()
	{
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue)
	{
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public int getDaysInStockPrevious()
	{
		return daysInStockPrevious;
	}

	public void setDaysInStockPrevious(int daysInStockPrevious)
	{
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public Date getEndDateFullRent()
	{
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	public Date getFirstIssueDate()
	{
		return firstIssueDate;
	}

	public void setFirstIssueDate(Date firstIssueDate)
	{
		this.firstIssueDate = firstIssueDate;
	}

	public double getHistReplacementPriceFirstUse()
	{
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse)
	{
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse()
	{
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse)
	{
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public WorkOrder getIssuedByWorkOrder()
	{
		return issuedByWorkOrder;
	}

	public void setIssuedByWorkOrder(WorkOrder issuedByWorkOrder)
	{
		this.issuedByWorkOrder = issuedByWorkOrder;
	}

	public Date getLastIssueDate()
	{
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate)
	{
		this.lastIssueDate = lastIssueDate;
	}

	public Date getLastOnStockDate()
	{
		return lastOnStockDate;
	}

	public void setLastOnStockDate(Date lastOnStockDate)
	{
		this.lastOnStockDate = lastOnStockDate;
	}

	public Date getLossChargeDate()
	{
		return lossChargeDate;
	}

	public void setLossChargeDate(Date lossChargeDate)
	{
		this.lossChargeDate = lossChargeDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine()
	{
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine)
	{
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public int getNoOfWeeksTotal()
	{
		return noOfWeeksTotal;
	}

	public int getNumberOfIssues()
	{
		return numberOfIssues;
	}

	public void setNumberOfIssues(int numberOfIssues)
	{
		this.numberOfIssues = numberOfIssues;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate)
	{
		this.purchaseDate = purchaseDate;
	}

	public PurchaseOrderLine getPurchaseOrderLine()
	{
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine)
	{
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public double getPurchasePrice()
	{
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice)
	{
		this.purchasePrice = purchasePrice;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public String getSupplierDelNoteNumber()
	{
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber)
	{
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public long getWearerInventoryCreditID()
	{
		return wearerInventoryCreditID;
	}

	public void setWearerInventoryCreditID(long wearerInventoryCreditID)
	{
		this.wearerInventoryCreditID = wearerInventoryCreditID;
	}

	public boolean isOutOfService()
	{
		return outOfService;
	}

	public boolean isTemporaryID()
	{
		return temporaryID;
	}

	public void setTemporaryID(boolean temporaryID)
	{
		this.temporaryID = temporaryID;
	}
}
