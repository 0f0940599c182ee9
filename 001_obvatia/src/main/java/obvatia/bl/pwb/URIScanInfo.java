/*
 * Carries the data gathered for one scanned, uniquely identified item: row and position codes,
 * customer and client numbers and names, department and room, product, size, finishing method,
 * route, batch and master batch, a client delivery note reference, flags, status, stay and a
 * rescan mark. It is a plain Serializable bean, not a persistent object, so it holds ids, numbers
 * and display texts rather than the linked objects. Every field has its own accessors and nothing
 * is derived or checked. Unset numbers stay 0, unset booleans stay false and unset references stay
 * null.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import java.io.Serializable;
import java.util.ArrayList;

public class URIScanInfo implements Serializable {

	/**
	 * Kept constant so that a stream written before a field was added can still be read; the added
	 * field then comes back with its default value.
	 */
	private static final long serialVersionUID = 1L;

	private String rowCode;
	private String positionCode;
	/**
	 * The customer number is an int while the client number is a long, so a value copied from one
	 * to the other must fit in an int.
	 */
	private int customerNumber;
	private String customerName;
	private long clientNumber;
	private String clientName;
	private int departmentNo;
	private String roomNo;
	private String productCode;
	/**
	 * A plain id read through getId/setId, kept apart from the separate clientID, customerID,
	 * finishingMethodID, batchID and masterBatchID fields.
	 */
	private long id;
	private long clientID;
	private String uriPrimaryID;
	private String departmentDescription;
	private String productDescription;
	private String finishingMethodCode;
	private String finishingMethodDescr;
	/**
	 * A raw list stored and returned by reference, null until set. Serializing this object also
	 * writes the list elements, so those elements must be serializable too.
	 */
	private ArrayList flags;
	private long customerID;
	private int routeNumber;
	private String routeDescription;
	private String warning;
	private boolean assigned;
	/**
	 * The int sortingInfo and the two strings sortingInfo1 and sortingInfo2 are independent
	 * fields; nothing here keeps them in step.
	 */
	private int sortingInfo;
	private String sortingInfo1;
	private String sortingInfo2;
	private long finishingMethodID;
	private boolean finishingMethodPrintStickerAtOutscan;
	private int boxNumber;
	private long inscanBatchID;
	private long clientDelNoteNumber;
	private int clientDelNoteSeqNumber;
	/**
	 * Kept as text exactly as given; nothing here parses or validates it.
	 */
	private String batchColorHexa;
	private long batchID;
	private String batchCode;
	private long batchNumber;
	/**
	 * A date-only java.sql.Date, unlike stayChangeDate, which is a Timestamp that also keeps the
	 * time of day.
	 */
	private Date batchDate;
	private long masterBatchID;
	private long masterBatchNumber;

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public int getDepartmentNo() {
		return departmentNo;
	}

	public void setDepartmentNo(int departmentNo) {
		this.departmentNo = departmentNo;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public String getUriPrimaryID() {
		return uriPrimaryID;
	}

	public void setUriPrimaryID(String uriPrimaryID) {
		this.uriPrimaryID = uriPrimaryID;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescr() {
		return finishingMethodDescr;
	}

	public void setFinishingMethodDescr(String finishingMethodDescr) {
		this.finishingMethodDescr = finishingMethodDescr;
	}

	public ArrayList getFlags() {
		return flags;
	}

	public void setFlags(ArrayList flags) {
		this.flags = flags;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public boolean isAssigned() {
		return assigned;
	}

	public void setAssigned(boolean assigned) {
		this.assigned = assigned;
	}

	public int getSortingInfo() {
		return sortingInfo;
	}

	public void setSortingInfo(int sortingInfo) {
		this.sortingInfo = sortingInfo;
	}

	public String getSortingInfo1() {
		return sortingInfo1;
	}

	public void setSortingInfo1(String sortingInfo1) {
		this.sortingInfo1 = sortingInfo1;
	}

	public String getSortingInfo2() {
		return sortingInfo2;
	}

	public void setSortingInfo2(String sortingInfo2) {
		this.sortingInfo2 = sortingInfo2;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public boolean isFinishingMethodPrintStickerAtOutscan() {
		return finishingMethodPrintStickerAtOutscan;
	}

	public void setFinishingMethodPrintStickerAtOutscan(boolean finishingMethodPrintStickerAtOutscan) {
		this.finishingMethodPrintStickerAtOutscan = finishingMethodPrintStickerAtOutscan;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public void setInscanBatchID(long inscanBatchID) {
		this.inscanBatchID = inscanBatchID;
	}

	public void setClientDelNoteNumber(long clientDelNoteNumber) {
		this.clientDelNoteNumber = clientDelNoteNumber;
	}

	public void setClientDelNoteSeqNumber(int clientDelNoteSeqNumber) {
		this.clientDelNoteSeqNumber = clientDelNoteSeqNumber;
	}

	public void setBatchColorHexa(String batchColorHexa) {
		this.batchColorHexa = batchColorHexa;
	}

	public void setBatchID(long batchID) {
		this.batchID = batchID;
	}

	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public void setMasterBatchID(long masterBatchID) {
		this.masterBatchID = masterBatchID;
	}

	public void setMasterBatchNumber(long masterBatchNumber) {
		this.masterBatchNumber = masterBatchNumber;
	}

	/**
	 * Declared after the other fields but still part of the serialized state; it is 0 until set.
	 */
	private int noOfImages;

	public void setNoOfImages(int noOfImages) {
		this.noOfImages = noOfImages;
	}

	public long getInscanBatchID() {
		return inscanBatchID;
	}

	public long getClientDelNoteNumber() {
		return clientDelNoteNumber;
	}

	public int getClientDelNoteSeqNumber() {
		return clientDelNoteSeqNumber;
	}

	public String getBatchColorHexa() {
		return batchColorHexa;
	}

	public long getBatchID() {
		return batchID;
	}

	public String getBatchCode() {
		return batchCode;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public long getMasterBatchID() {
		return masterBatchID;
	}

	public long getMasterBatchNumber() {
		return masterBatchNumber;
	}

	public int getNoOfImages() {
		return noOfImages;
	}

	private String sizeDescription;
	private String statusDescription;
	private String stayDescription;
	/**
	 * Written fully qualified because only java.sql.Date is imported in this class.
	 */
	private java.sql.Timestamp stayChangeDate;
	private boolean rescanned;

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getStayDescription() {
		return stayDescription;
	}

	public void setStayDescription(String stayDescription) {
		this.stayDescription = stayDescription;
	}

	public java.sql.Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(java.sql.Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	/** Set by the station when a refused item is scanned again. */
	public boolean isRescanned() {
		return rescanned;
	}

	public void setRescanned(boolean rescanned) {
		this.rescanned = rescanned;
	}

}
