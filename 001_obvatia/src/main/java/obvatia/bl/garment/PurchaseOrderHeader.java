/*
 * Carries one purchase order header with its lines, parties, stock rooms, per-step dates and
 * users, plus a check whether the order was changed elsewhere after it was loaded.
 * refreshAndCheckOrderVersion asks the application server for the last change through the proxy
 * and keeps the answer in updateInfo, which getUpdateInfo then returns. The nested UpdateInfo and
 * Personnel classes hold that answer. All other members only store and return values, so nothing
 * is derived or checked between related fields.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Supplier;
import obvatia.util.ABSUtil;

/**
 * Purchase Order Header, a persistent object of the garment area.
 */
public class PurchaseOrderHeader extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setAllPurchaseOrderLines runs; the list passed in is kept itself rather than
	 * copied, so later changes by the caller show here.
	 */
	private ArrayList allPurchaseOrderLines;
	/**
	 * Transient, so it is not serialized with the header; after deserialization it is null until
	 * refreshAndCheckOrderVersion runs again.
	 */
	private transient UpdateInfo updateInfo;
	/**
	 * A string rather than a boolean; its values are not checked here.
	 */
	private String allowPhasedDelivery;
	/** not approved yet: the maximum date (the approval reads it before storing its own) */
	private Date approvalDate = ABSUtil.getABSMaxDate();
	private Employee approvalEmployee;
	/**
	 * The _id fields hold user IDs as plain longs, zero until set, beside the Employee and other
	 * objects for the same steps; approvalEmployee and approvalUser_id are not kept in step.
	 */
	private long approvalUser_id;
	private int billToCompany;
	private BusinessUnit businessUnit;
	/**
	 * Cancel, confirm and export each pair a date with the user ID of that step; the dates are
	 * null until set.
	 */
	private Date cancelDate;
	private long cancelUser_id;
	private Date confirmDate;
	private long confirmedUser_id;
	private BusinessUnit creationBusinessUnit;
	private Currency currency;
	private Customer customer;
	/**
	 * customerOwned, erpExport and processedToWorkOrder are plain flags, false until set.
	 */
	private boolean customerOwned;
	private DeliveryPoint deliveryPointLinkId;
	private boolean erpExport;
	/**
	 * executedBy, origin, ordertype, purchaseorderType, shipTo and billToCompany are int codes
	 * stored as given; this class gives them no meaning.
	 */
	private int executedBy;
	private int exportBatchnumber;
	private Date exportDate;
	private long exportUser_id;
	private Date finExpDate;
	/**
	 * First and last receiving dates are two independent fields, and nothing keeps the first
	 * before the last.
	 */
	private Date firstReceivingDate;
	private String internalRemark;
	private Date lastReceivingDate;
	/**
	 * legalEntity and plantCompany are object references set independently of businessUnit and
	 * creationBusinessUnit.
	 */
	private LegalEntity legalEntity;
	/**
	 * Stored as set, not summed from allPurchaseOrderLines.
	 */
	private double orderAmount;
	private Date orderDate;
	/**
	 * orderPriority is an object and priority an int; setting one leaves the other as it was.
	 */
	private OrderPriority orderPriority;
	private long orderUser_id;
	private int ordertype;
	private int origin;
	private PlantCompany plantCompany;
	private long poSplitAdditionalInfo;
	private int priority;
	private boolean processedToWorkOrder;
	private PurchaseOrderAddressInfo purchaseOrderAddressInfo;
	private long purchaseOrderNumber;
	private int purchaseorderType;
	private ReasonCode reasonCode;
	private String remark;
	private Date requestedDate;
	private Date requestedDeliveryDate;
	/**
	 * The sDO fields (number, status and expected delivery date) are kept apart from the order's
	 * own status and requested dates.
	 */
	private Date sDOExpectedDeliveryDate;
	private long sDONumber;
	private Status sDOStatus;
	private int shipTo;
	/**
	 * stockRoom, shipToStockroom and supplyingStockroom are set independently and may all point to
	 * the same room.
	 */
	private StockRoom shipToStockroom;
	private ShipmentType shipmentType;
	/**
	 * A second customer reference beside customer; either may be null.
	 */
	private Customer splitCustomerLink;
	private Status status;
	private StockRoom stockRoom;
	private Supplier supplier;
	private StockRoom supplyingStockroom;
	private long aggSupplierProductSizeID;
	private long purchaseOrderLineDetailID;
	/**
	 * supplierID is a long kept apart from the supplier object; the two are not kept in step.
	 */
	private long supplierID;

	/**
	 * Both constructors leave approvalDate at the maximum date from its initializer; the ID
	 * constructor is for an existing order.
	 */
	public PurchaseOrderHeader() {
		super();
	}

	public PurchaseOrderHeader(long id) {
		super(id);
	}

	/**
	 * Reads again who changed the order last and when (getUpdateInfo).
	 *
	 * @return 5 when the order was changed since it was loaded, 0 otherwise
	 */
	public int refreshAndCheckOrderVersion() {
		// The order ID goes to the garment manager of the application server through the proxy,
		// and the answer, which may be null, replaces updateInfo.
		try {
			updateInfo = obvatia.proxy.ProxyAppServer.getInstance().getGarmentMgr().getPurchaseOrderUpdateInfo(getID());
		} catch (Exception e) {
			obvatia.util.ExceptionHandler.handleWithLogOnly(e, "Error reading the version of purchase order " + getID());
			return 0;
		}
		// Both timestamps must be present, or the order counts as unchanged; they are compared
		// with equals, so any difference in value returns 5.
		if (updateInfo != null && updateInfo.getTimestamp() != null && getTimestamp() != null
				&& !updateInfo.getTimestamp().equals(getTimestamp())) {
			return 5;
		}
		return 0;
	}

	/** Who changed the order last and when, as read by refreshAndCheckOrderVersion. */
	public UpdateInfo getUpdateInfo() {
		// Null until refreshAndCheckOrderVersion first succeeds; after that it holds the most
		// recent answer read.
		return updateInfo;
	}

	/** The last change of a purchase order: by whom and when. */
	public static class UpdateInfo implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final Personnel personnel;
		private final java.sql.Timestamp timestamp;

		public UpdateInfo(Personnel personnel, java.sql.Timestamp timestamp) {
			this.personnel = personnel;
			this.timestamp = timestamp;
		}

		public Personnel getPersonnel() {
			return personnel;
		}

		public java.sql.Timestamp getTimestamp() {
			return timestamp;
		}
	}

	/** The employee who made a change: personnel number and name. */
	public static class Personnel implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final long personnelNumber;
		private final String name;

		public Personnel(long personnelNumber, String name) {
			this.personnelNumber = personnelNumber;
			this.name = name;
		}

		public long getPersonnelNumber() {
			return personnelNumber;
		}

		public String getName() {
			return name;
		}
	}

	public ArrayList getAllPurchaseOrderLines() {
		return allPurchaseOrderLines;
	}

	/**
	 * Keeps the given list itself; null is accepted and then returned by the getter.
	 */
	public void setAllPurchaseOrderLines(ArrayList allPurchaseOrderLines) {
		this.allPurchaseOrderLines = allPurchaseOrderLines;
	}

	public String getAllowPhasedDelivery() {
		return allowPhasedDelivery;
	}

	public void setAllowPhasedDelivery(String allowPhasedDelivery) {
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public Date getApprovalDate() {
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate) {
		this.approvalDate = approvalDate;
	}

	public Employee getApprovalEmployee() {
		return approvalEmployee;
	}

	public void setApprovalEmployee(Employee approvalEmployee) {
		this.approvalEmployee = approvalEmployee;
	}

	public long getApprovalUser_id() {
		return approvalUser_id;
	}

	public void setApprovalUser_id(long approvalUser_id) {
		this.approvalUser_id = approvalUser_id;
	}

	public int getBillToCompany() {
		return billToCompany;
	}

	public void setBillToCompany(int billToCompany) {
		this.billToCompany = billToCompany;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public void setCancelDate(Date cancelDate) {
		this.cancelDate = cancelDate;
	}

	public long getCancelUser_id() {
		return cancelUser_id;
	}

	public void setCancelUser_id(long cancelUser_id) {
		this.cancelUser_id = cancelUser_id;
	}

	public Date getConfirmDate() {
		return confirmDate;
	}

	public void setConfirmDate(Date confirmDate) {
		this.confirmDate = confirmDate;
	}

	public long getConfirmedUser_id() {
		return confirmedUser_id;
	}

	public void setConfirmedUser_id(long confirmedUser_id) {
		this.confirmedUser_id = confirmedUser_id;
	}

	public BusinessUnit getCreationBusinessUnit() {
		return creationBusinessUnit;
	}

	public void setCreationBusinessUnit(BusinessUnit creationBusinessUnit) {
		this.creationBusinessUnit = creationBusinessUnit;
	}

	/**
	 * currency is an object reference, null until set; orderAmount carries no currency of its own.
	 */
	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public DeliveryPoint getDeliveryPointLinkId() {
		return deliveryPointLinkId;
	}

	public void setDeliveryPointLinkId(DeliveryPoint deliveryPointLinkId) {
		this.deliveryPointLinkId = deliveryPointLinkId;
	}

	public boolean isErpExport() {
		return erpExport;
	}

	public void setErpExport(boolean erpExport) {
		this.erpExport = erpExport;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public int getExportBatchnumber() {
		return exportBatchnumber;
	}

	public void setExportBatchnumber(int exportBatchnumber) {
		this.exportBatchnumber = exportBatchnumber;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public long getExportUser_id() {
		return exportUser_id;
	}

	public void setExportUser_id(long exportUser_id) {
		this.exportUser_id = exportUser_id;
	}

	public Date getFinExpDate() {
		return finExpDate;
	}

	public void setFinExpDate(Date finExpDate) {
		this.finExpDate = finExpDate;
	}

	public Date getFirstReceivingDate() {
		return firstReceivingDate;
	}

	public void setFirstReceivingDate(Date firstReceivingDate) {
		this.firstReceivingDate = firstReceivingDate;
	}

	public String getInternalRemark() {
		return internalRemark;
	}

	public void setInternalRemark(String internalRemark) {
		this.internalRemark = internalRemark;
	}

	public Date getLastReceivingDate() {
		return lastReceivingDate;
	}

	public void setLastReceivingDate(Date lastReceivingDate) {
		this.lastReceivingDate = lastReceivingDate;
	}

	public LegalEntity getLegalEntity() {
		return legalEntity;
	}

	public void setLegalEntity(LegalEntity legalEntity) {
		this.legalEntity = legalEntity;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	/**
	 * A double stored as given; no rounding or currency handling happens here.
	 */
	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public OrderPriority getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(OrderPriority orderPriority) {
		this.orderPriority = orderPriority;
	}

	public long getOrderUser_id() {
		return orderUser_id;
	}

	public void setOrderUser_id(long orderUser_id) {
		this.orderUser_id = orderUser_id;
	}

	public int getOrdertype() {
		return ordertype;
	}

	public void setOrdertype(int ordertype) {
		this.ordertype = ordertype;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public PlantCompany getPlantCompany() {
		return plantCompany;
	}

	public void setPlantCompany(PlantCompany plantCompany) {
		this.plantCompany = plantCompany;
	}

	public long getPoSplitAdditionalInfo() {
		return poSplitAdditionalInfo;
	}

	public void setPoSplitAdditionalInfo(long poSplitAdditionalInfo) {
		this.poSplitAdditionalInfo = poSplitAdditionalInfo;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isProcessedToWorkOrder() {
		return processedToWorkOrder;
	}

	public void setProcessedToWorkOrder(boolean processedToWorkOrder) {
		this.processedToWorkOrder = processedToWorkOrder;
	}

	public PurchaseOrderAddressInfo getPurchaseOrderAddressInfo() {
		return purchaseOrderAddressInfo;
	}

	/**
	 * Held by reference, so changes made to the returned address show in this header.
	 */
	public void setPurchaseOrderAddressInfo(PurchaseOrderAddressInfo purchaseOrderAddressInfo) {
		this.purchaseOrderAddressInfo = purchaseOrderAddressInfo;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public int getPurchaseorderType() {
		return purchaseorderType;
	}

	public void setPurchaseorderType(int purchaseorderType) {
		this.purchaseorderType = purchaseorderType;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getRequestedDate() {
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate) {
		this.requestedDate = requestedDate;
	}

	/**
	 * requestedDeliveryDate is a field of its own, separate from requestedDate; setting one leaves
	 * the other unchanged.
	 */
	public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
		this.requestedDeliveryDate = requestedDeliveryDate;
	}

	public Date getSDOExpectedDeliveryDate() {
		return sDOExpectedDeliveryDate;
	}

	public void setSDOExpectedDeliveryDate(Date sDOExpectedDeliveryDate) {
		this.sDOExpectedDeliveryDate = sDOExpectedDeliveryDate;
	}

	public long getSDONumber() {
		return sDONumber;
	}

	/**
	 * A long, zero until set.
	 */
	public void setSDONumber(long sDONumber) {
		this.sDONumber = sDONumber;
	}

	public Status getSDOStatus() {
		return sDOStatus;
	}

	public void setSDOStatus(Status sDOStatus) {
		this.sDOStatus = sDOStatus;
	}

	public int getShipTo() {
		return shipTo;
	}

	public void setShipTo(int shipTo) {
		this.shipTo = shipTo;
	}

	public StockRoom getShipToStockroom() {
		return shipToStockroom;
	}

	public void setShipToStockroom(StockRoom shipToStockroom) {
		this.shipToStockroom = shipToStockroom;
	}

	public ShipmentType getShipmentType() {
		return shipmentType;
	}

	public void setShipmentType(ShipmentType shipmentType) {
		this.shipmentType = shipmentType;
	}

	public Customer getSplitCustomerLink() {
		return splitCustomerLink;
	}

	public void setSplitCustomerLink(Customer splitCustomerLink) {
		this.splitCustomerLink = splitCustomerLink;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public StockRoom getSupplyingStockroom() {
		return supplyingStockroom;
	}

	public void setSupplyingStockroom(StockRoom supplyingStockroom) {
		this.supplyingStockroom = supplyingStockroom;
	}

	public long getAggSupplierProductSizeID() {
		return aggSupplierProductSizeID;
	}

	public long getPurchaseOrderLineDetailID() {
		return purchaseOrderLineDetailID;
	}

	public long getSupplierID() {
		return supplierID;
	}

}
