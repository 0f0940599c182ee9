/*
 * Declares the persistence contract for work orders. It binds the generic delegate to WorkOrder
 * and adds queries and updates for status changes, lines, pick lists, routes and stops, stock
 * reservations, export, and sales order amounts. Nearly every method takes a Transaction from the
 * caller, so the caller decides which calls share one Transaction object; createOrStore takes a
 * raw Connection and statement instead. Most methods report failure through the checked
 * ServerArchipelException, some add SQLException, and two declare no checked exception. Many
 * results are raw ArrayList, so callers must cast each element to whatever the implementation puts
 * in.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends IPersistenceDelegate with WorkOrder as its type argument, so the inherited generic
 * operations work on WorkOrder and an implementation must supply both those and the
 * work-order-specific methods below.
 */
public interface IPDWorkOrder extends IPersistenceDelegate<WorkOrder> {

	/**
	 * Takes a raw Connection and PreparedStatement beside the system user id, so the statement
	 * must belong to that connection. createOperation tells an insert from an update; the long
	 * returned is whatever key the implementation hands back.
	 */
	public long createOrStore(java.sql.Connection con,
			java.sql.PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws java.lang.Exception;

	/**
	 * Plain overload; the variant with onlyCount takes the same sc and language plus
	 * that flag.
	 */
	public java.util.ArrayList getCollection(
			obvatia.dal.Transaction transaction,
			obvatia.util.SelectionCriteria sc, Language language)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * The only result is an ArrayList even when onlyCount is set, so any count produced must
	 * arrive inside that list rather than as a numeric return value.
	 */
	public java.util.ArrayList getCollection(
			obvatia.dal.Transaction transaction,
			obvatia.util.SelectionCriteria sc, Language language,  boolean onlyCount)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * possibleStatuses and possibleOrigins are passed through untyped as ArrayList. typeOfGarments
	 * 1 keeps work orders without a wearer employment, 2 those with one.
	 */
	public java.util.ArrayList getCollectionForSearchField(
			obvatia.callback.CallbackObject pl,
			obvatia.dal.Transaction transaction,
			obvatia.util.SelectionCriteria sc, java.util.ArrayList possibleStatuses,
			java.util.ArrayList possibleOrigins, int typeOfGarments)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Returns a long, while the overload taking a WorkOrder further down returns void, so only
	 * this id-based form gives the caller a value back.
	 */
	public long updateWorkOrderStatus(obvatia.dal.Transaction transaction,
			long workOrderID) throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Returns void and receives the WorkOrder itself, so loaded details can reach the caller only
	 * through changes made to that object; the other overloads add a purchase order line id, and
	 * the widest adds a linked flag, purchase order id and receive option.
	 */
	public void loadDetailsForIssue(obvatia.dal.Transaction transaction,
			WorkOrder po) throws obvatia.exceptions.ServerArchipelException;

	public void loadDetailsForIssue(Transaction transaction, WorkOrder po,
			long purchaseOrderLineID) throws ServerArchipelException;

	/**
	 * Takes no language or count flag, unlike getCollection; the selection criteria alone decide
	 * which mounting orders come back.
	 */
	public java.util.ArrayList getMountingOrdersForStatusControl(
			obvatia.dal.Transaction transaction,
			obvatia.util.SelectionCriteria sc)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * onlyApproved is the only extra filter beyond the criteria; the result is a raw list the
	 * caller must cast.
	 */
	public java.util.ArrayList getCollectionForStatusControl(
			obvatia.dal.Transaction transaction,
			obvatia.util.SelectionCriteria sc, boolean onlyApproved)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * IDs is a single String of work order ids separated by commas, not a list; the caller must
	 * build it in that format.
	 */
	public java.util.ArrayList getLinesBeforeCancelWorkOrder(
			obvatia.dal.Transaction transaction, String IDs)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * The status is passed as a plain long id, not as the Status object that getWorkOrderStatus
	 * returns, so callers holding a Status must extract its id first.
	 */
	public boolean shouldResetExportedFlagOnChangeOfStatus(
			obvatia.dal.Transaction transaction, long idWorkOrder,
			long idStatus) throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Two-argument cancel by work order id; the overload below adds a flag for mounting or
	 * dismounting orders.
	 */
	public void updateWorkOrderStatusToCancel(obvatia.dal.Transaction transaction, long idWorkOrder)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Overload of the cancel update that adds isMountingOrDismountingOrder; the two-argument form
	 * passes false.
	 */
	public void updateWorkOrderStatusToCancel(obvatia.dal.Transaction transaction, 
			long idWorkOrder, boolean isMountingOrDismountingOrder) throws ServerArchipelException;
	
	/**
	 * The Date here is the imported java.sql.Date, so callers holding a java.util.Date must
	 * convert before calling; multipleSalesNotes travels with the mounting order id and executed
	 * date.
	 */
	public void changeMountingOrderStatusToCompleted(
			obvatia.dal.Transaction transaction, long moID, Date executedDate, boolean multipleSalesNotes)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Uses the fully qualified java.sql.Date, the same class as the imported Date in the completed
	 * variant, so both status changes accept the same date type.
	 */
	public void changeMountingOrderStatusToNotApproved(
			obvatia.dal.Transaction transaction, long moID,
			java.sql.Date deliveryDate)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * allOk is passed in with the mounting order id and a WorkOrder is returned, so the caller
	 * gets a separate object rather than filling one it already holds.
	 */
	public WorkOrder loadInfoForConfirmMountingOrder(
			obvatia.dal.Transaction transaction, long idMO, boolean allOk)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getLinesForSalesNoteConfirmMountingOrder(
			obvatia.dal.Transaction transaction, long workOrderID)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getLinesForUpdatingOnSiteInventory(
			obvatia.dal.Transaction transaction, long workOrderID)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getAmountsCollection(
			obvatia.dal.Transaction transaction, long wearerEmplID)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Returns the count as a long for one wearer id.
	 */
	public long countWorkOrdersOnWearer(obvatia.dal.Transaction transaction,
			long idWearer) throws obvatia.exceptions.ServerArchipelException;

	public void updateWorkOrderStatusToCompleted(
			obvatia.dal.Transaction transaction, long idWorkOrder)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Returns a Status object; getStatusID further down returns only a long id for a work order,
	 * so pick the form that matches what the caller needs.
	 */
	public Status getWorkOrderStatus(obvatia.dal.Transaction transaction,
			long idWorkOrder) throws obvatia.exceptions.ServerArchipelException;

	/**
	 * All four keys are longs in the order wearer, garment, size, stockroom, so the compiler
	 * cannot catch arguments passed in the wrong order.
	 */
	public boolean existsOutstandingWorkOrders(
			obvatia.dal.Transaction transaction, long idWear,
			long idGarment, long idSize, long idStockRoom) throws obvatia.exceptions.ServerArchipelException;

	public void updateForPurchaseOrderApproval(
			obvatia.dal.Transaction transaction, long idPurchaseOrder)
			throws obvatia.exceptions.ServerArchipelException;

	public void updateStockReservationsPerGradeForCancel(
			obvatia.dal.Transaction transaction, long idWorkOrder)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Two overloads share the reservation id; the second adds useCriticalBusiness, and
	 * getFirstNeededDateForSlowMovers further down is a separate variant with the same key.
	 */
	public java.sql.Date getFirstNeededDate(
			obvatia.dal.Transaction transaction, long stockReservationPerGradeID)
			throws obvatia.exceptions.ServerArchipelException;

	public java.sql.Date getFirstNeededDate(
			obvatia.dal.Transaction transaction, long stockReservationPerGradeID,
			boolean useCriticalBusiness) throws ServerArchipelException;

	/**
	 * Keyed by a single work order id; the raw list's element type is set by the implementation.
	 */
	public java.util.ArrayList getCancelAmounts(
			obvatia.dal.Transaction transaction, long workOrderID)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getInfoCollection(
			obvatia.dal.Transaction transaction,
			obvatia.util.SelectionCriteria sc)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getOutstandingWorkOrders(
			obvatia.dal.Transaction transaction, long customerID,
			long buID) throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getOutstandingWOPerWearerEmployment(
			obvatia.dal.Transaction transaction, long idWearEmp)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Takes no key at all besides the Transaction, so whatever it updates is chosen entirely
	 * inside the implementation.
	 */
	public void updateAvailability(obvatia.dal.Transaction transaction)
			throws obvatia.exceptions.ServerArchipelException;

	public boolean hasSubstitutes(obvatia.dal.Transaction transaction,
			long idWorkOrder) throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Fifteen positional parameters mix ids, an int screen id, booleans and an int workflow value;
	 * several neighbouring longs and booleans have the same type, so a swapped argument compiles
	 * silently.
	 */
	public WorkOrder getWorkOrderForReplacement(Transaction transaction,
			long idWearerInv, boolean withAmounts, boolean withLines,
			int screenId, long idCustomer, long idCustLang, long idWear,
			long idKit, long idSalesRep, boolean invoiceAlreadyIssued,
			boolean setReplacement, long idBillCustomer, long idBillCustLang,
			int initialWorkflow) throws ServerArchipelException;

	/**
	 * Both checks take a work order line id, not a work order id.
	 */
	public boolean hasQtyFilled(Transaction transaction, long idWol)
			throws ServerArchipelException;

	public boolean hasQtyReturned(Transaction transaction, long idWol)
			throws ServerArchipelException;

	/**
	 * workOrders is untyped, and its elements must match what the implementation casts them to.
	 */
	public void setLinesToInvoiced(Transaction transaction,
			ArrayList workOrders, InvoiceHeader invoiceHeader)
			throws ServerArchipelException;

	/**
	 * status is an int here while most status references in this interface are long ids, so the
	 * value passed must match what this method expects rather than a status id.
	 */
	public void disconnectCancelReplacementWorkOrder(Transaction transaction,
			long idWorkOrder, long idCancelCause, int status)
			throws ServerArchipelException;

	/**
	 * Returns an ArrayList rather than a boolean, so callers test it for emptiness or read its
	 * elements; the employee, product, size and finishing method keys are all longs.
	 */
	public ArrayList existsNotCompletedWorkOrders(Transaction transaction,
			long idEmployee, long productID, long idSize, long finishingMethodID)
			throws ServerArchipelException;

	public long getStatusID(obvatia.dal.Transaction transaction, long idWO)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * The work order number is a String scoped by customer id, and the match comes back as a long.
	 */
	public long findWOByNumberForAxapta(
			obvatia.dal.Transaction transaction, long idCustomer,
			java.lang.String woNumber)
			throws obvatia.exceptions.ServerArchipelException;

	public long findWOByNumberAndBusinessUnit(
			obvatia.dal.Transaction tr, long idCustomer, long idBusinessUnit)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getWorkOrderInfoToExportToAxapta(
			obvatia.dal.Transaction tr,long idWO)
			throws obvatia.exceptions.ServerArchipelException;

	public void updateWorkOrderAfterExportToAxapta(
			obvatia.dal.Transaction transaction, WorkOrder wo)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Returns an int, the only feedback the caller gets from this update; both dates are
	 * java.sql.Date.
	 */
	public int updateWorkOrderFromAxapta(
			obvatia.dal.Transaction transaction, long idCustomer,
			java.lang.String woNumber, java.sql.Date expectedDate,
			java.sql.Date transferredDate)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Four long filters in the order customer, sales representative, business unit, department.
	 */
	public java.util.ArrayList getOutstandingWO(
			obvatia.dal.Transaction transaction, long idCustomer,
			long idSalesRepresentative, long idBusinessUnit, long idDepartment)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Returns a PlantDepartment object chosen from a customer and sales representative id.
	 */
	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(
			obvatia.dal.Transaction tr, long idCust, long idSalesRep)
			throws obvatia.exceptions.ServerArchipelException;

	public WorkOrder getMinimumInfoForReplacement(
			obvatia.dal.Transaction tr,long woID)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Keyed by wearer employment with product, size and finishing method;
	 * existsOpenWorkOrdersForEmployment further down uses only the employment id.
	 */
	public boolean existsOpenWorkOrders(
			obvatia.dal.Transaction transaction, long wearerEmploymentID, long productID,
			long idSize, long finMethID)
			throws obvatia.exceptions.ServerArchipelException;

	public java.util.ArrayList getAllWorkOrdersForMoveUniqueItems(
			obvatia.dal.Transaction transaction, long destEmploymentID, long productID, 
			long sizeID, long destFinMethodID) throws obvatia.exceptions.ServerArchipelException;

	/**
	 * idRoute and toRouteID are both longs, so their order must be kept; the customer and delivery
	 * date narrow the move.
	 */
	public void updateRouteForMovedRouteStop(
			obvatia.dal.Transaction transaction, long idRoute, long toRouteID, long customerID, java.sql.Date deliveryDate)
			throws obvatia.exceptions.ServerArchipelException;

	/**
	 * Declares no checked exception, so any failure it reports must be unchecked; the keys arrive
	 * as a long array.
	 */
	public java.util.ArrayList getCollectionForLeanliftExport(
			obvatia.dal.Transaction transaction,
			long[] customerBusinessUnit);

	public boolean existsInProgressWorkOrdersForWearer(Transaction trans,
			long idWearerEmp) throws ServerArchipelException;

	/**
	 * The exists check above and the two list queries here all use the same wearer employment id.
	 */
	public ArrayList getInProgressWorkOrdersForWearer(Transaction trans,
			long idWearerEmp) throws ServerArchipelException;

	public ArrayList getNewWorkOrdersForWearer(Transaction trans,
			long idWearerEmp) throws ServerArchipelException;

	public ArrayList getWorkOrdersForLindstromPoC(Transaction tr,
			long idBusinessUnit, long idWearer) throws ServerArchipelException;

	/**
	 * Three overloads: release, an optional updateForAC flag, and a form that takes only an id
	 * and the release flag.
	 */
	public void updateIssueAtWorkstation(Transaction tr, WorkOrder wo,
			boolean release) throws ServerArchipelException;

	/**
	 * Adds updateForAC to the three-argument form; a third overload further down takes only the
	 * work order id and release flag.
	 */
	public void updateIssueAtWorkstation(Transaction tr, WorkOrder wo,
			boolean release, boolean updateForAC)
			throws ServerArchipelException;

	/**
	 * Returns an int and takes the pick list origin as an int alongside the pick list id.
	 */
	public int confirmWorkOrderForPickListLine(Transaction transaction, long pickListID, int pickListOrigin) throws ServerArchipelException;

	public boolean isWorkOrderOnPicklist(Transaction tr, long workorder_id)
			throws ServerArchipelException;

	/**
	 * strWhich is a String, so an unknown value is not rejected at compile time.
	 */
	public boolean isStockroomRegisterPickingFlag(Transaction tr,
			long idStockroom, String strWhich) throws ServerArchipelException;

	public void checkMountOrderAvailability(Transaction tr,
			PlantProcess pp) throws ServerArchipelException;

	public void unlinkCancelledWOFromStop(Transaction tr, long stopID)
			throws ServerArchipelException;

	public void updateMountingOrderStatus(Transaction tr, long idWorkOrder,
			long orderType) throws ServerArchipelException;

	/**
	 * Looks up by work order number, an int origin and a stockroom id, returning a Status object
	 * rather than an id.
	 */
	public Status getWOStatusPerNoOrigin(Transaction tr, long workOrderNumber,
			int wo_origin, long stockRoomID) throws ServerArchipelException;

	/**
	 * routeLine is a raw ArrayList whose elements must match what the implementation casts them
	 * to.
	 */
	public ArrayList getAllOrdersToPrintForRouteStatusControls(
			Transaction trans, ArrayList routeLine, int woOrigin)
			throws ServerArchipelException;

	public ArrayList getAllOrdersToLinkToRouteStatusControl(Transaction trans,
			long idCustomer, long idBusinessUnit, long idPhysicalLocation,
			Date filterDate) throws ServerArchipelException;

	public ArrayList getCollectionFromVCreatePickListRscWoas(Transaction trans,
			long idWorkOrder) throws ServerArchipelException;

	public ArrayList getCollectionFromVCreatePickListRscWops(Transaction trans,
			long idWorkOrder) throws ServerArchipelException;

	/**
	 * Returns an int for the whole raw list of truck load line work orders.
	 */
	public int updateWorkOrderForTruckLoadList(Transaction trans,
			ArrayList truckLoadLineWorkOrders) throws ServerArchipelException;

	/**
	 * Like the export collection above, declares no checked exception.
	 */
	public boolean hasTruckLoadForRoute(Transaction trans, long idRoute);

	public boolean hasLocationsForCreatingPickList(Transaction trans,
			long idWorkOrder) throws ServerArchipelException;

	/**
	 * Receives a WorkOrder and an int step and returns a WorkOrder; the interface does not say
	 * whether the result is the same object passed in.
	 */
	public WorkOrder getWorkOrderForApparelCenter(Transaction trans,
			WorkOrder workOrder, int step) throws ServerArchipelException;

	/**
	 * Takes garment, grade, size, needed date, customer, customer language and stockroom and
	 * returns an int quantity; the many long keys must be passed in this exact order.
	 */
	public int getQtyFirstServed(Transaction tr, long idGarment, long idGrade,
			long idSize, Date neededDate, long idCustomer,
			long idCustomerLanguage, long idStockroom)
			throws ServerArchipelException;

	public ArrayList getWorkOrdersForAvailability(Transaction tr)
			throws ServerArchipelException;

	/**
	 * Both date updates return a boolean and take the forAC flag with the work order id.
	 */
	public boolean updateWOExpectedCompleteDate(Transaction transaction,
			long idWO, boolean forAC) throws ServerArchipelException;

	public boolean updateWOInternalShippingDate(Transaction tr, long idWO,
			boolean forAC) throws ServerArchipelException;

	/**
	 * Old route status control and stop are passed as ids while the new route control is an object
	 * and the new stop an id; the changed orders come back as a raw list.
	 */
	public ArrayList updateMountingAndSalesOrdersToMove(Transaction tr,
			long oldRSCID, long oldStopID, RouteControl newRC,
			long newStopID) throws ServerArchipelException;

	/**
	 * Two overloads: one stop id, or a raw list of stops whose element type the implementation
	 * decides.
	 */
	public void updateWorkOrdersForCancelStop(Transaction tr, long stopID)
			throws ServerArchipelException;

	public void updateWorkOrdersForCancelStop(Transaction tr, ArrayList stopList)
			throws ServerArchipelException;

	/**
	 * Besides both stop ids, takes the RouteControl, the stop number and the route stop id for the
	 * moved stop.
	 */
	public void updateWorkOrdersForMoveStop(Transaction tr, long oldStopID,
			long newStopID, RouteControl routeControl, int stopnr,
			long routeStopID) throws ServerArchipelException;

	public boolean isSalesNoteFromTruckLoad(Transaction trans, long workOrderID)
			throws ServerArchipelException;

	public void updateWorkOrderPrinted(Transaction trans,
			WorkOrder workOrder) throws ServerArchipelException;

	/**
	 * pickListStatuses narrows the pick lists returned for the work order to those statuses; null or
	 * empty returns all. This is one of the few typed collections in this interface.
	 */
	public ArrayList<PickList> getPickListsForWorkOrder(
			Transaction trans, long idWorkOrder,
			ArrayList<Long> pickListStatuses)
			throws ServerArchipelException;

	/**
	 * The department id and an int screen id select the work orders returned as a raw list.
	 */
	public ArrayList getWorkOrdersFromVCreatePickListRscWops(
			Transaction trans, long idDepartment, int screenId) throws ServerArchipelException;

	public void updateWOPicked(Transaction transaction, long idWO)
			throws ServerArchipelException;

	/**
	 * Takes a stop id and returns a raw list; existWorkOrdersAndPackNotesForCancelStop further
	 * down takes a Stop object and returns only a boolean.
	 */
	public ArrayList getWorkOrdersAndPackNotesForCancelStop(Transaction trans,long stop_id) throws ServerArchipelException;

	/**
	 * customerSelection picks the customer column customerID is matched against: 0 customer,
	 * 1 debtor, 2 master account, 3 common customer, 4 other customer.
	 */
	public ArrayList getOutstandingWorkOrders(Transaction transaction, long customerID, long prodID, 
			long sizeID, int customerSelection) throws ServerArchipelException;

	public void updateRouteStopForMovedRouteStop(Transaction trans,long idRoute) throws ServerArchipelException;

	public void updateWorkOrderForStopNumber(Transaction trans,long stopID, int stopNumber) throws ServerArchipelException;

	public boolean isWorkOrderOnPicklistForOrigin(Transaction tr,long idWOAS, int type) throws ServerArchipelException;


	public boolean isWorkOrderPrinted(Transaction trans,long workorder_id) throws ServerArchipelException;
	
	/**
	 * Two overloads take the wearer inventory; the second adds checkWorkOrderStatus.
	 */
	public boolean existsWorkOrderLine(Transaction tr, WearerInventory WearInv) throws ServerArchipelException;
	
	public boolean existsWorkOrderLine(Transaction trans, WearerInventory wInv, boolean checkWorkOrderStatus) 
			throws ServerArchipelException;
	
	public boolean existsOpenWorkOrdersForEmployment(Transaction trans,
			long idWearerEmp) throws ServerArchipelException;
	
	/**
	 * One of the typed results: an ArrayList of WorkOrder keyed by origin id, wearer inventory id
	 * and the treatEmblem flag.
	 */
	public ArrayList<WorkOrder> getGarmentOrdersForWEB(Transaction trans,long idNoOrigin, long idWearInv, boolean treatEmblem) throws ServerArchipelException;

	public long getProcessingStockroom(Transaction trans, long workorder_id)throws ServerArchipelException;

	/**
	 * Lists the work orders split from one parent id; splitWorkOrder below takes the WorkOrder, a
	 * remark and the current date and returns a WorkOrder.
	 */
	public ArrayList<WorkOrder> getWOSplitPerWorkOrder(Transaction transaction,long parentWO_ID)throws ServerArchipelException;

	public WorkOrder splitWorkOrder(Transaction transaction,WorkOrder wo, String remark, Date currentDate)throws ServerArchipelException;

	public void updateReplacementWOLs(Transaction transaction, long idWorkOrder) throws ServerArchipelException;

	public ArrayList getInfoAboutReplacementWO(Transaction transaction,long idWO) throws ServerArchipelException;

	public ArrayList getReplacedItemsForWorkOrder(Transaction transaction, long workOrderID) throws ServerArchipelException;

	public void updateWorkOrderExported(Transaction transaction, long workOrderID) throws ServerArchipelException;

	public void updateItemIssuedByWorkOrder(Transaction transaction, long uniqueItemID, long workOrderID) throws ServerArchipelException;

	public ArrayList getIssuedItemsForWorkOrder(Transaction transaction, long workOrderID) throws ServerArchipelException;

	/**
	 * idsCivilianGrades is a raw ArrayList; the int result combines garment, needed date and the
	 * internal and skipThisWorkOrder flags.
	 */
	public int getQtyTotalReservedOthers(Transaction transaction,long idGarment, boolean skipThisWorkOrder, ArrayList idsCivilianGrades, Date neededDate, boolean internal) throws ServerArchipelException;

	public void updateWorkOrderAvailability(Transaction tr1, WorkOrder wo)
			throws ServerArchipelException;

	/**
	 * Adds expirationControl to the criteria and language used by getCollection.
	 */
	public ArrayList getCollectionForWeb(Transaction mainTransaction,
			SelectionCriteria postBufferSelectionCriteria, Language language,
			boolean expirationControl) throws ServerArchipelException;

	public boolean existWorkOrdersAndPackNotesForCancelStop(Transaction trans, Stop oldStop) throws ServerArchipelException;

	public void updateWorkOrdersForMoveWearerEmployment(Transaction trans, ArrayList routeStopLines, WearerEmployment wEmployment) throws ServerArchipelException;

	public ArrayList getWorkOrdersForSRG(Transaction transaction, long stokReservationPerGradeID)throws ServerArchipelException;

	/**
	 * onlyApproved, hasAxapta and tabNr shape the query that is built from the
	 * criteria sc.
	 */
	public ArrayList dynamicGetCollection(Transaction transaction,SelectionCriteria sc, boolean onlyApproved,boolean hasAxapta, int tabNr) throws ServerArchipelException;

	public ArrayList getPickedLocationsForWorkOrder(Transaction transaction,long idWOAS, int type) throws ServerArchipelException;

	public boolean hasEmblemAttachedAC(Transaction transaction,long idWorkOrder) throws ServerArchipelException;

	/**
	 * Typed as an ArrayList of DTONumber and filtered by stockroom and a Timestamp, not a Date.
	 */
	public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(Transaction transaction, long idStockroom, Timestamp date) throws ServerArchipelException;

	public WorkOrder getWorkOrderForPushOrder(Transaction transaction,long idWO) throws ServerArchipelException;

	public long getCustomerNumberForWO(Transaction transaction,long idWO) throws ServerArchipelException;

	public boolean pickListCreatedForWorkOrder(Transaction trans,long idWOAS) throws ServerArchipelException;

	public void loadDetailsForSales(Transaction transaction,WorkOrder wo) throws ServerArchipelException;

	public boolean isWOBillToCustomerRelated(Transaction transaction,long idWO) throws ServerArchipelException;

	/**
	 * weight and transportCost are both doubles in that order, so swapping them compiles silently.
	 */
	public void updateWorkOrderTransportCostAndWeight(Transaction transaction,long woID, double weight, double transportCost) throws ServerArchipelException;
	
	public void loadWorkOrderMinimalInfo(Transaction transaction, WorkOrder wo) throws ServerArchipelException;

	/**
	 * The criteria choose which work orders get the int picking pool value.
	 */
	public void updateWorkOrdersPickingPool(Transaction transaction,SelectionCriteria selectionCriteria, int pickingPool)throws ServerArchipelException;

	/**
	 * The ByReservation variant takes the same key set: product, size definition, stockroom or
	 * business unit, quality grade priority as an int, and unique item.
	 */
	public long getOrderedQty(Transaction transaction, long productId, long sizeDefinitionId, long srOrBuId, 
			int qgPriority, long uiId) throws ServerArchipelException;

	public long getOrderedQtyByReservation(Transaction transaction, long product_id,
			long sizedefinition_id, long stockroom_id, int qualitygradepriority, long uniqueitem_id) throws ServerArchipelException;

	/**
	 * Takes a plant id and the archiving process object and returns nothing.
	 */
	public void exportToSaperionPDFArchiving(Transaction transaction, long plant_id, ProcessSaperionPDFArchiving process) throws ServerArchipelException;
	
	public void updateWorkOrderStatus(Transaction tr, WorkOrder workOrder) throws ServerArchipelException;

	public void updateWorkOrderForAC(Transaction trans, ArrayList woACIDs) throws ServerArchipelException;

	/**
	 * The method name is spelled upadateOpportunity, so callers and implementations must use that
	 * exact spelling; the lines list is raw and the remark a String.
	 */
	public void upadateOpportunity(Transaction trans, ArrayList linesForUpdatingOpportunity, String remark) throws ServerArchipelException;
	
	public Date getWorkOrderNeededDate(Transaction trans,long idWO) throws ServerArchipelException;

	public Date getFirstNeededDateForSlowMovers(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;

	public boolean isWorkOrderCompletelyPicked(Transaction tr, long idWO) throws ServerArchipelException;

	/**
	 * Takes a VCreatePickList row rather than a work order id.
	 */
	public boolean canPartiallyPickWO(Transaction tr, VCreatePickList vcpl) throws ServerArchipelException;

	public int getStockMoveItemsIntoTransit(Transaction transaction, long idWO) throws ServerArchipelException;

	public WorkOrder getWOForShipmentList(Transaction transaction, long idCustomerShipToLocation, long idGarmentSize, 
			long idGarment) throws ServerArchipelException;

	public void updateWorkOrderExecutedBy(Transaction transaction, long idWO)throws ServerArchipelException;


	/**
	 * Returns one long for a whole raw list of work order ids.
	 */
	public long getQuantityFilledForWO(Transaction transaction,ArrayList workOrderIDs) throws ServerArchipelException;

	public boolean checkPurchaseOrderForCancel(Transaction transaction,ArrayList linesInBW) throws ServerArchipelException;
	
	/**
	 * The second overload adds isPublic and a ship-to location id; both return a
	 * DTOWorkOrderDelivery.
	 */
	public DTOWorkOrderDelivery calculateDefaultDeliveryDate(Transaction transaction,long idCustomer,long deliveryTerms, long deliveryTimes, long needDateDays, long needDateHours)throws ServerArchipelException;
	
	public DTOWorkOrderDelivery calculateDefaultDeliveryDate(Transaction transaction,long idCustomer,long deliveryTerms, long deliveryTimes, long needDateDays, long needDateHours, 
																boolean isPublic, long idCustomerShiptolocation) throws ServerArchipelException;
	
	/**
	 * The work order ids arrive as a raw list together with one default customer id.
	 */
	public void updateApprovedByCustomer(Transaction transaction,ArrayList idWorkOrders, long defaultCustomer) throws ServerArchipelException;

	public void loadDetailsForIssue(Transaction trans,WorkOrder po,boolean linked, long purchaseOrderLineID, long purchaseOrderID, int poReceiveOption) throws ServerArchipelException;
	
	public void updateWorkOrderRemark(Transaction tr, long idWorkOrder, String remark)throws ServerArchipelException;
	
	public WorkOrder getMinimumInfoForAvailability(Transaction tr, long workOrderLineId)throws ServerArchipelException;

	public void updateWorkOrderInvoiceBusinessUnit(Transaction transaction,long invoiceBusinessUnitId, long workorderId)throws ServerArchipelException;

	/**
	 * These four totals also declare SQLException, so callers must handle it besides
	 * ServerArchipelException.
	 */
	public double getSalesOrderLinesTotalNetAmount(Transaction tr, long idSalesOrderLinesList)throws ServerArchipelException, SQLException;

	public double getSalesOrderLinesEmblemTotalNetAmount(Transaction tr, long idSalesOrderLinesList)throws ServerArchipelException, SQLException;

	public double getSalesOrderTotalVAT(Transaction tr, long woID,long plantID)throws ServerArchipelException, SQLException;

	public double getSalesOrderTotalNetAmount(Transaction tr,long idSalesOrderLinesList, long idSalesOrder)throws ServerArchipelException, SQLException;

	public double getSalesOrderTotalGrossAmount(Transaction tr, long idSalesOrderLinesList,long idSalesOrder)throws ServerArchipelException, SQLException;

	/**
	 * The amount methods from here return doubles; some are keyed by work order id alone and some
	 * add a plant id.
	 */
	public double getSalesOrderLinesWeight(Transaction transaction, long woID)throws ServerArchipelException;
	
	public double getSalesOrderTransportCosts(Transaction tr,
			long woID, long plantID)throws ServerArchipelException;

	/**
	 * Needs a weight and a reference date along with the work order id.
	 */
	public double getSalesOrderDeliveryTermUnitPrice(Transaction tr,long woID, double weight,java.sql.Date referenceDate)throws ServerArchipelException;

	public double getSalesOrderLinesTotalAmount(Transaction trans, long woID) throws ServerArchipelException;

	public double getSalesOrderLinesTotalDiscount(Transaction trans, long woID) throws ServerArchipelException;

	public double getSalesOrderLinesEmblemTotalAmount(Transaction trans, long woID) throws ServerArchipelException;

	public double getSalesOrderLinesEmblemTotalDiscount(Transaction trans, long woID, long plantID) throws ServerArchipelException;

	public WorkOrder checkPushOrder(Transaction trans,long idPushOrder) throws ServerArchipelException;

	/**
	 * customerOwned is passed with the stockroom and customer ids to choose the replenishment work
	 * order.
	 */
	public WorkOrder getReplenishmentWorkOrderNew(Transaction tr,long stockRoomID, long customerID, boolean customerOwned) throws ServerArchipelException;

	public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(Transaction transaction,long polID) throws ServerArchipelException;

	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(Transaction transaction,SelectionCriteria sc)throws ServerArchipelException;

	public void updateIssueAtWorkstation(Transaction tr, long idWorkOrder, boolean release) throws ServerArchipelException;

	public WorkOrder createWOReplenishment(Transaction transaction,WorkOrder workOrder) throws ServerArchipelException;

	/**
	 * Takes both a raw Connection and a Transaction with sixteen positional parameters, including
	 * several long ids and an int ship-to value, and also declares SQLException.
	 */
	public WorkOrder createWOForInternalPO(java.sql.Connection con,Transaction trans, Date requestedDate, long purchaseOrder,long stockRoomID,long reasonCodeID,long statusID,long buID,long idCust, String remark, int supplierDefaultDeliveryDays,Date currentDate,long priorityID,int shipTo,long shipToStockroomID, long deliveryPointLinkID)throws ServerArchipelException, SQLException ;

	public void updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(Transaction trans,long idPurchasingOrder, int type)throws ServerArchipelException;

	/**
	 * Typed List results; the variant below has the same parameters for extended customer service.
	 */
	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(Transaction trans, long idPurchaseOrderLine, int type)throws ServerArchipelException;

	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService(
			Transaction trans, long idPurchaseOrderLine, int type) throws ServerArchipelException;

	public Plant getPlantForWOProcessingStockroom(Transaction trans,long idProcessingStockroom) throws ServerArchipelException;

	/**
	 * Sets a java.sql.Date on one work order id.
	 */
	public void updateExpectedDate(Transaction trans, long idWorkOrder,Date date)throws ServerArchipelException;

	/**
	 * showWoForLastDays is a number of days: completed work orders are shown only when completed within it.
	 */
	public List<WorkOrderDTO> getAllWorkOrdersAndWOLinesForRA(Transaction trans, WearerDTO wearer, int showWoForLastDays)throws ServerArchipelException;

	/**
	 * Two lookups of ship-to info, one by work order line id and one by the other line id.
	 */
	public WorkOrder getWorkOrderShipToInfoForBOWOL(Transaction trans, long wolId)throws ServerArchipelException;

	public WorkOrder getWorkOrderShipToInfoForBOWOLE(Transaction trans, long idWOLE)throws ServerArchipelException;

}
