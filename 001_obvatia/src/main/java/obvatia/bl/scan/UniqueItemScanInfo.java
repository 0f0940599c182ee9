/*
 * Flat, serializable snapshot of what a scan step shows or decides about one unique item. It holds
 * IDs, codes and descriptions for the customer, department, business units, product, size, routes,
 * stays, wearer and loss charges, plus booleans that steer the scan. Apart from two raw lists and
 * a java.awt colour it holds no business objects, so its contents serialize as plain values. A
 * caller fills it field by field through the setters. Nothing is validated or derived except in
 * the two colour setters, which read a product Color.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.product.Color;
import obvatia.util.ABSUtil;

public class UniqueItemScanInfo implements Serializable
{
	/**
	 * Fixed at 1, so Java serialization treats old and new field sets as compatible; fields
	 * missing from a stream come back as their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Age is counted in whole weeks as an int, while expirationDays is a long count of days. The
	 * two use different units and are not converted into each other here.
	 */
	private int ageInWeeks;
	/**
	 * Business unit IDs come in several roles stored apart: this one, the customer's default,
	 * internal and invoice, with processing held only as code and description. A 0 means the
	 * setter was never called.
	 */
	private long businessUnitID;
	private long customerDefaultBUID;
	private long customerID;
	/**
	 * The customer is held as ID, name and number. relatedCustomerID and the related name and
	 * number further down describe another customer and are set independently.
	 */
	private String customerName;
	private long customerNumber;
	private String departmentDescription;
	private long departmentID;
	private long departmentNumber;
	/**
	 * distributionPointID and wearerEmploymentDelPointID are separate IDs; nothing here checks
	 * that they agree.
	 */
	private long distributionPointID;
	/**
	 * Dates mix three types: java.util.Date for most, java.sql.Date for outRouteDate, and
	 * Timestamp for stayChangeDate and lastOutscanDate. A java.sql.Date or Timestamp can be passed
	 * to the java.util.Date setters since both extend it, but not the other way round.
	 */
	private java.util.Date endDateFullRent;
	private java.util.Date expirationDate;
	private long expirationDays;
	private String finishingMethodCode;
	private String finishingMethodDescr;
	private long finishingMethodID;
	/**
	 * Raw ArrayList with no element type, kept by reference, so changes a caller makes to the list
	 * show here. Serializing this object throws NotSerializableException if any element is not
	 * serializable.
	 */
	private ArrayList flags;
	private int garmentInsurance;
	/**
	 * A plain long, since this class extends only Object and inherits no persistent ID. Its
	 * accessors are getId and setId, with a lower-case d, unlike the other ID accessors.
	 */
	private long id;
	private String internalBUCode;
	private String internalBUDescription;
	private long internalBUID;
	private long invoiceBUID;
	private long labelLayoutID;
	private long lockerID;
	/**
	 * Two loss-charge invoice line IDs are kept: this one and lossChargeInvoicelineID, each with
	 * its own date field. They are distinct, and setting one leaves the other alone.
	 */
	private long lossChargeUniqueInvoicelineID;
	private String matLabel;
	/**
	 * The out route is held as date, day-of-week text, description, ID, number, stop number and
	 * stop ID. The planned-out fields repeat much of that shape, and outgoingRouteIsPlanned and
	 * equalOutRoute are set apart from both.
	 */
	private java.sql.Date outRouteDate;
	private String outRouteDayOfWeek;
	private String outRouteDescription;
	private long outRouteID;
	private int outRouteNumber;
	private int outRouteStopNr;
	private long outStopID;
	private String parentProductCode;
	private String parentProductDescription;
	private java.util.Date plannedOutDate;
	private String plannedOutDayOfWeek;
	private String plannedOutRouteDescription;
	private long plannedOutRouteID;
	private int plannedOutRouteNumber;
	private long plannedOutStopID;
	private long plantID;
	/**
	 * poolItemValue is an int while poolItem is a boolean; they are set separately, and nothing
	 * ties one to the other.
	 */
	private int poolItemValue;
	private long prevStayID;
	private String primaryID;
	private String processingBUCode;
	private String processingBUDescription;
	private String productCode;
	private String productDescription;
	private long productID;
	/**
	 * Volume is a float and weight a double, so volumes carry fewer significant digits than
	 * weights.
	 */
	private float productVolumeUnits;
	private double productWeight;
	private String reasonCode;
	private String reasonCodeDescription;
	private long relatedCustomerID;
	private int repairs;
	/**
	 * The only field with an explicit start value. It reads -1 until set, whereas every other long
	 * ID reads 0, so a check for no replacement work order must test -1 here.
	 */
	private long replacementWorkOrderID = -1;
	private String secondaryID;
	private String sizeCodeCrSticker;
	private String sizeDescription;
	private long sizeID;
	/**
	 * Sorting data is spread over an int and several strings; nothing here builds one from
	 * another.
	 */
	private int sortingInfo;
	private String sortingInfo1;
	private String sortingInfo2;
	private String sortingSystemString;
	private String statusDescription;
	private long statusID;
	private Timestamp stayChangeDate;
	private String stayDescription;
	/**
	 * Stay state is held as a number, a description, a change timestamp and the previous stay's
	 * ID; the current stayID is stored further down.
	 */
	private int stayNr;
	private String transportArticleDesc;
	private long treatmentCheckNeeded;
	private long treatmentTypeID;
	private int variableServices;
	private int washes;
	/**
	 * Fully qualified because the simple name Color is taken by the imported
	 * obvatia.bl.product.Color. It holds the AWT colour built in setWashingProcessColor.
	 */
	private java.awt.Color washingProcessColor;
	private String wearerConsDescription;
	private long wearerConsID;
	private long wearerConsNumber;
	private long wearerEmploymentDelPointID;
	private boolean repairAutoFlagForCheckpointScan;
	private boolean rewashAutoFlagForCheckpointScan;
	private boolean allowToReplaceInActivePLPC;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private boolean hasImage;
	private boolean outScanConfirmWearerChng;
	private boolean outgoingRouteIsPlanned;
	private boolean poolItem;
	private boolean productORPackContentsAllowed;
	private boolean showReasonCodeOutscan;
	private long activeStockDeliveryID;
	private boolean allowBundleSort;
	/**
	 * Three sticker strings exist: bank, locker and size code. Each is stored as given, with no
	 * check of its content.
	 */
	private String bankCrSticker;
	private long batchJobContentID;
	private boolean closedBatchJobContent;
	private long currentUniqueBundleID;
	private String departmentOnAnotherWS;
	/**
	 * Typed as Object, like numberOfImages and plannedOutStopNr, so any value is accepted as is.
	 * Readers must cast, and the compiler checks nothing.
	 */
	private Object depositStockLocation;
	private String depotCode;
	private String depotDescription;
	private boolean equalOutRoute;
	private boolean extraFreeItem;
	private boolean hasRepairAutoFlagForCheckpointScan;
	private boolean hasRewashAutoFlagForCheckpointScan;
	private long imageID;
	/**
	 * The in route keeps an int driving day, while the out routes give their day as text; no
	 * conversion between the two happens here.
	 */
	private String inRouteDescription;
	private int inRouteDrivingDay;
	private long inRouteID;
	private int inRouteNumber;
	private String invoiceBUCode;
	private String invoiceBUDescription;
	private Timestamp lastOutscanDate;
	private boolean lastWearerConsDescription;
	private String lockerCrSticker;
	private java.util.Date lossChargeDate;
	private java.util.Date lossChargeDateUniqueItem;
	private long lossChargeInvoicelineID;
	private Object numberOfImages;
	private String plannedOutRouteColor;
	private long plannedOutRouteControlID;
	private Object plannedOutStopNr;
	private String productColor;
	private String relatedCustomerName;
	private long relatedCustomerNumber;
	private boolean releasedBatchJobContent;
	private String remarkForPackingInstructions;
	/**
	 * Raw list kept by reference, like flags; it is not copied on set.
	 */
	private ArrayList repairPointers;
	/**
	 * Residual value and residual value amount are two separate doubles; neither is computed from
	 * the other here.
	 */
	private double residualValue;
	private double residualValueAmount;
	/**
	 * Set either as text or from a product Color through the overloaded setter. Both write this
	 * same field, so the last call wins.
	 */
	private String sortInfoColor;
	private String sortingsystemString;
	private long stayID;
	private java.util.Date stockExpirationDate;
	private boolean storeActiveStockLocation;
	private String treatmentTypeCode;
	private String treatmentTypeColor;
	private String treatmentTypeDescription;

	/**
	 * Leaves every field at its default (null references, 0 numbers, false flags), except
	 * replacementWorkOrderID, which starts at -1.
	 */
	public UniqueItemScanInfo()
	{
	}

	public int getAgeInWeeks()
	{
		return ageInWeeks;
	}

	/**
	 * No check is made, so negative or unrealistic ages are stored as given.
	 */
	public void setAgeInWeeks(int ageInWeeks)
	{
		this.ageInWeeks = ageInWeeks;
	}

	public long getBusinessUnitID()
	{
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID)
	{
		this.businessUnitID = businessUnitID;
	}

	public long getCustomerDefaultBUID()
	{
		return customerDefaultBUID;
	}

	public void setCustomerDefaultBUID(long customerDefaultBUID)
	{
		this.customerDefaultBUID = customerDefaultBUID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getDepartmentDescription()
	{
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription)
	{
		this.departmentDescription = departmentDescription;
	}

	public long getDepartmentID()
	{
		return departmentID;
	}

	public void setDepartmentID(long departmentID)
	{
		this.departmentID = departmentID;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public java.util.Date getEndDateFullRent()
	{
		return endDateFullRent;
	}

	public void setEndDateFullRent(java.util.Date endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	public java.util.Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(java.util.Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public long getExpirationDays()
	{
		return expirationDays;
	}

	public void setExpirationDays(long expirationDays)
	{
		this.expirationDays = expirationDays;
	}

	public String getFinishingMethodCode()
	{
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescr()
	{
		return finishingMethodDescr;
	}

	public void setFinishingMethodDescr(String finishingMethodDescr)
	{
		this.finishingMethodDescr = finishingMethodDescr;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public ArrayList getFlags()
	{
		// Returns the stored list itself, not a copy, and null when setFlags was never called.
		return flags;
	}

	/**
	 * Stores the caller's list by reference; later changes the caller makes show through getFlags.
	 */
	public void setFlags(ArrayList flags)
	{
		this.flags = flags;
	}

	public int getGarmentInsurance()
	{
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance)
	{
		this.garmentInsurance = garmentInsurance;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getInternalBUCode()
	{
		return internalBUCode;
	}

	public void setInternalBUCode(String internalBUCode)
	{
		this.internalBUCode = internalBUCode;
	}

	public String getInternalBUDescription()
	{
		return internalBUDescription;
	}

	public void setInternalBUDescription(String internalBUDescription)
	{
		this.internalBUDescription = internalBUDescription;
	}

	public long getInternalBUID()
	{
		return internalBUID;
	}

	public void setInternalBUID(long internalBUID)
	{
		this.internalBUID = internalBUID;
	}

	public long getInvoiceBUID()
	{
		return invoiceBUID;
	}

	public void setInvoiceBUID(long invoiceBUID)
	{
		this.invoiceBUID = invoiceBUID;
	}

	public long getLabelLayoutID()
	{
		return labelLayoutID;
	}

	public void setLabelLayoutID(long labelLayoutID)
	{
		this.labelLayoutID = labelLayoutID;
	}

	public long getLockerID()
	{
		return lockerID;
	}

	public void setLockerID(long lockerID)
	{
		this.lockerID = lockerID;
	}

	public long getLossChargeUniqueInvoicelineID()
	{
		return lossChargeUniqueInvoicelineID;
	}

	public void setLossChargeUniqueInvoicelineID(long lossChargeUniqueInvoicelineID)
	{
		this.lossChargeUniqueInvoicelineID = lossChargeUniqueInvoicelineID;
	}

	public String getMatLabel()
	{
		return matLabel;
	}

	public void setMatLabel(String matLabel)
	{
		this.matLabel = matLabel;
	}

	/**
	 * Unlike most dates here this is a java.sql.Date, so a plain java.util.Date must be converted
	 * before it can be passed.
	 */
	public java.sql.Date getOutRouteDate()
	{
		return outRouteDate;
	}

	public void setOutRouteDate(java.sql.Date outRouteDate)
	{
		this.outRouteDate = outRouteDate;
	}

	public String getOutRouteDayOfWeek()
	{
		return outRouteDayOfWeek;
	}

	public void setOutRouteDayOfWeek(String outRouteDayOfWeek)
	{
		this.outRouteDayOfWeek = outRouteDayOfWeek;
	}

	public String getOutRouteDescription()
	{
		return outRouteDescription;
	}

	public void setOutRouteDescription(String outRouteDescription)
	{
		this.outRouteDescription = outRouteDescription;
	}

	public long getOutRouteID()
	{
		return outRouteID;
	}

	public void setOutRouteID(long outRouteID)
	{
		this.outRouteID = outRouteID;
	}

	public int getOutRouteNumber()
	{
		return outRouteNumber;
	}

	public void setOutRouteNumber(int outRouteNumber)
	{
		this.outRouteNumber = outRouteNumber;
	}

	public int getOutRouteStopNr()
	{
		return outRouteStopNr;
	}

	public void setOutRouteStopNr(int outRouteStopNr)
	{
		this.outRouteStopNr = outRouteStopNr;
	}

	public long getOutStopID()
	{
		return outStopID;
	}

	public void setOutStopID(long outStopID)
	{
		this.outStopID = outStopID;
	}

	public String getParentProductCode()
	{
		return parentProductCode;
	}

	public void setParentProductCode(String parentProductCode)
	{
		this.parentProductCode = parentProductCode;
	}

	public String getParentProductDescription()
	{
		return parentProductDescription;
	}

	public void setParentProductDescription(String parentProductDescription)
	{
		this.parentProductDescription = parentProductDescription;
	}

	public java.util.Date getPlannedOutDate()
	{
		return plannedOutDate;
	}

	public void setPlannedOutDate(java.util.Date plannedOutDate)
	{
		this.plannedOutDate = plannedOutDate;
	}

	public String getPlannedOutDayOfWeek()
	{
		return plannedOutDayOfWeek;
	}

	public void setPlannedOutDayOfWeek(String plannedOutDayOfWeek)
	{
		this.plannedOutDayOfWeek = plannedOutDayOfWeek;
	}

	public String getPlannedOutRouteDescription()
	{
		return plannedOutRouteDescription;
	}

	public void setPlannedOutRouteDescription(String plannedOutRouteDescription)
	{
		this.plannedOutRouteDescription = plannedOutRouteDescription;
	}

	public long getPlannedOutRouteID()
	{
		return plannedOutRouteID;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID)
	{
		this.plannedOutRouteID = plannedOutRouteID;
	}

	public int getPlannedOutRouteNumber()
	{
		return plannedOutRouteNumber;
	}

	public void setPlannedOutRouteNumber(int plannedOutRouteNumber)
	{
		this.plannedOutRouteNumber = plannedOutRouteNumber;
	}

	public long getPlannedOutStopID()
	{
		return plannedOutStopID;
	}

	public void setPlannedOutStopID(long plannedOutStopID)
	{
		this.plannedOutStopID = plannedOutStopID;
	}

	public long getPlantID()
	{
		return plantID;
	}

	public void setPlantID(long plantID)
	{
		this.plantID = plantID;
	}

	public int getPoolItemValue()
	{
		return poolItemValue;
	}

	public void setPoolItemValue(int poolItemValue)
	{
		this.poolItemValue = poolItemValue;
	}

	public long getPrevStayID()
	{
		return prevStayID;
	}

	public void setPrevStayID(long prevStayID)
	{
		this.prevStayID = prevStayID;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public String getProcessingBUCode()
	{
		return processingBUCode;
	}

	public void setProcessingBUCode(String processingBUCode)
	{
		this.processingBUCode = processingBUCode;
	}

	public String getProcessingBUDescription()
	{
		return processingBUDescription;
	}

	public void setProcessingBUDescription(String processingBUDescription)
	{
		this.processingBUDescription = processingBUDescription;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public float getProductVolumeUnits()
	{
		return productVolumeUnits;
	}

	/**
	 * A double argument needs an explicit cast to float here.
	 */
	public void setProductVolumeUnits(float productVolumeUnits)
	{
		this.productVolumeUnits = productVolumeUnits;
	}

	public double getProductWeight()
	{
		return productWeight;
	}

	public void setProductWeight(double productWeight)
	{
		this.productWeight = productWeight;
	}

	public String getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(String reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public String getReasonCodeDescription()
	{
		return reasonCodeDescription;
	}

	public void setReasonCodeDescription(String reasonCodeDescription)
	{
		this.reasonCodeDescription = reasonCodeDescription;
	}

	public long getRelatedCustomerID()
	{
		return relatedCustomerID;
	}

	public void setRelatedCustomerID(long relatedCustomerID)
	{
		this.relatedCustomerID = relatedCustomerID;
	}

	public int getRepairs()
	{
		return repairs;
	}

	public void setRepairs(int repairs)
	{
		this.repairs = repairs;
	}

	/**
	 * Returns -1 when no replacement work order ID was ever set.
	 */
	public long getReplacementWorkOrderID()
	{
		return replacementWorkOrderID;
	}

	/**
	 * Passing -1 returns the field to the state a new object starts in.
	 */
	public void setReplacementWorkOrderID(long replacementWorkOrderID)
	{
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public String getSizeCodeCrSticker()
	{
		return sizeCodeCrSticker;
	}

	public void setSizeCodeCrSticker(String sizeCodeCrSticker)
	{
		this.sizeCodeCrSticker = sizeCodeCrSticker;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public int getSortingInfo()
	{
		return sortingInfo;
	}

	public void setSortingInfo(int sortingInfo)
	{
		this.sortingInfo = sortingInfo;
	}

	public String getSortingInfo1()
	{
		return sortingInfo1;
	}

	public void setSortingInfo1(String sortingInfo1)
	{
		this.sortingInfo1 = sortingInfo1;
	}

	public String getSortingInfo2()
	{
		return sortingInfo2;
	}

	public void setSortingInfo2(String sortingInfo2)
	{
		this.sortingInfo2 = sortingInfo2;
	}

	public String getSortingSystemString()
	{
		return sortingSystemString;
	}

	public String getStatusDescription()
	{
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription)
	{
		this.statusDescription = statusDescription;
	}

	public long getStatusID()
	{
		return statusID;
	}

	public void setStatusID(long statusID)
	{
		this.statusID = statusID;
	}

	public Timestamp getStayChangeDate()
	{
		return stayChangeDate;
	}

	/**
	 * A Timestamp, so the stay change keeps its time of day as well as the date.
	 */
	public void setStayChangeDate(Timestamp stayChangeDate)
	{
		this.stayChangeDate = stayChangeDate;
	}

	public String getStayDescription()
	{
		return stayDescription;
	}

	public void setStayDescription(String stayDescription)
	{
		this.stayDescription = stayDescription;
	}

	public int getStayNr()
	{
		return stayNr;
	}

	public void setStayNr(int stayNr)
	{
		this.stayNr = stayNr;
	}

	public String getTransportArticleDesc()
	{
		return transportArticleDesc;
	}

	public void setTransportArticleDesc(String transportArticleDesc)
	{
		this.transportArticleDesc = transportArticleDesc;
	}

	public long getTreatmentCheckNeeded()
	{
		return treatmentCheckNeeded;
	}

	public long getTreatmentTypeID()
	{
		return treatmentTypeID;
	}

	public void setTreatmentTypeID(long treatmentTypeID)
	{
		this.treatmentTypeID = treatmentTypeID;
	}

	public int getVariableServices()
	{
		return variableServices;
	}

	public void setVariableServices(int variableServices)
	{
		this.variableServices = variableServices;
	}

	public int getWashes()
	{
		return washes;
	}

	public void setWashes(int washes)
	{
		this.washes = washes;
	}

	/**
	 * Returns the AWT colour built by setWashingProcessColor, or null if that was never called or
	 * was called with null.
	 */
	public java.awt.Color getWashingProcessColor()
	{
		return washingProcessColor;
	}

	/**
	 * The colour of the washing process, read from the hexadecimal value its colour carries (as
	 * for the sort info colour).
	 */
	public void setWashingProcessColor(Color color)
	{
		// A null colour gives a null AWT colour. Otherwise the description is used when present,
		// and the code only when the description is null. Example: a colour with no description
		// but a code has its code text parsed.
		this.washingProcessColor = color == null ? null
				: ABSUtil.getColorFromHexaValue(color.getDescription() != null ? color.getDescription() : color.getCode());
	}

	public String getWearerConsDescription()
	{
		return wearerConsDescription;
	}

	public void setWearerConsDescription(String wearerConsDescription)
	{
		this.wearerConsDescription = wearerConsDescription;
	}

	public long getWearerConsID()
	{
		return wearerConsID;
	}

	public void setWearerConsID(long wearerConsID)
	{
		this.wearerConsID = wearerConsID;
	}

	public long getWearerConsNumber()
	{
		return wearerConsNumber;
	}

	public void setWearerConsNumber(long wearerConsNumber)
	{
		this.wearerConsNumber = wearerConsNumber;
	}

	public long getWearerEmploymentDelPointID()
	{
		return wearerEmploymentDelPointID;
	}

	public void setWearerEmploymentDelPointID(long wearerEmploymentDelPointID)
	{
		this.wearerEmploymentDelPointID = wearerEmploymentDelPointID;
	}

	public boolean hasRepairAutoFlagForCheckpointScan()
	{
		return repairAutoFlagForCheckpointScan;
	}

	public boolean hasRewashAutoFlagForCheckpointScan()
	{
		return rewashAutoFlagForCheckpointScan;
	}

	public boolean isAllowToReplaceInActivePLPC()
	{
		return allowToReplaceInActivePLPC;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC)
	{
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public boolean isDeliveryFromStock()
	{
		return deliveryFromStock;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock)
	{
		this.deliveryFromStock = deliveryFromStock;
	}

	public boolean isHasImage()
	{
		return hasImage;
	}

	public boolean isOutScanConfirmWearerChng()
	{
		return outScanConfirmWearerChng;
	}

	public void setOutScanConfirmWearerChng(boolean outScanConfirmWearerChng)
	{
		this.outScanConfirmWearerChng = outScanConfirmWearerChng;
	}

	public boolean isOutgoingRouteIsPlanned()
	{
		return outgoingRouteIsPlanned;
	}

	public void setOutgoingRouteIsPlanned(boolean outgoingRouteIsPlanned)
	{
		this.outgoingRouteIsPlanned = outgoingRouteIsPlanned;
	}

	public boolean isPoolItem()
	{
		return poolItem;
	}

	public void setPoolItem(boolean poolItem)
	{
		this.poolItem = poolItem;
	}

	public boolean isProductORPackContentsAllowed()
	{
		return productORPackContentsAllowed;
	}

	public void setProductORPackContentsAllowed(boolean productORPackContentsAllowed)
	{
		this.productORPackContentsAllowed = productORPackContentsAllowed;
	}

	public boolean isShowReasonCodeOutscan()
	{
		return showReasonCodeOutscan;
	}

	public void setShowReasonCodeOutscan(boolean showReasonCodeOutscan)
	{
		this.showReasonCodeOutscan = showReasonCodeOutscan;
	}

	public void setActiveStockDeliveryID(long activeStockDeliveryID)
	{
		this.activeStockDeliveryID = activeStockDeliveryID;
	}

	public void setAllowBundleSort(boolean allowBundleSort)
	{
		this.allowBundleSort = allowBundleSort;
	}

	public void setBankCrSticker(String bankCrSticker)
	{
		this.bankCrSticker = bankCrSticker;
	}

	public void setBatchJobContentID(long batchJobContentID)
	{
		this.batchJobContentID = batchJobContentID;
	}

	public void setClosedBatchJobContent(boolean closedBatchJobContent)
	{
		this.closedBatchJobContent = closedBatchJobContent;
	}

	public void setCurrentUniqueBundleID(long currentUniqueBundleID)
	{
		this.currentUniqueBundleID = currentUniqueBundleID;
	}

	public void setDepartmentOnAnotherWS(String departmentOnAnotherWS)
	{
		this.departmentOnAnotherWS = departmentOnAnotherWS;
	}

	/**
	 * Accepts any object, whereas the non-pool item holds its deposit stock location as a String.
	 */
	public void setDepositStockLocation(Object depositStockLocation)
	{
		this.depositStockLocation = depositStockLocation;
	}

	public void setDepotCode(String depotCode)
	{
		this.depotCode = depotCode;
	}

	public void setDepotDescription(String depotDescription)
	{
		this.depotDescription = depotDescription;
	}

	public void setEqualOutRoute(boolean equalOutRoute)
	{
		this.equalOutRoute = equalOutRoute;
	}

	public void setExtraFreeItem(boolean extraFreeItem)
	{
		this.extraFreeItem = extraFreeItem;
	}

	public void setHasRepairAutoFlagForCheckpointScan(boolean hasRepairAutoFlagForCheckpointScan)
	{
		this.hasRepairAutoFlagForCheckpointScan = hasRepairAutoFlagForCheckpointScan;
	}

	public void setHasRewashAutoFlagForCheckpointScan(boolean hasRewashAutoFlagForCheckpointScan)
	{
		this.hasRewashAutoFlagForCheckpointScan = hasRewashAutoFlagForCheckpointScan;
	}

	public void setImageID(long imageID)
	{
		this.imageID = imageID;
	}

	public void setInRouteDescription(String inRouteDescription)
	{
		this.inRouteDescription = inRouteDescription;
	}

	/**
	 * An int day, unlike the text day of week kept for the out and planned-out routes.
	 */
	public void setInRouteDrivingDay(int inRouteDrivingDay)
	{
		this.inRouteDrivingDay = inRouteDrivingDay;
	}

	public void setInRouteID(long inRouteID)
	{
		this.inRouteID = inRouteID;
	}

	public void setInRouteNumber(int inRouteNumber)
	{
		this.inRouteNumber = inRouteNumber;
	}

	public void setInvoiceBUCode(String invoiceBUCode)
	{
		this.invoiceBUCode = invoiceBUCode;
	}

	public void setInvoiceBUDescription(String invoiceBUDescription)
	{
		this.invoiceBUDescription = invoiceBUDescription;
	}

	public void setLastOutscanDate(Timestamp lastOutscanDate)
	{
		this.lastOutscanDate = lastOutscanDate;
	}

	public void setLastWearerConsDescription(boolean lastWearerConsDescription)
	{
		this.lastWearerConsDescription = lastWearerConsDescription;
	}

	public void setLockerCrSticker(String lockerCrSticker)
	{
		this.lockerCrSticker = lockerCrSticker;
	}

	/**
	 * lossChargeDate and lossChargeDateUniqueItem are separate fields; setting one does not change
	 * the other.
	 */
	public void setLossChargeDate(java.util.Date lossChargeDate)
	{
		this.lossChargeDate = lossChargeDate;
	}

	public void setLossChargeDateUniqueItem(java.util.Date lossChargeDateUniqueItem)
	{
		this.lossChargeDateUniqueItem = lossChargeDateUniqueItem;
	}

	public void setLossChargeInvoicelineID(long lossChargeInvoicelineID)
	{
		this.lossChargeInvoicelineID = lossChargeInvoicelineID;
	}

	public void setNumberOfImages(Object numberOfImages)
	{
		this.numberOfImages = numberOfImages;
	}

	public void setPlannedOutRouteColor(String plannedOutRouteColor)
	{
		this.plannedOutRouteColor = plannedOutRouteColor;
	}

	public void setPlannedOutRouteControlID(long plannedOutRouteControlID)
	{
		this.plannedOutRouteControlID = plannedOutRouteControlID;
	}

	/**
	 * Accepts any object, while outRouteStopNr above is an int; the two stop numbers are not
	 * converted into each other.
	 */
	public void setPlannedOutStopNr(Object plannedOutStopNr)
	{
		this.plannedOutStopNr = plannedOutStopNr;
	}

	public void setProductColor(String productColor)
	{
		this.productColor = productColor;
	}

	public void setRelatedCustomerName(String relatedCustomerName)
	{
		this.relatedCustomerName = relatedCustomerName;
	}

	public void setRelatedCustomerNumber(long relatedCustomerNumber)
	{
		this.relatedCustomerNumber = relatedCustomerNumber;
	}

	public void setReleasedBatchJobContent(boolean releasedBatchJobContent)
	{
		this.releasedBatchJobContent = releasedBatchJobContent;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions)
	{
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public void setRepairPointers(ArrayList repairPointers)
	{
		this.repairPointers = repairPointers;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public void setResidualValueAmount(double residualValueAmount)
	{
		this.residualValueAmount = residualValueAmount;
	}

	public void setSortInfoColor(String sortInfoColor)
	{
		// Stores the text as given, replacing anything set through the Color overload.
		this.sortInfoColor = sortInfoColor;
	}

	/**
	 * The sort info shows the color (of the washing process) by its description, or its code
	 * when it has none.
	 */
	public void setSortInfoColor(Color color)
	{
		// Picks the text the same way setWashingProcessColor does but stores it unparsed, so for
		// one colour the sort info keeps the text while the washing process colour keeps the
		// parsed form. Because setSortInfoColor is overloaded for String and Color, a bare null
		// argument does not compile; it needs a cast to choose one.
		this.sortInfoColor = color == null ? null : (color.getDescription() != null ? color.getDescription() : color.getCode());
	}

	public void setSortingsystemString(String sortingsystemString)
	{
		this.sortingsystemString = sortingsystemString;
	}

	/**
	 * The current stay's ID, held beside prevStayID; nothing here checks that the two differ.
	 */
	public void setStayID(long stayID)
	{
		this.stayID = stayID;
	}

	public void setStockExpirationDate(java.util.Date stockExpirationDate)
	{
		this.stockExpirationDate = stockExpirationDate;
	}

	public void setStoreActiveStockLocation(boolean storeActiveStockLocation)
	{
		this.storeActiveStockLocation = storeActiveStockLocation;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode)
	{
		this.treatmentTypeCode = treatmentTypeCode;
	}

	/**
	 * The treatment type colour is kept as plain text, with none of the parsing the washing
	 * process colour gets.
	 */
	public void setTreatmentTypeColor(String treatmentTypeColor)
	{
		this.treatmentTypeColor = treatmentTypeColor;
	}

	public void setTreatmentTypeDescription(String treatmentTypeDescription)
	{
		this.treatmentTypeDescription = treatmentTypeDescription;
	}
}
