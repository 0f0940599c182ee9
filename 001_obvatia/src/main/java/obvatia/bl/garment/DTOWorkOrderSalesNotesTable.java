/*
 * A persistent row for the work order sales notes table, with one field per column: order and
 * invoice numbers, customer, debtor and contact data, dates and timestamps, stock room and route
 * data, flags, and code and description pairs. Every member is a plain getter or setter that
 * stores or returns the value as given. Nothing here validates or derives anything, and no field
 * depends on another, so any combination can be set in any order.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOCodeDesc2;

/**
 * DTOWork Order Sales Notes Table, a persistent object of the garment area.
 */
public class DTOWorkOrderSalesNotesTable extends PersistentObject {

	/**
	 * Pins the serialization version, so changing the field list does not by itself change the
	 * stored version number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Pick list numbers are held as one String each for the active and the history lists; this
	 * class does not split, join or check them.
	 */
	private String activePickListNumbers;
	/**
	 * An int code, stored without a range check; availabilityTimestamp is a separate field that is
	 * set independently.
	 */
	private int availability;
	/**
	 * java.sql.Timestamp keeps the time of day, unlike the java.sql.Date fields, which hold only a
	 * day.
	 */
	private Timestamp availabilityTimestamp;
	private boolean blocked;
	/**
	 * Long IDs and numbers default to 0 and booleans to false when a row is built without calling
	 * their setters.
	 */
	private long businessUnitID;
	/**
	 * The completion, entry, expected complete, needed and request dates are java.sql.Date values
	 * and stay null until set.
	 */
	private Date completionDate;
	private String contactPersonName;
	private int contactPersonNumber;
	/**
	 * The getter returns the same mutable Timestamp object, so changing it through setTime also
	 * changes this row.
	 */
	private Timestamp creationTimestamp;
	private long creationUserID;
	private long creditWorkOrderNumber;
	private String customerCurrencyCode;
	/**
	 * totalNetAmount is a double and is never rounded here; the currency decimals are only carried
	 * beside it for whoever formats the amount.
	 */
	private int customerCurrencyDecimals;
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * Code and description pairs are held by reference, so changing a passed DTOCodeDesc or
	 * DTOCodeDesc2 later also changes what this row returns.
	 */
	private DTOCodeDesc dTOCommunicationMethod;
	private DTOCodeDesc dTODeliveryTerms;
	/**
	 * Department, distribution point, order priority and the work order reference number use
	 * DTOCodeDesc2, while the other pairs use DTOCodeDesc.
	 */
	private DTOCodeDesc2 dTODepartment;
	private DTOCodeDesc2 dTODistributionPoint;
	private DTOCodeDesc dTODrivingDay;
	private DTOCodeDesc2 dTOOrderPriority;
	private DTOCodeDesc dTOReasonCode;
	private DTOCodeDesc dTOShipmentType;
	private DTOCodeDesc2 dTOWorkOrderReferenceNumber;
	private String debtorName;
	private long debtorNumber;
	/**
	 * A long value stored as given; nothing here ties it to a stock room or business unit.
	 */
	private long deliverFrom;
	private boolean directInvoice;
	private boolean driverSales;
	private Date entryDate;
	private Date expectedCompleteDate;
	private String historyPickListNumbers;
	/**
	 * The workstation, invoice business unit and processing stock room business unit IDs have
	 * setters here but are not read anywhere in this class.
	 */
	private long inProcessAtWorkStationID;
	private long invoiceBusinessUnitID;
	private long invoiceHeaderNumber;
	private int invoiceStatus;
	private long mountingOrderNumber;
	private boolean mountingOrderSales;
	private Date neededDate;
	private boolean offer;
	private String opportunity;
	/**
	 * An int code stored without a range check.
	 */
	private int origin;
	private boolean pickListPrinted;
	/**
	 * The processing stock room is denormalized into a code, a name and a managing business unit
	 * ID rather than held as a StockRoom object.
	 */
	private String processingStockRoomCode;
	private long processingStockRoomManagedByBUID;
	private String processingStockRoomName;
	private String referenceNumber;
	private String remark;
	private Date requestDate;
	private long routeID;
	private int routeNumber;
	/**
	 * The two sales employees are stored as parallel name and number pairs and are not checked
	 * against each other.
	 */
	private String salesEmployee1Name;
	private long salesEmployee1Number;
	private String salesEmployee2Name;
	private long salesEmployee2Number;
	private String statusCode;
	/**
	 * A double, so amounts built from sums can carry binary rounding error until they are
	 * formatted.
	 */
	private double totalNetAmount;
	private long workOrderNumber;
	private boolean workOrderPicked;

