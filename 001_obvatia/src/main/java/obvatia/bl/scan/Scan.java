/*
 * Holds one scan of a garment as it is stored: when and where it was read (timestamp, station,
 * issue and pickup dates, week, year, day number), which transaction type it records, and the
 * garment's links at that moment (customer, distribution point, department, product, size, stay,
 * status, route, wearer employment, unique item). ScanMgr gets one from UniqueItem.makeScan and
 * then sets single fields, such as the timestamp, reason code, batch number, treatment type or the
 * customer owned mark, before it hands the scan to pdScan.create. The class does no work beyond
 * keeping these values.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;

public class Scan extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raw list of the flags met on the scan. ScanFlagVO.extractVO accepts both ScanFlag and
	 * ScanFlagVO elements and gives null for anything else, so reading elements through it covers
	 * both kinds.
	 */
	private ArrayList allFlags;
	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private int dayNo;
	private int daysLate;
	private DistributionPointLink distributionPointLink;
	/**
	 * Date only (java.sql.Date), unlike scanTimestamp, which also keeps the time of day.
	 */
	private Date issueDate;
	/**
	 * A primitive long, so a new instance holds 0; there is no null to tell a scan without a
	 * delivery note apart.
	 */
	private long lastDeliveryNoteNumber;
	private MultiReadExceptionReason multiReadExceptionReason;
	/**
	 * Both stay fields may be null; nothing in this class requires them to differ or keeps them in
	 * step.
	 */
	private Stay prevStay;
	/**
	 * Plain strings with no format or length check here; secondaryID is set on its own and may
	 * stay null while primaryID is set.
	 */
	private String primaryID;
	private ProductLink productLink;
	private QualityGrade qualityGrade;
	private QualityTestType qualityTestType;
	private ReasonCode reasonCode;
	private Route route;
	private int scanDateOffset;
	private String scanStation;
	/**
	 * Full time of the scan. ScanMgr.changeIDCode sets the second scan of an ID change to the
	 * current time plus 1000 ms, so that, ordered by this field, it comes after the first scan
	 * made in the same call.
	 */
	private Timestamp scanTimestamp;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private Status status;
	private Stay stay;
	/**
	 * ScanMgr passes UniqueItem.makeScan a transaction type ID looked up through AppServer by code
	 * and the session locale; for example it uses code "63" for the scans of a cleanroom batch
	 * treatment and "84" for moved garments and for buy outs.
	 */
	private TransactionType transactionType;
	/**
	 * createTreatmentScansForBatch sets this on every scan it makes, one scan per garment of the
	 * batch and per treatment.
	 */
	private TreatmentType treatmentType;
	private UniqueItemLink uniqueItemLink;
	private WashingProcess washingProcess;
	private WearerEmploymentLink wearerEmploymentLink;
	/**
	 * Week and year are primitives, so a new instance holds 0 in both until they are set.
	 */
	private int week;
	private int year;
	/**
	 * buyOut sets this to true on each scan it records for a garment the customer buys.
	 */
	private boolean customerOwned;
	/**
	 * Read back through getBathcnumber. createTreatmentScansForBatch stores the cleanroom batch
	 * number here as text, through String.valueOf of the number.
	 */
	private String batchnumber;
	private DepartmentLink departmentLink;
	private boolean hasTreatmentScan;
	private int minutesInPreviousBuffer;
	private int minutesSinceInscan;
	private Date pickupDate;
	private String productionProcessBufferDescription;
	private long rejectedScanID;
	private boolean virtual;

	public Scan()
	{
		super();
	}

	public Scan(long id)
	{
		super(id);
	}

	public ArrayList getAllFlags()
	{
		return allFlags;
	}

	public void setAllFlags(ArrayList allFlags)
	{
		this.allFlags = allFlags;
	}

	/**
	 * Gives the value that setBatchnumber stores; the getter carries this name, so callers must
	 * use it as written.
	 */
	public String getBathcnumber()
	{
		return batchnumber;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public int getDayNo()
	{
		return dayNo;
	}

	public void setDayNo(int dayNo)
	{
		this.dayNo = dayNo;
	}

	public int getDaysLate()
	{
		return daysLate;
	}

	public void setDaysLate(int daysLate)
	{
		this.daysLate = daysLate;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public Date getIssueDate()
	{
		return issueDate;
	}

	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	public long getLastDeliveryNoteNumber()
	{
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber)
	{
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public MultiReadExceptionReason getMultiReadExceptionReason()
	{
		return multiReadExceptionReason;
	}

	public void setMultiReadExceptionReason(MultiReadExceptionReason multiReadExceptionReason)
	{
		this.multiReadExceptionReason = multiReadExceptionReason;
	}

	public Stay getPrevStay()
	{
		return prevStay;
	}

	public void setPrevStay(Stay prevStay)
	{
		this.prevStay = prevStay;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public QualityTestType getQualityTestType()
	{
		return qualityTestType;
	}

	public void setQualityTestType(QualityTestType qualityTestType)
	{
		this.qualityTestType = qualityTestType;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public int getScanDateOffset()
	{
		return scanDateOffset;
	}

	public void setScanDateOffset(int scanDateOffset)
	{
		this.scanDateOffset = scanDateOffset;
	}

	public String getScanStation()
	{
		return scanStation;
	}

	public void setScanStation(String scanStation)
	{
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public TransactionType getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType)
	{
		this.transactionType = transactionType;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public WashingProcess getWashingProcess()
	{
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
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

	public void setBatchnumber(String batchnumber)
	{
		this.batchnumber = batchnumber;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public void setHasTreatmentScan(boolean hasTreatmentScan)
	{
		this.hasTreatmentScan = hasTreatmentScan;
	}

	public void setMinutesInPreviousBuffer(int minutesInPreviousBuffer)
	{
		this.minutesInPreviousBuffer = minutesInPreviousBuffer;
	}

	public void setMinutesSinceInscan(int minutesSinceInscan)
	{
		this.minutesSinceInscan = minutesSinceInscan;
	}

	public void setPickupDate(Date pickupDate)
	{
		this.pickupDate = pickupDate;
	}

	public void setProductionProcessBufferDescription(String productionProcessBufferDescription)
	{
		this.productionProcessBufferDescription = productionProcessBufferDescription;
	}

	public void setRejectedScanID(long rejectedScanID)
	{
		this.rejectedScanID = rejectedScanID;
	}

	public void setVirtual(boolean virtual)
	{
		this.virtual = virtual;
	}
}
