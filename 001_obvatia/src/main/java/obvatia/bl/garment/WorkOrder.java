/*
 * Holds a work order's header data as a mutable bean: customer and debtor, delivery and routing,
 * picking and printing state, approvals, invoicing links, cached DTO views, and the list of its
 * lines. Almost every member is a plain getter and setter with no checks. Related values, such as
 * an entity and its DTO copy, stay in step only if callers set them together. removeOneLine edits
 * the line list in place, and fromIntOriginToStringOrigin turns an origin code into a label.
 * toDTOObject flattens a work order and its related objects into one sales-notes table row, uses
 * sentinel numbers for missing references, and totals the lines.
 */
package obvatia.bl.garment;

import java.util.Iterator;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOCodeDesc2;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOWearerEmployment;

/**
 * Work Order, a persistent object of the garment area.
 */
public class WorkOrder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Several yes/no-looking states, such as this flag and addedToItemPickingPool, are stored as
	 * ints rather than booleans. Any int is accepted, and each reads 0 until set.
	 */
	private int activateReplacementFlag;
	private String activePickListNumbers;
	/**
	 * Adding to and deleting from the picking pool are each recorded as a timestamp plus a user
	 * ID. The IDs are primitive longs, so an unset user reads as 0, while an unset timestamp reads
	 * as null.
	 */
	private Timestamp addToPickingPoolTimeStamp;
	private long addToPickingPoolUserID;
	private int addedToItemPickingPool;
	/**
	 * The lines of this order, null until setAllWorkOrderLines is called. removeOneLine and
	 * toDTOObject both treat null as having no lines, and both cast every element to
	 * WorkOrderLine, so only WorkOrderLine objects may be put in the list.
	 */
	private ArrayList<WorkOrderLine> allWorkOrderLines;
	private boolean allowPartialInvoicing;
	private boolean allowPhasedDelivery;
	/**
	 * Approval is stored three ways: as a timestamp, as a system user profile and as an employee.
	 * Each is set on its own, and nothing here keeps them in step.
	 */
	private Timestamp approvalTimestamp;
	private SysUserProfile approvalUser;
	private Employee approvalUserEmployee;
	/**
	 * The boolean approvedByCustomer and the int iApprovedByCustomer are separate fields. Setting
	 * one never changes the other, so code that reads one must be given a value through that same
	 * setter.
	 */
	private boolean approvedByCustomer;
	private int availability;
	private Timestamp availabilityTimestamp;
	private String axaptaVKONr;
	private boolean billToCustomerRelated;
	private boolean blocked;
	private boolean blockedForInvoicing;
	private int budgetRequired;
	private BusinessUnit businessUnit;
	private CommunicationMethod communicationMethod;
	/**
	 * The java.sql.Date fields such as this one carry a calendar day. The Timestamp fields also
	 * keep the time of day down to nanoseconds.
	 */
	private Date completionDate;
	private Date confirmationDate;
	private Date confirmedDeliveryDateDummy;
	private ContactPerson contactPerson;
	private Timestamp creationTimestamp;
	private long creationUserID;
	/**
	 * Both this field and mountingOrder point to other WorkOrder objects. toDTOObject reads only
	 * their workOrderNumber, and a cycle between orders is never followed here.
	 */
	private WorkOrder creditWorkOrder;
	private Customer customer;
	private boolean customerOwned;
	/**
	 * The dTO fields hold lightweight copies of related objects next to full references such as
	 * businessUnit, customer and route. Their setters are independent, so changing one side leaves
	 * the other as it was. toDTOObject builds its row from the full references, not from these
	 * copies.
	 */
	private DTOCodeDesc dTOBusinessUnit;
	private DTONumber dTOCustomer;
	private DTONumber dTODepartmentPerDistribPoint;
	private DTOCodeDesc dTODistributionPoint;
	private DTONumber dTODriverEmployee;
	private DTOCodeDesc dTOInvoiceBusinessUnit;
	private DTOCodeDesc dTOPlantDepartment;
	private DTOReasonCode dTOReasonCode;
	private DTORoute dTORoute;
	private DTOCodeDesc dTOServiceTeam;
	private DTOCodeDesc dTOStatus;
	private DTOCodeDesc dTOTruck;
	private DTOWearerEmployment dTOWearerEmployment;
	/**
	 * The debtor is a second Customer reference, kept apart from customer. toDTOObject copies the
	 * name and number of each into separate columns.
	 */
	private Customer debtor;
	private Timestamp delFromPickingPoolTimestamp;
	private long delFromPickingPoolUserID;
	private long deliverFrom;
	private Address deliveryAddress;
	private DeliveryPointLink deliveryPointLink;
	private DeliveryTerm deliveryTerms;
	private Department department;
	private long dialogID;
	private boolean directInvoice;
	/**
	 * An order-level percentage. toDTOObject does not apply it; the row's total uses only each
	 * line's own discount.
	 */
	private double discountPercentage;
	private DistributionPoint distributionPoint;
	private Employee driverEmployee;
	private boolean driverSales;
	private DTOPurchaseOrderPriorityInfo dtoInternalPO;
	private boolean emblemPickListPrinted;
	private Employee employee;
	private Date entryDate;
	private int executedBy;
	private boolean existPurchaseOrder;
	private boolean existSubstitutes;
	private Date expectedCompleteDate;
	private Date expectedMountingDate;
	private Date exportDate;
	private boolean exported;
	private boolean expressOrder;
	private Timestamp externalPrintTimestamp;
	private String externalRemark;
	private boolean fixedStockRoom;
	private String historyPickListNumbers;
	/**
	 * The workstation and the time processing started are set independently; toDTOObject copies
	 * only the workstation ID, and -1 when there is none.
	 */
	private Workstation inProcessAtWorkStation;
	private Timestamp inProcessStarted;
	/**
	 * Three separate business units are held: businessUnit, invoiceBusinessUnit and this one.
	 * toDTOObject copies only the first two, as IDs, with -1 for each one that is missing.
	 */
	private BusinessUnit internalProcessingBU;
	private Date internalShippingDate;
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceHeader invoiceHeader;
	private int invoiceStatus;
	private boolean labelsPrinted;
	private Date lastPrintedDate;
	private long lastPrintedSystemUserID;
	private String lineNumber;
	private Date mountingDate;
	private WorkOrder mountingOrder;
	private boolean mountingOrderSales;
	/**
	 * Boxed Long, so null can mean no moved customer, which is different from 0.
	 */
	private Long movedCustomerNumber;
	private WearerEmploymentLink movedWearerEmploymentLink;
	private Date neededDate;
	private boolean offer;
	private String opportunity;
	private OrderPriority orderPriority;
	private boolean ordered;
	/**
	 * The origin code that fromIntOriginToStringOrigin turns into a label. It reads 0 until set,
	 * and 0 has no label there.
	 */
	private int origin;
	private Date pickDate;
	private boolean pickListPrinted;
	private long pickUserID;
	private PlantDepartment plantDepartment;
	private PurchaseOrderHeader poh;
	/**
	 * The processing stock room and shipToStockroom are separate references. toDTOObject copies
	 * code, name and managing business unit only from the processing one.
	 */
	private StockRoom processingStockRoom;
	private String ranking;
	private ReasonCode reasonCode;
	private boolean recalculateReservations;
	private String referenceImmediateIssue;
	/**
	 * A free-text reference, distinct from workOrderReferenceNumber, which is a related object
	 * with its own number and description. toDTOObject copies both.
	 */
	private String referenceNumber;
	private String remark;
	private boolean replacement;
	private Date requestDate;
	private Timestamp reservationTimestamp;
	private Employee respLaundryEmployee;
	/**
	 * Route, routeControl, routeStop, stop and stopNumber are all held separately, and nothing
	 * here derives one from another.
	 */
	private Route route;
	private RouteControl routeControl;
	private RouteStop routeStop;
	private Date sLADeliveryDate;
	/**
	 * Two sales employee slots that are filled independently. Either one may be null, and
	 * toDTOObject then leaves its name and number columns unset.
	 */
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private int salesNoteReadyForInvoicing;
	private boolean salesPriceDefined;
	private int shipTo;
	private StockRoom shipToStockroom;
	private ShipmentType shipmentType;
	private Date startRentDate;
	private int startRentFrom;
	private Status status;
	private Timestamp stockroomTransferTimeStamp;
	private Stop stop;
	/**
	 * Boxed Integer, so an unassigned stop number is null rather than 0.
	 */
	private Integer stopNumber;
	private int subType;
	private Employee systemUserEmployee;
	private double theoreticalWeight;
	/**
	 * A stored total set from outside. toDTOObject does not read it and computes its own total
	 * from the lines instead.
	 */
	private double totalNetAmount;
	private double transportCosts;
	private Truck truck;
	private WearerEmployment wearerEmployment;
	private Date webOrderApprovalDate;
	private String webOrderApprovalUser;
	private int webSalesNote;
	private Employee webUserEmployee;
	private String webUserName;
	private long workOrderNumber;
	private boolean workOrderPicked;
	private boolean workOrderPrinted;
	private WorkOrderReferenceNumber workOrderReferenceNumber;
	private int workOrderType;
	/**
	 * An int counterpart of approvedByCustomer that is kept separately; see the comment on its
	 * getter for the codes.
	 */
	private int iApprovedByCustomer;

	/**
	 * Leaves every field at its Java default: null references, including the line list, false
	 * flags and zero numbers.
	 */
	public WorkOrder() {
		super();
	}

	/**
	 * Hands the key to PersistentObject; all other fields still start at their defaults.
	 */
	public WorkOrder(long id) {
		super(id);
	}

	public int getActivateReplacementFlag() {
		return activateReplacementFlag;
	}

	public void setActivateReplacementFlag(int activateReplacementFlag) {
		this.activateReplacementFlag = activateReplacementFlag;
	}

	public String getActivePickListNumbers() {
		return activePickListNumbers;
	}

	public void setActivePickListNumbers(String activePickListNumbers) {
		this.activePickListNumbers = activePickListNumbers;
	}

	public Timestamp getAddToPickingPoolTimeStamp() {
		return addToPickingPoolTimeStamp;
	}

	public void setAddToPickingPoolTimeStamp(Timestamp addToPickingPoolTimeStamp) {
		this.addToPickingPoolTimeStamp = addToPickingPoolTimeStamp;
	}

	public long getAddToPickingPoolUserID() {
		return addToPickingPoolUserID;
	}

	public void setAddToPickingPoolUserID(long addToPickingPoolUserID) {
		this.addToPickingPoolUserID = addToPickingPoolUserID;
	}

	public int getAddedToItemPickingPool() {
		return addedToItemPickingPool;
	}

	public void setAddedToItemPickingPool(int addedToItemPickingPool) {
		this.addedToItemPickingPool = addedToItemPickingPool;
	}

	/**
	 * Returns the list object itself, so adding or removing through it changes this work order
	 * directly.
	 */
	public ArrayList<WorkOrderLine> getAllWorkOrderLines() {
		return allWorkOrderLines;
	}

	/**
	 * Accepts a raw ArrayList, so the element type is not checked when the list is assigned. A
	 * non-WorkOrderLine element only fails later, with a ClassCastException, inside removeOneLine
	 * or toDTOObject.
	 */
	public void setAllWorkOrderLines(ArrayList allWorkOrderLines) {
		this.allWorkOrderLines = allWorkOrderLines;
	}

	public boolean isAllowPartialInvoicing() {
		return allowPartialInvoicing;
	}

	public void setAllowPartialInvoicing(boolean allowPartialInvoicing) {
		this.allowPartialInvoicing = allowPartialInvoicing;
	}

	public boolean isAllowPhasedDelivery() {
		return allowPhasedDelivery;
	}

	public void setAllowPhasedDelivery(boolean allowPhasedDelivery) {
		this.allowPhasedDelivery = allowPhasedDelivery;
	}

	public Timestamp getApprovalTimestamp() {
		return approvalTimestamp;
	}

	public void setApprovalTimestamp(Timestamp approvalTimestamp) {
		this.approvalTimestamp = approvalTimestamp;
	}

	public SysUserProfile getApprovalUser() {
		return approvalUser;
	}

	public void setApprovalUser(SysUserProfile approvalUser) {
		this.approvalUser = approvalUser;
	}

	public Employee getApprovalUserEmployee() {
		return approvalUserEmployee;
	}

	public void setApprovalUserEmployee(Employee approvalUserEmployee) {
		this.approvalUserEmployee = approvalUserEmployee;
	}

	public boolean isApprovedByCustomer() {
		return approvedByCustomer;
	}

	public void setApprovedByCustomer(boolean approvedByCustomer) {
		this.approvedByCustomer = approvedByCustomer;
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

	public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
		this.availabilityTimestamp = availabilityTimestamp;
	}

	public String getAxaptaVKONr() {
		return axaptaVKONr;
	}

	public void setAxaptaVKONr(String axaptaVKONr) {
		this.axaptaVKONr = axaptaVKONr;
	}

	public boolean isBillToCustomerRelated() {
		return billToCustomerRelated;
	}

	public void setBillToCustomerRelated(boolean billToCustomerRelated) {
		this.billToCustomerRelated = billToCustomerRelated;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isBlockedForInvoicing() {
		return blockedForInvoicing;
	}

	public void setBlockedForInvoicing(boolean blockedForInvoicing) {
		this.blockedForInvoicing = blockedForInvoicing;
	}

	public void setBudgetRequired(int budgetRequired) {
		this.budgetRequired = budgetRequired;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public CommunicationMethod getCommunicationMethod() {
		return communicationMethod;
	}

	public void setCommunicationMethod(CommunicationMethod communicationMethod) {
		this.communicationMethod = communicationMethod;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public Date getConfirmationDate() {
		return confirmationDate;
	}

	public void setConfirmationDate(Date confirmationDate) {
		this.confirmationDate = confirmationDate;
	}

	public Date getConfirmedDeliveryDateDummy() {
		return confirmedDeliveryDateDummy;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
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

	/**
	 * Null when there is no credit order. toDTOObject then writes 0 as the credit work order
	 * number, unlike the -1 it uses for most other missing references.
	 */
	public WorkOrder getCreditWorkOrder() {
		return creditWorkOrder;
	}

	public void setCreditWorkOrder(WorkOrder creditWorkOrder) {
		this.creditWorkOrder = creditWorkOrder;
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

	public DTOCodeDesc getDTOBusinessUnit() {
		return dTOBusinessUnit;
	}

	public void setDTOBusinessUnit(DTOCodeDesc dTOBusinessUnit) {
		this.dTOBusinessUnit = dTOBusinessUnit;
	}

	public DTONumber getDTOCustomer() {
		return dTOCustomer;
	}

	public void setDTOCustomer(DTONumber dTOCustomer) {
		this.dTOCustomer = dTOCustomer;
	}

	public DTONumber getDTODepartmentPerDistribPoint() {
		return dTODepartmentPerDistribPoint;
	}

	public void setDTODepartmentPerDistribPoint(DTONumber dTODepartmentPerDistribPoint) {
		this.dTODepartmentPerDistribPoint = dTODepartmentPerDistribPoint;
	}

	public DTOCodeDesc getDTODistributionPoint() {
		return dTODistributionPoint;
	}

	public void setDTODistributionPoint(DTOCodeDesc dTODistributionPoint) {
		this.dTODistributionPoint = dTODistributionPoint;
	}

	public DTONumber getDTODriverEmployee() {
		return dTODriverEmployee;
	}

	public void setDTODriverEmployee(DTONumber dTODriverEmployee) {
		this.dTODriverEmployee = dTODriverEmployee;
	}

	public DTOCodeDesc getDTOInvoiceBusinessUnit() {
		return dTOInvoiceBusinessUnit;
	}

	public void setDTOInvoiceBusinessUnit(DTOCodeDesc dTOInvoiceBusinessUnit) {
		this.dTOInvoiceBusinessUnit = dTOInvoiceBusinessUnit;
	}

	public DTOCodeDesc getDTOPlantDepartment() {
		return dTOPlantDepartment;
	}

	public void setDTOPlantDepartment(DTOCodeDesc dTOPlantDepartment) {
		this.dTOPlantDepartment = dTOPlantDepartment;
	}

	public DTOReasonCode getDTOReasonCode() {
		return dTOReasonCode;
	}

	public void setDTOReasonCode(DTOReasonCode dTOReasonCode) {
		this.dTOReasonCode = dTOReasonCode;
	}

	public DTORoute getDTORoute() {
		return dTORoute;
	}

	public void setDTORoute(DTORoute dTORoute) {
		this.dTORoute = dTORoute;
	}

	public DTOCodeDesc getDTOServiceTeam() {
		return dTOServiceTeam;
	}

	public void setDTOServiceTeam(DTOCodeDesc dTOServiceTeam) {
		this.dTOServiceTeam = dTOServiceTeam;
	}

	public DTOCodeDesc getDTOStatus() {
		return dTOStatus;
	}

	public void setDTOStatus(DTOCodeDesc dTOStatus) {
		this.dTOStatus = dTOStatus;
	}

	public DTOCodeDesc getDTOTruck() {
		return dTOTruck;
	}

	public void setDTOTruck(DTOCodeDesc dTOTruck) {
		this.dTOTruck = dTOTruck;
	}

	public DTOWearerEmployment getDTOWearerEmployment() {
		return dTOWearerEmployment;
	}

	public void setDTOWearerEmployment(DTOWearerEmployment dTOWearerEmployment) {
		this.dTOWearerEmployment = dTOWearerEmployment;
	}

	public Customer getDebtor() {
		return debtor;
	}

	public void setDebtor(Customer debtor) {
		this.debtor = debtor;
	}

	public Timestamp getDelFromPickingPoolTimestamp() {
		return delFromPickingPoolTimestamp;
	}

	public void setDelFromPickingPoolTimestamp(Timestamp delFromPickingPoolTimestamp) {
		this.delFromPickingPoolTimestamp = delFromPickingPoolTimestamp;
	}

	public long getDelFromPickingPoolUserID() {
		return delFromPickingPoolUserID;
	}

	public void setDelFromPickingPoolUserID(long delFromPickingPoolUserID) {
		this.delFromPickingPoolUserID = delFromPickingPoolUserID;
	}

	public long getDeliverFrom() {
		return deliverFrom;
	}

	public void setDeliverFrom(long deliverFrom) {
		this.deliverFrom = deliverFrom;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public DeliveryPointLink getDeliveryPointLink() {
		return deliveryPointLink;
	}

	public void setDeliveryPointLink(DeliveryPointLink deliveryPointLink) {
		this.deliveryPointLink = deliveryPointLink;
	}

	public DeliveryTerm getDeliveryTerms() {
		return deliveryTerms;
	}

	public void setDeliveryTerms(DeliveryTerm deliveryTerms) {
		this.deliveryTerms = deliveryTerms;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public long getDialogID() {
		return dialogID;
	}

	public boolean isDirectInvoice() {
		return directInvoice;
	}

	public void setDirectInvoice(boolean directInvoice) {
		this.directInvoice = directInvoice;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Employee getDriverEmployee() {
		return driverEmployee;
	}

	public void setDriverEmployee(Employee driverEmployee) {
		this.driverEmployee = driverEmployee;
	}

	public boolean isDriverSales() {
		return driverSales;
	}

	public void setDriverSales(boolean driverSales) {
		this.driverSales = driverSales;
	}

	public DTOPurchaseOrderPriorityInfo getDtoInternalPO() {
		return dtoInternalPO;
	}

	public void setDtoInternalPO(DTOPurchaseOrderPriorityInfo dtoInternalPO) {
		this.dtoInternalPO = dtoInternalPO;
	}

	public boolean isEmblemPickListPrinted() {
		return emblemPickListPrinted;
	}

	public void setEmblemPickListPrinted(boolean emblemPickListPrinted) {
		this.emblemPickListPrinted = emblemPickListPrinted;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public boolean isExistPurchaseOrder() {
		return existPurchaseOrder;
	}

	public void setExistPurchaseOrder(boolean existPurchaseOrder) {
		this.existPurchaseOrder = existPurchaseOrder;
	}

	public boolean isExistSubstitutes() {
		return existSubstitutes;
	}

	public void setExistSubstitutes(boolean existSubstitutes) {
		this.existSubstitutes = existSubstitutes;
	}

	public Date getExpectedCompleteDate() {
		return expectedCompleteDate;
	}

	public void setExpectedCompleteDate(Date expectedCompleteDate) {
		this.expectedCompleteDate = expectedCompleteDate;
	}

	public Date getExpectedMountingDate() {
		return expectedMountingDate;
	}

	public void setExpectedMountingDate(Date expectedMountingDate) {
		this.expectedMountingDate = expectedMountingDate;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public boolean isExpressOrder() {
		return expressOrder;
	}

	public void setExpressOrder(boolean expressOrder) {
		this.expressOrder = expressOrder;
	}

	public Timestamp getExternalPrintTimestamp() {
		return externalPrintTimestamp;
	}

	public void setExternalPrintTimestamp(Timestamp externalPrintTimestamp) {
		this.externalPrintTimestamp = externalPrintTimestamp;
	}

	public String getExternalRemark() {
		return externalRemark;
	}

	public void setExternalRemark(String externalRemark) {
		this.externalRemark = externalRemark;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public String getHistoryPickListNumbers() {
		return historyPickListNumbers;
	}

	public void setHistoryPickListNumbers(String historyPickListNumbers) {
		this.historyPickListNumbers = historyPickListNumbers;
	}

	public Workstation getInProcessAtWorkStation() {
		return inProcessAtWorkStation;
	}

	public void setInProcessAtWorkStation(Workstation inProcessAtWorkStation) {
		this.inProcessAtWorkStation = inProcessAtWorkStation;
	}

	public Timestamp getInProcessStarted() {
		return inProcessStarted;
	}

	public void setInProcessStarted(Timestamp inProcessStarted) {
		this.inProcessStarted = inProcessStarted;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public Date getInternalShippingDate() {
		return internalShippingDate;
	}

	public void setInternalShippingDate(Date internalShippingDate) {
		this.internalShippingDate = internalShippingDate;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public void setInvoiceStatus(int invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public boolean isLabelsPrinted() {
		return labelsPrinted;
	}

	public void setLabelsPrinted(boolean labelsPrinted) {
		this.labelsPrinted = labelsPrinted;
	}

	public Date getLastPrintedDate() {
		return lastPrintedDate;
	}

	public void setLastPrintedDate(Date lastPrintedDate) {
		this.lastPrintedDate = lastPrintedDate;
	}

	public long getLastPrintedSystemUserID() {
		return lastPrintedSystemUserID;
	}

	public void setLastPrintedSystemUserID(long lastPrintedSystemUserID) {
		this.lastPrintedSystemUserID = lastPrintedSystemUserID;
	}

	public String getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public Date getMountingDate() {
		return mountingDate;
	}

	public void setMountingDate(Date mountingDate) {
		this.mountingDate = mountingDate;
	}

	/**
	 * Null when there is no linked mounting order. toDTOObject then writes -1 as the mounting
	 * order number.
	 */
	public WorkOrder getMountingOrder() {
		return mountingOrder;
	}

	public void setMountingOrder(WorkOrder mountingOrder) {
		this.mountingOrder = mountingOrder;
	}

	public boolean isMountingOrderSales() {
		return mountingOrderSales;
	}

	public void setMountingOrderSales(boolean mountingOrderSales) {
		this.mountingOrderSales = mountingOrderSales;
	}

	public Long getMovedCustomerNumber() {
		return movedCustomerNumber;
	}

	public void setMovedCustomerNumber(Long movedCustomerNumber) {
		this.movedCustomerNumber = movedCustomerNumber;
	}

	public WearerEmploymentLink getMovedWearerEmploymentLink() {
		return movedWearerEmploymentLink;
	}

	public void setMovedWearerEmploymentLink(WearerEmploymentLink movedWearerEmploymentLink) {
		this.movedWearerEmploymentLink = movedWearerEmploymentLink;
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

	/**
	 * toDTOObject copies every part of the priority into the row, including its sequence number
	 * and colour.
	 */
	public OrderPriority getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(OrderPriority orderPriority) {
		this.orderPriority = orderPriority;
	}

	public boolean isOrdered() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Date getPickDate() {
		return pickDate;
	}

	public void setPickDate(Date pickDate) {
		this.pickDate = pickDate;
	}

	public boolean isPickListPrinted() {
		return pickListPrinted;
	}

	public void setPickListPrinted(boolean pickListPrinted) {
		this.pickListPrinted = pickListPrinted;
	}

	public long getPickUserID() {
		return pickUserID;
	}

	public void setPickUserID(long pickUserID) {
		this.pickUserID = pickUserID;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public PurchaseOrderHeader getPoh() {
		return poh;
	}

	public void setPoh(PurchaseOrderHeader poh) {
		this.poh = poh;
	}

	public StockRoom getProcessingStockRoom() {
		return processingStockRoom;
	}

	public void setProcessingStockRoom(StockRoom processingStockRoom) {
		this.processingStockRoom = processingStockRoom;
	}

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public boolean isRecalculateReservations() {
		return recalculateReservations;
	}

	public void setRecalculateReservations(boolean recalculateReservations) {
		this.recalculateReservations = recalculateReservations;
	}

	public String getReferenceImmediateIssue() {
		return referenceImmediateIssue;
	}

	public void setReferenceImmediateIssue(String referenceImmediateIssue) {
		this.referenceImmediateIssue = referenceImmediateIssue;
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

	public boolean isReplacement() {
		return replacement;
	}

	public void setReplacement(boolean replacement) {
		this.replacement = replacement;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public Timestamp getReservationTimestamp() {
		return reservationTimestamp;
	}

	public void setReservationTimestamp(Timestamp reservationTimestamp) {
		this.reservationTimestamp = reservationTimestamp;
	}

	public Employee getRespLaundryEmployee() {
		return respLaundryEmployee;
	}

	public void setRespLaundryEmployee(Employee respLaundryEmployee) {
		this.respLaundryEmployee = respLaundryEmployee;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public Date getSLADeliveryDate() {
		return sLADeliveryDate;
	}

	public void setSLADeliveryDate(Date sLADeliveryDate) {
		this.sLADeliveryDate = sLADeliveryDate;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public int getSalesNoteReadyForInvoicing() {
		return salesNoteReadyForInvoicing;
	}

	public void setSalesNoteReadyForInvoicing(int salesNoteReadyForInvoicing) {
		this.salesNoteReadyForInvoicing = salesNoteReadyForInvoicing;
	}

	public boolean isSalesPriceDefined() {
		return salesPriceDefined;
	}

	public void setSalesPriceDefined(boolean salesPriceDefined) {
		this.salesPriceDefined = salesPriceDefined;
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

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public int getStartRentFrom() {
		return startRentFrom;
	}

	public void setStartRentFrom(int startRentFrom) {
		this.startRentFrom = startRentFrom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getStockroomTransferTimeStamp() {
		return stockroomTransferTimeStamp;
	}

	public void setStockroomTransferTimeStamp(Timestamp stockroomTransferTimeStamp) {
		this.stockroomTransferTimeStamp = stockroomTransferTimeStamp;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(Integer stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public Employee getSystemUserEmployee() {
		return systemUserEmployee;
	}

	public void setSystemUserEmployee(Employee systemUserEmployee) {
		this.systemUserEmployee = systemUserEmployee;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public void setTotalNetAmount(double totalNetAmount) {
		this.totalNetAmount = totalNetAmount;
	}

	public double getTransportCosts() {
		return transportCosts;
	}

	public void setTransportCosts(double transportCosts) {
		this.transportCosts = transportCosts;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public Date getWebOrderApprovalDate() {
		return webOrderApprovalDate;
	}

	public void setWebOrderApprovalDate(Date webOrderApprovalDate) {
		this.webOrderApprovalDate = webOrderApprovalDate;
	}

	public String getWebOrderApprovalUser() {
		return webOrderApprovalUser;
	}

	public void setWebOrderApprovalUser(String webOrderApprovalUser) {
		this.webOrderApprovalUser = webOrderApprovalUser;
	}

	public int getWebSalesNote() {
		return webSalesNote;
	}

	public void setWebSalesNote(int webSalesNote) {
		this.webSalesNote = webSalesNote;
	}

	public Employee getWebUserEmployee() {
		return webUserEmployee;
	}

	public void setWebUserEmployee(Employee webUserEmployee) {
		this.webUserEmployee = webUserEmployee;
	}

	public String getWebUserName() {
		return webUserName;
	}

	public void setWebUserName(String webUserName) {
		this.webUserName = webUserName;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public boolean isWorkOrderPicked() {
		return workOrderPicked;
	}

	public void setWorkOrderPicked(boolean workOrderPicked) {
		this.workOrderPicked = workOrderPicked;
	}

	public boolean isWorkOrderPrinted() {
		return workOrderPrinted;
	}

	public void setWorkOrderPrinted(boolean workOrderPrinted) {
		this.workOrderPrinted = workOrderPrinted;
	}

	public WorkOrderReferenceNumber getWorkOrderReferenceNumber() {
		return workOrderReferenceNumber;
	}

	public void setWorkOrderReferenceNumber(WorkOrderReferenceNumber workOrderReferenceNumber) {
		this.workOrderReferenceNumber = workOrderReferenceNumber;
	}

	public int getWorkOrderType() {
		return workOrderType;
	}

	public void setWorkOrderType(int workOrderType) {
		this.workOrderType = workOrderType;
	}

	/**
	 * Approval by the customer as a number: 0 not approved, 1 approval pending, 2 approved.
	 */
	public int getiApprovedByCustomer() {
		return iApprovedByCustomer;
	}

	public void setiApprovedByCustomer(int iApprovedByCustomer) {
		this.iApprovedByCustomer = iApprovedByCustomer;
	}

	/**
	 * Removes the line with the given ID from the lines held by this work order.
	 */
	public void removeOneLine(long workOrderLineID) {
		// A list that was never set is treated as empty: the call returns without any effect.
		if (allWorkOrderLines == null)
			return;
		// Uses an explicit Iterator so that it.remove() can delete while traversing. Removing
		// through the list inside a for-each loop would throw ConcurrentModificationException.
		for (Iterator it = allWorkOrderLines.iterator(); it.hasNext();) {
			// Matches on the line's ID. Only the first match is removed, so later lines with the
			// same ID stay in place, and an ID that matches nothing leaves the list unchanged.
			if (((WorkOrderLine) it.next()).getID() == workOrderLineID) {
				it.remove();
				// Stops right after the first removal, so at most one line goes per call.
				return;
			}
		}
	}

	/**
	 * The name of a work order origin, as used in messages.
	 */
	public static String fromIntOriginToStringOrigin(int origin) {
		// Maps the fixed codes 1 to 12 to fixed English labels. For example, 3 gives "Web module"
		// and 12 gives "Stock replenishment".
		switch (origin) {
		case 1: return "Wearer inventory";
		case 2: return "Manual add";
		case 3: return "Web module";
		case 4: return "Route assistant";
		case 5: return "Conversion";
		case 6: return "Sales note";
		case 7: return "Credit note";
		case 8: return "Internal PO";
		case 9: return "Direct stock delivery";
		case 10: return "Mounting order";
		case 11: return "Dismounting order";
		case 12: return "Stock replenishment";
		// Any other value, including the default 0, a negative number or 13, comes back as its
		// decimal text; for example 13 gives "13". An unknown code therefore never causes an
		// exception.
		default: return String.valueOf(origin);
		}
	}
	/**
	 * The row of the sales notes table (DTOWorkOrderSalesNotesTable) made from a work order, as
	 * the screens put a stored work order back into that table.
	 */
	public static DTOWorkOrderSalesNotesTable toDTOObject(WorkOrder wo) {
		// A null work order throws NullPointerException here. The row takes the same ID as the
		// work order.
		DTOWorkOrderSalesNotesTable dto = new DTOWorkOrderSalesNotesTable(wo.getID());
		// The system user ID and timestamp are inherited from PersistentObject and are copied
		// exactly as they stand.
		dto.setSystemUserID(wo.getSystemUserID());
		dto.setTimestamp(wo.getTimestamp());
		dto.setWorkOrderNumber(wo.getWorkOrderNumber());
		// A missing status gives a null status code in the row rather than an exception.
		dto.setStatusCode(wo.getStatus() != null ? wo.getStatus().getCode() : null);
		dto.setNeededDate(wo.getNeededDate());
		dto.setExpectedCompleteDate(wo.getExpectedCompleteDate());
		dto.setRequestDate(wo.getRequestDate());
		dto.setEntryDate(wo.getEntryDate());
		dto.setCompletionDate(wo.getCompletionDate());
		dto.setReferenceNumber(wo.getReferenceNumber());
		dto.setRemark(wo.getRemark());
		dto.setOrigin(wo.getOrigin());
		dto.setDeliverFrom(wo.getDeliverFrom());
		dto.setDirectInvoice(wo.isDirectInvoice());
		dto.setDriverSales(wo.isDriverSales());
		dto.setBlocked(wo.isBlocked());
		dto.setOffer(wo.isOffer());
		dto.setOpportunity(wo.getOpportunity());
		dto.setAvailability(wo.getAvailability());
		dto.setAvailabilityTimestamp(wo.getAvailabilityTimestamp());
		dto.setPickListPrinted(wo.isPickListPrinted());
		dto.setWorkOrderPicked(wo.isWorkOrderPicked());
		dto.setActivePickListNumbers(wo.getActivePickListNumbers());
		dto.setHistoryPickListNumbers(wo.getHistoryPickListNumbers());
		dto.setCreationTimestamp(wo.getCreationTimestamp());
		dto.setCreationUserID(wo.getCreationUserID());
		dto.setMountingOrderSales(wo.isMountingOrderSales());
		// Missing references become sentinels. The mounting order number, invoice number,
		// workstation ID and both business unit IDs use -1, but the credit work order number on
		// the next line uses 0, so readers must test each column against its own value.
		dto.setMountingOrderNumber(wo.getMountingOrder() != null ? wo.getMountingOrder().getWorkOrderNumber() : -1);
		dto.setCreditWorkOrderNumber(wo.getCreditWorkOrder() != null ? wo.getCreditWorkOrder().getWorkOrderNumber() : 0);
		dto.setInvoiceHeaderNumber(wo.getInvoiceHeader() != null ? wo.getInvoiceHeader().getInvoiceNumber() : -1);
		dto.setInProcessAtWorkStationID(wo.getInProcessAtWorkStation() != null ? wo.getInProcessAtWorkStation().getID() : -1);
		dto.setBusinessUnitID(wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : -1);
		dto.setInvoiceBusinessUnitID(wo.getInvoiceBusinessUnit() != null ? wo.getInvoiceBusinessUnit().getID() : -1);
		// With no customer, the customer ID, name, number and currency columns are left at
		// whatever the row's constructor set.
		if (wo.getCustomer() != null) {
			dto.setCustomerID(wo.getCustomer().getID());
			dto.setCustomerName(wo.getCustomer().getName());
			dto.setCustomerNumber(wo.getCustomer().getNumber());
			// The currency code and decimals are copied only when the customer has a currency.
			// Otherwise both stay at the row's defaults, even though the customer is present.
			if (wo.getCustomer().getCurrency() != null) {
				dto.setCustomerCurrencyCode(wo.getCustomer().getCurrency().getCode());
				dto.setCustomerCurrencyDecimals(wo.getCustomer().getCurrency().getDecimals());
			}
		}
		// The debtor's name and number are copied only when a debtor is set, independently of the
		// customer block above.
		if (wo.getDebtor() != null) {
			dto.setDebtorName(wo.getDebtor().getName());
			dto.setDebtorNumber(wo.getDebtor().getNumber());
		}
		if (wo.getContactPerson() != null) {
			dto.setContactPersonName(wo.getContactPerson().getName());
			dto.setContactPersonNumber(wo.getContactPerson().getContactPersonNumber());
		}
		// The route block copies ID and number, then adds the driving day only if the route has
		// one.
		if (wo.getRoute() != null) {
			dto.setRouteID(wo.getRoute().getID());
			dto.setRouteNumber(wo.getRoute().getRouteNumber());
			if (wo.getRoute().getDrivingDay() != null) {
				// The driving day is packed into a DTOCodeDesc with a null code, so only its ID
				// and description reach the row.
				dto.setDTODrivingDay(new DTOCodeDesc(wo.getRoute().getDrivingDay().getID(), null,
						wo.getRoute().getDrivingDay().getDescription()));
			}
		}
		// Code, name and managing business unit are copied only from the processing stock room;
		// shipToStockroom is not used.
		if (wo.getProcessingStockRoom() != null) {
			dto.setProcessingStockRoomCode(wo.getProcessingStockRoom().getCode());
			dto.setProcessingStockRoomName(wo.getProcessingStockRoom().getName());
			// -1 stands for a processing stock room with no managing business unit.
			dto.setProcessingStockRoomManagedByBUID(wo.getProcessingStockRoom().getManagedByBU() != null
					? wo.getProcessingStockRoom().getManagedByBU().getID() : -1);
		}
		if (wo.getSalesEmployee1() != null) {
			dto.setSalesEmployee1Name(wo.getSalesEmployee1().getName());
			dto.setSalesEmployee1Number(wo.getSalesEmployee1().getEmployeeNumber());
		}
		if (wo.getSalesEmployee2() != null) {
			dto.setSalesEmployee2Name(wo.getSalesEmployee2().getName());
			dto.setSalesEmployee2Number(wo.getSalesEmployee2().getEmployeeNumber());
		}
		// The reason code is rebuilt from the reasonCode entity as a DTOCodeDesc. The cached
		// dTOReasonCode field, which has a different DTO type, is not used.
		if (wo.getReasonCode() != null) {
			dto.setDTOReasonCode(new DTOCodeDesc(wo.getReasonCode().getID(), wo.getReasonCode().getCode(), wo.getReasonCode().getDescription()));
		}
		// Delivery terms, shipment type and communication method follow the same pattern. Each
		// becomes an ID, code and description triple only when present, and is otherwise left
		// unset in the row.
		if (wo.getDeliveryTerms() != null) {
			dto.setDTODeliveryTerms(new DTOCodeDesc(wo.getDeliveryTerms().getID(), wo.getDeliveryTerms().getCode(), wo.getDeliveryTerms().getDescription()));
		}
		if (wo.getShipmentType() != null) {
			dto.setDTOShipmentType(new DTOCodeDesc(wo.getShipmentType().getID(), wo.getShipmentType().getCode(), wo.getShipmentType().getDescription()));
		}
		if (wo.getCommunicationMethod() != null) {
			dto.setDTOCommunicationMethod(new DTOCodeDesc(wo.getCommunicationMethod().getID(), wo.getCommunicationMethod().getCode(),
					wo.getCommunicationMethod().getDescription()));
		}
		// The distribution point's number is turned into its code as text; for example, number 42
		// gives code "42".
		if (wo.getDistributionPoint() != null) {
			DTOCodeDesc2 dp = new DTOCodeDesc2(wo.getDistributionPoint().getID());
			dp.setCode(String.valueOf(wo.getDistributionPoint().getDistributionPointNumber()));
			dp.setDescription(wo.getDistributionPoint().getDescription());
			dto.setDTODistributionPoint(dp);
			// The department in the row comes from the distribution point, not from this work
			// order's own department field. A work order with a department but no distribution
			// point gets no department in the row.
			if (wo.getDistributionPoint().getDepartment() != null) {
				DTOCodeDesc2 dep = new DTOCodeDesc2(wo.getDistributionPoint().getDepartment().getID());
				dep.setNumber(wo.getDistributionPoint().getDepartment().getNumber());
				dep.setDescription(wo.getDistributionPoint().getDepartment().getDescription());
				dto.setDTODepartment(dep);
			}
		}
		if (wo.getOrderPriority() != null) {
			// The priority's sequence number goes into the number slot, and its colour goes into
			// the general myString slot of DTOCodeDesc2.
			DTOCodeDesc2 op = new DTOCodeDesc2(wo.getOrderPriority().getID());
			op.setCode(wo.getOrderPriority().getCode());
			op.setDescription(wo.getOrderPriority().getDescription());
			op.setNumber(wo.getOrderPriority().getSequenceNumber());
			op.setActive(wo.getOrderPriority().isActive());
			op.setMyString(wo.getOrderPriority().getPriorityColor());
			dto.setDTOOrderPriority(op);
		}
		if (wo.getWorkOrderReferenceNumber() != null) {
			// The reference number object contributes its number and description; its ID becomes
			// the DTO's ID.
			DTOCodeDesc2 ref = new DTOCodeDesc2(wo.getWorkOrderReferenceNumber().getID());
			ref.setNumber(wo.getWorkOrderReferenceNumber().getReferenceNumber());
			ref.setDescription(wo.getWorkOrderReferenceNumber().getDescription());
			dto.setDTOWorkOrderReferenceNumber(ref);
		}
		// The total starts at 0, so a work order with a null or empty line list gets a total of 0.
		double total = 0;
		if (wo.getAllWorkOrderLines() != null) {
			for (Iterator it = wo.getAllWorkOrderLines().iterator(); it.hasNext();) {
				WorkOrderLine wol = (WorkOrderLine) it.next();
				// Each line adds price times quantity, reduced by its discount percentage. For
				// example, price 12.50, quantity 4 and discount 10 give 12.50 * 4 = 50.00, then
				// 50.00 * 90 / 100 = 45.00. Nothing clamps the discount: 100 adds 0, and anything
				// above 100 adds a negative amount.
				total += wol.getSalesPrice() * wol.getQuantityOrdered() * (100 - wol.getDiscount()) / 100;
			}
		}
		// The row's total is always this sum over the lines held in memory, so it covers only the
		// lines loaded into allWorkOrderLines.
		dto.setTotalNetAmount(total);
		return dto;
	}
}