	/**
	 * Builds an empty row; every reference field starts as null and every primitive as 0 or false.
	 */
	public DTOWorkOrderSalesNotesTable() {
		super();
	}

	/**
	 * Passes the ID to PersistentObject, and the other fields keep their defaults until set.
	 */
	public DTOWorkOrderSalesNotesTable(long id) {
		super(id);
	}

	public String getActivePickListNumbers() {
		return activePickListNumbers;
	}

	/**
	 * Stores the reference as given; null is accepted and read back as null.
	 */
	public void setActivePickListNumbers(String activePickListNumbers) {
		this.activePickListNumbers = activePickListNumbers;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public Timestamp getAvailabilityTimestamp() {
		return availabilityTimestamp;
	}

	/**
	 * Stores the caller's Timestamp object itself, not a copy.
	 */
	public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
		this.availabilityTimestamp = availabilityTimestamp;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public int getContactPersonNumber() {
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int contactPersonNumber) {
		this.contactPersonNumber = contactPersonNumber;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public long getCreditWorkOrderNumber() {
		return creditWorkOrderNumber;
	}

	public void setCreditWorkOrderNumber(long creditWorkOrderNumber) {
		this.creditWorkOrderNumber = creditWorkOrderNumber;
	}

	public String getCustomerCurrencyCode() {
		return customerCurrencyCode;
	}

	public void setCustomerCurrencyCode(String customerCurrencyCode) {
		this.customerCurrencyCode = customerCurrencyCode;
	}

	public int getCustomerCurrencyDecimals() {
		return customerCurrencyDecimals;
	}

	public void setCustomerCurrencyDecimals(int customerCurrencyDecimals) {
		this.customerCurrencyDecimals = customerCurrencyDecimals;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public DTOCodeDesc getDTOCommunicationMethod() {
		return dTOCommunicationMethod;
	}

	/**
	 * Stores the given pair as it is; null means no communication method.
	 */
	public void setDTOCommunicationMethod(DTOCodeDesc dTOCommunicationMethod) {
		this.dTOCommunicationMethod = dTOCommunicationMethod;
	}

	public DTOCodeDesc getDTODeliveryTerms() {
		return dTODeliveryTerms;
	}

	public void setDTODeliveryTerms(DTOCodeDesc dTODeliveryTerms) {
		this.dTODeliveryTerms = dTODeliveryTerms;
	}

	public DTOCodeDesc2 getDTODepartment() {
		return dTODepartment;
	}

	public void setDTODepartment(DTOCodeDesc2 dTODepartment) {
		this.dTODepartment = dTODepartment;
	}

	public DTOCodeDesc2 getDTODistributionPoint() {
		return dTODistributionPoint;
	}

	public void setDTODistributionPoint(DTOCodeDesc2 dTODistributionPoint) {
		this.dTODistributionPoint = dTODistributionPoint;
	}

	public DTOCodeDesc getDTODrivingDay() {
		return dTODrivingDay;
	}

	public void setDTODrivingDay(DTOCodeDesc dTODrivingDay) {
		this.dTODrivingDay = dTODrivingDay;
	}

	public DTOCodeDesc2 getDTOOrderPriority() {
		return dTOOrderPriority;
	}

	public void setDTOOrderPriority(DTOCodeDesc2 dTOOrderPriority) {
		this.dTOOrderPriority = dTOOrderPriority;
	}

	public DTOCodeDesc getDTOReasonCode() {
		return dTOReasonCode;
	}

	public void setDTOReasonCode(DTOCodeDesc dTOReasonCode) {
		this.dTOReasonCode = dTOReasonCode;
	}

	public DTOCodeDesc getDTOShipmentType() {
		return dTOShipmentType;
	}

	public void setDTOShipmentType(DTOCodeDesc dTOShipmentType) {
		this.dTOShipmentType = dTOShipmentType;
	}

	public DTOCodeDesc2 getDTOWorkOrderReferenceNumber() {
		return dTOWorkOrderReferenceNumber;
	}

	public void setDTOWorkOrderReferenceNumber(DTOCodeDesc2 dTOWorkOrderReferenceNumber) {
		this.dTOWorkOrderReferenceNumber = dTOWorkOrderReferenceNumber;
	}

	public String getDebtorName() {
		return debtorName;
	}

	public void setDebtorName(String debtorName) {
		this.debtorName = debtorName;
	}

	public long getDebtorNumber() {
		return debtorNumber;
	}

	public void setDebtorNumber(long debtorNumber) {
		this.debtorNumber = debtorNumber;
	}

	public long getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(long deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public boolean isDirectInvoice() {
		return directInvoice;
	}

	public void setDirectInvoice(boolean directInvoice) {
		this.directInvoice = directInvoice;
	}

	/**
	 * The driver sales, entry date, invoice business unit, request date and work order picked
	 * values have setters only in this class.
	 */
	public void setDriverSales(boolean driverSales) {
		this.driverSales = driverSales;
	}

	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}

	public Date getExpectedCompleteDate() {
		return expectedCompleteDate;
	}

	public void setExpectedCompleteDate(Date expectedCompleteDate) {
		this.expectedCompleteDate = expectedCompleteDate;
	}

	public String getHistoryPickListNumbers() {
		return historyPickListNumbers;
	}

	public void setHistoryPickListNumbers(String historyPickListNumbers) {
		this.historyPickListNumbers = historyPickListNumbers;
	}

	public void setInProcessAtWorkStationID(long inProcessAtWorkStationID) {
		this.inProcessAtWorkStationID = inProcessAtWorkStationID;
	}

	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}

	public long getInvoiceHeaderNumber() {
		return invoiceHeaderNumber;
	}

	public void setInvoiceHeaderNumber(long invoiceHeaderNumber) {
		this.invoiceHeaderNumber = invoiceHeaderNumber;
	}

	public int getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public long getMountingOrderNumber() {
		return mountingOrderNumber;
	}

	public void setMountingOrderNumber(long mountingOrderNumber) {
		this.mountingOrderNumber = mountingOrderNumber;
	}

	public boolean isMountingOrderSales() {
		return mountingOrderSales;
	}

	public void setMountingOrderSales(boolean mountingOrderSales) {
		this.mountingOrderSales = mountingOrderSales;
	}

	public Date getNeededDate() {
		return neededDate;
	}

	public void setNeededDate(Date neededDate) {
		this.neededDate = neededDate;
	}

	public boolean isOffer() {
		return offer;
	}

	public void setOffer(boolean offer) {
		this.offer = offer;
	}

	public String getOpportunity() {
		return opportunity;
	}

	public void setOpportunity(String opportunity) {
		this.opportunity = opportunity;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public String getProcessingStockRoomCode() {
		return processingStockRoomCode;
	}

	public void setProcessingStockRoomCode(String processingStockRoomCode) {
		this.processingStockRoomCode = processingStockRoomCode;
	}

	public void setProcessingStockRoomManagedByBUID(long processingStockRoomManagedByBUID) {
		this.processingStockRoomManagedByBUID = processingStockRoomManagedByBUID;
	}

	public String getProcessingStockRoomName() {
		return processingStockRoomName;
	}

	public void setProcessingStockRoomName(String processingStockRoomName) {
		this.processingStockRoomName = processingStockRoomName;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getSalesEmployee1Name() {
		return salesEmployee1Name;
	}

	public void setSalesEmployee1Name(String salesEmployee1Name) {
		this.salesEmployee1Name = salesEmployee1Name;
	}

	public long getSalesEmployee1Number() {
		return salesEmployee1Number;
	}

	public void setSalesEmployee1Number(long salesEmployee1Number) {
		this.salesEmployee1Number = salesEmployee1Number;
	}

	public String getSalesEmployee2Name() {
		return salesEmployee2Name;
	}

	public void setSalesEmployee2Name(String salesEmployee2Name) {
		this.salesEmployee2Name = salesEmployee2Name;
	}

	public long getSalesEmployee2Number() {
		return salesEmployee2Number;
	}

	public void setSalesEmployee2Number(long salesEmployee2Number) {
		this.salesEmployee2Number = salesEmployee2Number;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public double getTotalNetAmount() {
		return totalNetAmount;
	}

	/**
	 * Stored without rounding or a sign check, so credit amounts can be negative.
	 */
	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public void setWorkOrderPicked(boolean workOrderPicked) {
		this.workOrderPicked = workOrderPicked;
	}

}
