/*
 * Declares the server calls the garment screens make for work orders and their lines, wearers with
 * their employments, inventories and lockers, purchase requests and orders, reason codes, flags
 * and sales order totals. Every method declares ServerArchipelException, so every call site must
 * handle it. Most results come back as a raw ArrayList, Collection or HashMap, so the row type is
 * set by the implementation and callers cast. Batch calls take a CallbackObject as their first
 * argument. Some calls come in pairs that share state the caller cannot name, such as
 * getPurchaseOrderSRCDataContainer and the argument-free destroyPurchaseOrderSRCDataContainer.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import java.util.Collection;
import java.util.HashMap;
import obvatia.bl.IGenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority.OrderType;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Customer;

/**
 * Remote interface of the garment manager, as the client screens call it.
 */
public interface IGarmentMgr extends IGenericManager {

	/**
	 * Takes the ReasonCodeDialogs row whole and returns nothing; updateReasonCodeDialogs takes the
	 * same type, and getReasonCodeDialogs returns one for a dialog id and a second id.
	 */
	void addReasonCodeDialogs(ReasonCodeDialogs ed) throws ServerArchipelException;

	/**
	 * Takes a Wearer and returns a long; updateWearerAndLocker takes the same Wearer type with the
	 * cancelWorkOrders and releaseLockers flags and returns nothing.
	 */
	long addWearerAndLocker(Wearer wearer) throws ServerArchipelException;

	long addWorkOrder(WorkOrder wo) throws ServerArchipelException;

	/**
	 * The line is typed as the general PersistentObject rather than WorkOrderLine, so the compiler
	 * accepts any persistent object here. The shouldUpdateEDDOnWO flag also appears on
	 * deleteWorkOrderLine, which returns a POUpdateInfo instead of this raw list.
	 */
	ArrayList addWorkOrderLine(PersistentObject po, boolean shouldUpdateEDDOnWO) throws ServerArchipelException;

	void approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException;

	void approveInternalPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException;

	/**
	 * Of the three approval calls only this overload takes the approving Employee and an
	 * EmployeeFunctionAuth, and it returns a String where the others return nothing;
	 * getAuthPerEmplOrderType returns that authorisation type for an employee id and an int order
	 * type.
	 */
	String approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader, Employee employee, EmployeeFunctionAuth employeeFunctionAuth) throws ServerArchipelException;

	boolean areMultipleWearersOnSameBankLocker(long customerID) throws ServerArchipelException;

	/**
	 * Both the argument and the result are raw lists, so the compiler checks neither element type.
	 */
	ArrayList checkIfExistsPOLWithoutTaxCodes(ArrayList purchaseOrderHeaderList) throws ServerArchipelException;

	/** Who changed the purchase order last and when (null: not found). */
	PurchaseOrderHeader.UpdateInfo getPurchaseOrderUpdateInfo(long purchaseOrderID) throws ServerArchipelException;

	void checksForPhaseInProductsThatAreNotGarments(long pcID) throws ServerArchipelException;

	long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException;

	/**
	 * prio is a plain int here, while getDefaultPriority deals in OrderPriority objects and
	 * replacementRenewalWithPhasedDelivery takes its priority as a long.
	 */
	ArrayList createPurchaseOrders(ArrayList selectedPurchaseRequests, int prio) throws ServerArchipelException;

	/**
	 * fromWorkOrderNo and toWorkOrderNo are passed as two separate longs, and fromNeededDate is a
	 * java.sql.Date. productCategory is an int whose matching object travels untyped in
	 * objectAccordingToProductCategory, so a mismatched pair of these two only shows at run time.
	 * The result is a boolean.
	 */
	boolean generatePurchaseRequests(CallbackObject pl, StockRoom stockRoom, boolean isQtyBasedOnMinStock, boolean isQtyBasedOnDirectWO,
			long customerID, long fromWorkOrderNo, long toWorkOrderNo, String referenceNumber, Date fromNeededDate, Supplier supplier,
			ArrayList productGroups, int productCategory, Object objectAccordingToProductCategory, boolean isWearerIndividualWO,
			boolean isSalesWO, boolean isPoolWO, CustomerRanking customerRanking, int purchaseType, boolean useProductConsumptionRanking)
			throws ServerArchipelException;

	void changePurchaseRequestSupplier(PurchaseRequest purchaseRequest, SupplierProduct supplierProduct) throws ServerArchipelException;

	ArrayList getSupplierProductsPreferedFilled(SelectionCriteria sc, StockRoom stockRoom, Customer customer, Product product,
			SizeDefinition sizeDefinition) throws ServerArchipelException;

	void deleteProductConversion(long productConversionId) throws ServerArchipelException;

	void deletePurchaseOrderLine(long id) throws ServerArchipelException;

	void deleteWearerEmployment(long idRemoved) throws ServerArchipelException;

	void deleteWearerEmploymentAndWearer(long idRemoved) throws ServerArchipelException;

	/**
	 * Unlike the other delete calls, this one also takes the customer id and a
	 * usesGarmentDispenser flag from the caller.
	 */
	void deleteWearerFunctionWithGDTransaction(long id, long customerID, boolean usesGarmentDispenser) throws ServerArchipelException;

	void deleteWorkOrder(long iD) throws ServerArchipelException;

	POUpdateInfo deleteWorkOrderLine(long id, boolean shouldUpdateEDDOnWO) throws ServerArchipelException;

	/**
	 * Takes no argument, so it cannot name a container; it can only act on state that
	 * getPurchaseOrderSRCDataContainer left on the server side.
	 */
	void destroyPurchaseOrderSRCDataContainer() throws ServerArchipelException;

	/**
	 * Takes the same shape as generatePOForPickedOrders and recalculateReservations: a
	 * CallbackObject, a raw list of work orders and the calling dialog code.
	 */
	void determineAvailability(CallbackObject callbackObject, ArrayList workorders, String dialogCode) throws ServerArchipelException;

	boolean existsAtLeastOneInvoice(long woID) throws ServerArchipelException;

	boolean existsAutomaticFlagForUnique(int automaticFlag, long uniqueItemID) throws ServerArchipelException;

	boolean existsEmploymentsWithGarmentDispenser(long customerID) throws ServerArchipelException;

	/**
	 * The employment, product, size and finishing method are all passed as long ids, in that
	 * order.
	 */
	boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	/**
	 * Returns a long, not a boolean like the other exists calls.
	 */
	long existsPOL(PurchaseOrderLine currentPOL) throws ServerArchipelException;

	/**
	 * The selected ids arrive as a primitive long[] rather than a list, together with the
	 * hasKARDEXSHUTTLE flag; the result is an int.
	 */
	int exportGarmentPickList(long[] selIDs, boolean hasKARDEXSHUTTLE) throws ServerArchipelException;

	/**
	 * Takes both a long salesEmployeeID and an int salesEmployeeNo beside the customer, product,
	 * size and finishing method ids, and returns only a PersistentObject that the caller must
	 * cast.
	 */
	PersistentObject findSalesEmployee(long salesEmployeeID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int salesEmployeeNo) throws ServerArchipelException;

	void generatePOForPickedOrders(CallbackObject callbackObject, ArrayList workOrders, String callingDlg) throws ServerArchipelException;

	ArrayList generateTruckLoadFromRouteStatusControl(CallbackObject callbackObject, ArrayList routeControlIDs) throws ServerArchipelException;

	ArrayList getAllOrdersToPrintForRouteStatusControls(ArrayList routeControlIDs, int orderType) throws ServerArchipelException;

	ArrayList getAllPurchaseOrderLines(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Unlike most list calls here, the result is typed as ArrayList<PurchaseRequisition>.
	 */
	ArrayList<PurchaseRequisition> getAllPurchaseRequisitions(SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * The purchase requisitions of the stock room (of the supplier, when above 0) summed per
	 * ordering terms of the level (1 supplier model, 2 supplier product, 3 supplier product
	 * size), as DTOSupplierOrderingTerm rows.
	 */
	ArrayList getAggregatedPurchaseRequisitions(long stockRoomID, long supplierID, int level) throws ServerArchipelException;

	ArrayList getAllReasonCodesDeliveryVariations(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllReasonCodesForPLPCPerReasonCode() throws ServerArchipelException;

	/**
	 * flagType is a short, not an int, so int values must be cast by the caller.
	 */
	ArrayList getAllSelectableFlagsForDialog(short flagType, String dialogCode, boolean active, boolean subSelect) throws ServerArchipelException;

	/**
	 * The treatment type ids come as one String, not a list, and onlyActive is a boxed Boolean, so
	 * null can be passed as a third value beside true and false.
	 */
	ArrayList getAllTreatmentsAndCharacteristicsForTreatmentScan(String treatmentTypeIDs, Boolean onlyActive) throws ServerArchipelException;

	ArrayList getAllWearerEmployments(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllWorkOrders(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllWorkOrdersForStatusControl(SelectionCriteria sc, boolean getPoolWorkOrders, String dialogCode) throws ServerArchipelException;

	EmployeeFunctionAuth getAuthPerEmplOrderType(long employeeID, int orderType) throws ServerArchipelException;

	Flag getAutomaticFlag(int autoFlagType) throws ServerArchipelException;

	/**
	 * The three getBackOrderExecutionProcessingLevel calls take a work order id, a WorkOrderLine
	 * or a WorkOrderLineEmblem, and all return an int.
	 */
	int getBackOrderExecutionProcessingLevelForWO(long currentID) throws ServerArchipelException;

	int getBackOrderExecutionProcessingLevelForWorkOrderLine(WorkOrderLine line) throws ServerArchipelException;

	int getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(WorkOrderLineEmblem wole) throws ServerArchipelException;

	long getBackOrderQtyForWOL(long lineID) throws ServerArchipelException;

	BackOrderWOL getBackOrderWOL(long workOrderLineID) throws ServerArchipelException;

	/**
	 * Marks the purchase orders sent (status 20, export date and user), in one transaction; on
	 * resend only orders still in status 10 and not exported yet. With an export path they are
	 * exported to it first.
	 */
	void sendPurchaseOrders(ArrayList purchaseOrders, boolean isResend, String exportPath) throws ServerArchipelException;

	/**
	 * The purchase order lines (PurchaseOrderLine with its header, product, size, supplier and
	 * status descriptions) the lines of the work order are ordered with.
	 */
	ArrayList getPurchaseOrderLinesForWorkOrder(long workOrderID) throws ServerArchipelException;

	WearerEmployment getConnectedWearerEmp(long locID) throws ServerArchipelException;

	CustomerGarmentDispenser getCustomerGarmentDispenserNoErrorMessage(long customerID) throws ServerArchipelException;

	/**
	 * The type is written in full as OrderPriority.OrderType, although the same nested type is
	 * imported as OrderType; getMaxSequenceOrderPriority takes the same type and returns a short.
	 */
	OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean forReplacement) throws ServerArchipelException;

	WearerEmployment getDetailWearerEmployment(long oID) throws ServerArchipelException;

	PersistentObject getDetailedPurchaseRequisition(long id) throws ServerArchipelException;

	/**
	 * Returns a Collection rather than an ArrayList, filtered by the onlyApproved flag and the int
	 * tabNr.
	 */
	Collection getDetailsWorkOrders(SelectionCriteria sc, boolean onlyApproved, int tabNr) throws ServerArchipelException;

	Collection getDialogsForNewReasonCode(long reasonCodeID) throws ServerArchipelException;

	/**
	 * Takes only the customer id and returns a long, as getMaxWearerNumber does.
	 */
	long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException;

	ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException;

	Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException;

	int getGarmentDispenserInterfaceTypeForCustomer(long customerID) throws ServerArchipelException;

	ArrayList getGarmentDispensersConnectedToWearer(long wearerFunctionID) throws ServerArchipelException;

	ArrayList getInfoAboutReplacementWO(long woID) throws ServerArchipelException;

	/** The unique items a replacement work order replaces (id, ID code, product, size, status code). */
	ArrayList getReplacedItemsForWorkOrder(long woID) throws ServerArchipelException;

	/** The unique items issued by the work order (id, ID code, product, size, status code). */
	ArrayList getIssuedItemsForWorkOrder(long woID) throws ServerArchipelException;

	/**
	 * Writes each work order, with its lines, to a file of its own in the Axapta export folder
	 * (system setting EXPDIRAXAPTA) and marks it exported.
	 */
	void exportWorkOrdersToAxapta(ArrayList workOrders) throws ServerArchipelException;

	/**
	 * Books the unique items pushed to a push order (work order type 91): per product, size and
	 * grade the line is created or its ordered and filled quantities raised, and each item is
	 * recorded as issued by the work order. Each item is a long[] {unique item, product, size,
	 * grade}.
	 */
	void pushItemsToWorkOrder(long workOrderID, ArrayList items) throws ServerArchipelException;

	LabelLayout getLabelLayoutForReceiveOnStock(int labelType) throws ServerArchipelException;

	GarmentBatch getLastOpenBatchForItem(long id) throws ServerArchipelException;

	ArrayList getLinesBeforeCancelWorkOrder(String IDs) throws ServerArchipelException;

	/**
	 * The bank and the locker are passed as strings and the customer and dpID as longs; the result
	 * is only a PersistentObject.
	 */
	PersistentObject getLocker(String bank, String locker, long customerID, long dpID) throws ServerArchipelException;

	short getMaxSequenceOrderPriority(OrderPriority.OrderType orderType) throws ServerArchipelException;

	long getMaxWearerNumber(long customerID) throws ServerArchipelException;

	int getNoOfNotAddedStdInventories(long wfID, long wearerID, int employmentNo) throws ServerArchipelException;

	int getNumberOfScans(long currentGarmentBatchID, int scanType) throws ServerArchipelException;

	/**
	 * The fourth slot, srOrBuId, takes either kind of id, and the quality grade comes as an int
	 * priority. getOrderedQtyByReservation takes the same five values with a stockroom id in that
	 * slot.
	 */
	long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException;

	long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId, int qualityGradePriority, long uniqueItemId) throws ServerArchipelException;

	/**
	 * Returns a raw HashMap built for the given list, so neither the key type nor the value type
	 * is fixed here.
	 */
	HashMap getOrderedQtyForWearerInventory(ArrayList newWearerInventoriesValidToGenerateWorkOrder) throws ServerArchipelException;

	ArrayList getOutstandingWorkOrders(long custID, long sourceProductID, int sizeID, int customerSelection) throws ServerArchipelException;

	boolean getPLPCCustomerRelated(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	ArrayList getPickListsForWorkOrder(long woID) throws ServerArchipelException;

	ArrayList getPickListsForWorkOrders(ArrayList woList) throws ServerArchipelException;

	/**
	 * The quantities, prewash and codeUniquely all come as ints, and the level and parent id
	 * together pick the price terms row.
	 */
	AggSupplierPriceTerms getPriceTermForPurchaseRequisition(int priceTermsLevel, long priceTermsParentID, int quantity, int quantityDirectIssue, int prewash, int codeUniquely) throws ServerArchipelException;

	ProductConversionSize getProductConversionForIssueSubstitute(long crtWorkOrderLineID, int checkDate) throws ServerArchipelException;

	/**
	 * checkDate is an int, as in getProductConversionForIssueSubstitute, and checkSource is an
	 * extra flag.
	 */
	ProductConversion getProductConversionForMoveWearer(long customerID, long productID, int checkDate, boolean checkSource) throws ServerArchipelException;

	ProductConversion getProductConversionWO(long customerID, long prod_id, long workorder_id) throws ServerArchipelException;

	DTORemoteDataContainerInfo getPurchaseOrderSRCDataContainer(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	QualityGrade getQualityGradeForPriority(int priority) throws ServerArchipelException;

	/**
	 * Takes a raw list of work order ids and returns one long for all of them together.
	 */
	long getQuantityFilledForWO(ArrayList woIDs) throws ServerArchipelException;

	ReasonCodeDialogs getReasonCodeDialogs(long idDialog, long id) throws ServerArchipelException;

	/**
	 * The sales order figures all come back as doubles. The emblem discount, VAT and transport
	 * cost calls also take an int plantID, while the others take only the work order id.
	 */
	double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException;

	double getSalesOrderLinesEmblemTotalDiscount(long woID, int plantID) throws ServerArchipelException;

	double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException;

	double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException;

	double getSalesOrderLinesWeight(long woID) throws ServerArchipelException;

	double getSalesOrderTotalVAT(long woID, int plantID) throws ServerArchipelException;

	double getSalesOrderTransportCosts(long woID, int plantID) throws ServerArchipelException;

	SortBatchContents getSortBatchContentsForOutscan(long id, int sortingType) throws ServerArchipelException;

	/**
	 * Adds a customer id and a wearerConsNumber to the id and sortingType of the shorter overload.
	 */
	SortBatchContents getSortBatchContentsForOutscan(long id, int sortingType, long customerID, long wearerConsNumber) throws ServerArchipelException;

	SoundConfiguration getSoundConfigurationForEvent(String eventCategory, String eventName) throws ServerArchipelException;

	/**
	 * Returns the date as a String, while getWorkOrderNeededDate returns its date as a long.
	 */
	String getStartDateForUniqueItemAutomaticFlag(int automaticFlagID, long uniqueItemID) throws ServerArchipelException;

	ArrayList getWOSplitPerWorkOrder(long woID) throws ServerArchipelException;

	/**
	 * The needed date comes as a java.sql.Date, together with a remark, and a WorkOrder is
	 * returned.
	 */
	WorkOrder splitWorkOrder(WorkOrder workOrder, String remark, Date neededDate) throws ServerArchipelException;

	WearerEmployment getWearerEmployment(long we1ID) throws ServerArchipelException;

	WearerEmployment getWearerEmploymentForMovingUniqueItems(long weFromID) throws ServerArchipelException;

	WearerEmployment getWearerEmploymentRelatedInfo(long iD) throws ServerArchipelException;

	/**
	 * The date is passed as a long.
	 */
	WearerEmployment getWearerEmploymentToIssue(long wearerEmploymentID, long date) throws ServerArchipelException;

	WearerEmployment getWearerEmploymentWithoutWearerInventories(WearerEmployment we) throws ServerArchipelException;

	WearerFunction getWearerFunctionInventoryAndPrice(long iD) throws ServerArchipelException;

	Wearer getWearerInfo(long iD) throws ServerArchipelException;

	WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException;

	WearerInventory getWearerInventory(long id) throws ServerArchipelException;

	/**
	 * The same name as the one-argument overload, but it looks the inventory up by employment,
	 * product and size ids; getWearerInventoryID takes the same three and returns only the id.
	 */
	WearerInventory getWearerInventory(long wearerEmploymentID, long productID, long crtWoSizeDefinitionID) throws ServerArchipelException;

	long getWearerInventoryID(long weID, long productID, long sizeDefinitionID) throws ServerArchipelException;

	WorkOrder getWorkOrder(long workOrderID) throws ServerArchipelException;

	WorkOrder getWorkOrderForIssue(long iD) throws ServerArchipelException;

	/**
	 * Adds a linked flag, a second id, a purchase order id and an int poReceiveOption to the work
	 * order id.
	 */
	WorkOrder getWorkOrderForIssue(long woID, boolean linked, long iD, long poID, int poReceiveOption) throws ServerArchipelException;

	PersistentObject getWorkOrderForSales(long id) throws ServerArchipelException;

	WorkOrderLine getWorkOrderLine(long id) throws ServerArchipelException;

	ArrayList getWorkOrderLineModifications(long crtWorkOrderLineID) throws ServerArchipelException;

	long getWorkOrderNeededDate(long crtWorkOrderLineID) throws ServerArchipelException;

	Status getWorkOrderStatus(long woID) throws ServerArchipelException;

	boolean hasWorkOrderSubstitutes(long woID) throws ServerArchipelException;

	boolean isGDImportRelevant(long custID) throws ServerArchipelException;

	boolean isPLPCTheOnlyRowActive(ProductListPerCustomer plpc, boolean dateRanged) throws ServerArchipelException;

	boolean isSupplierInactive(long purchaseOrderHeaderID) throws ServerArchipelException;

	boolean isWorkOrderCompletelyPicked(long woID) throws ServerArchipelException;

	boolean isWorkOrderOnPicklist(long woID) throws ServerArchipelException;

	/**
	 * Three booleans decide which links are checked: checkPRLink, checkPOLink and checkBoth.
	 */
	boolean linkedToPurchReqOrPurchOrder(long woID, long lineID, boolean checkPRLink, boolean checkPOLink, boolean checkBoth) throws ServerArchipelException;

	ArrayList loadAllForPCCPLGrid(long productConversionId, int customerSelection, long customerId, long productId, long startDate, int status) throws ServerArchipelException;

	ArrayList loadAllWithBU(long rcID) throws ServerArchipelException;

	boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException;

	void recalculateReservations(CallbackObject callbackObject, ArrayList woList, boolean directIssue, String dialogCode) throws ServerArchipelException;

	/**
	 * Takes a test flag, the ordered and requested dates as longs, two ReasonCode objects (the
	 * second for free of charge), a BusinessUnit and a long priority. The CallbackObject comes
	 * first, as in the other batch calls.
	 */
	ArrayList replacementRenewalWithPhasedDelivery(CallbackObject callbackObject, long customerID, ArrayList selections, boolean test, String customerReference, long orderedDate, long requestedDate, ReasonCode reasonCode, int deliverFrom, boolean customerOwned, boolean customerRelated, int activateFlag, String remark, boolean printWorkOrders, String callingDialog, long stockroomID, boolean isExpressOrder, boolean allowPhasedDelivery, long priority, long workOrderReferenceNumberID, BusinessUnit bu, ReasonCode reasonCodeFreeOfCharge) throws ServerArchipelException;

	void savePurchaseOrderLineDetails(ArrayList allPOLines) throws ServerArchipelException;

	void sendEmailWearerCredentials(ArrayList wearers) throws ServerArchipelException;

	void updateEmblemTemplatesForProduct(long productID) throws ServerArchipelException;

	/**
	 * Three overloads share this name: this one takes a WorkOrder and a release flag, the next a
	 * WorkOrder with concurCheck and updateForAC, and the last a work order id with release and
	 * fromPDA.
	 */
	void updateIssueAtWorkstation(WorkOrder lastWorkOrder, boolean release) throws ServerArchipelException;

	void updateIssueAtWorkstation(WorkOrder workOrder, boolean concurCheck, boolean updateForAC) throws ServerArchipelException;

	void updateIssueAtWorkstation(long workOrderID, boolean release, boolean fromPDA) throws ServerArchipelException;

	void updatePickListPrinted(long woID, boolean emblemPickList, boolean printed) throws ServerArchipelException;

	void updatePurchaseOrderLineDetailsForNewPO(long poID) throws ServerArchipelException;

	void updatePurchaseOrderLineTaxeCodes(ArrayList purchaseOrderLines) throws ServerArchipelException;

	void updateReasonCodeDialogs(ReasonCodeDialogs reasonCodeDialogs) throws ServerArchipelException;

	void updateReasonsAdjustLossToN() throws ServerArchipelException;

	void updateReasonsAdjustReturnedToN() throws ServerArchipelException;

	void updateWOLwithNewReasonCode(ArrayList allWorkOrderLines, long reasonCodeID1, long reasonCodeID2) throws ServerArchipelException;

	void updateWOLwithNewStartRentDate(ArrayList allWorkOrderLines) throws ServerArchipelException;

	void updateWearerAndLocker(Wearer wearer, boolean cancelWorkOrders, boolean releaseLockers) throws ServerArchipelException;

	void updateWorkOrder(WorkOrder workOrder) throws ServerArchipelException;

	/**
	 * The two flags shouldRecalculateEDD and shouldRecalculateISD are separate, so either date can
	 * be recalculated alone; the one-argument overload passes neither.
	 */
	void updateWorkOrder(WorkOrder wo, boolean shouldRecalculateEDD, boolean shouldRecalculateISD) throws ServerArchipelException;

	/**
	 * updateProcessingStockRoom is a flag, while updateWorkOrderForChangedProcessingStockRoom
	 * takes only the work order.
	 */
	void updateWorkOrderAndProcessingStockRoom(WorkOrder wo, boolean updateProcessingStockRoom) throws ServerArchipelException;

	void updateWorkOrderForChangedProcessingStockRoom(WorkOrder wo) throws ServerArchipelException;

	void updateWorkOrderLine(WorkOrderLine line) throws ServerArchipelException;

	void updateWorkOrderPrinted(WorkOrder wo) throws ServerArchipelException;

	/**
	 * directIssue is the same flag that recalculateReservations takes.
	 */
	void updateWorkOrderStatusToCancel(long currentID, boolean directIssue) throws ServerArchipelException;

	void updateWorkOrderTransportCostAndWeight(long woID) throws ServerArchipelException;

	/**
	 * The added argument is an int, not a boolean.
	 */
	void updateWorkOrdersPickingPool(ArrayList addedToPickingPool, int added) throws ServerArchipelException;

	boolean generatesReplenishmentWO(long purchaseOrderID) throws ServerArchipelException;

	ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException;

	WearerInventory getWearerInvInfoToIssue(long wearerInventoryID) throws ServerArchipelException;

	ArrayList getAllWearerEmploymentsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException;

	/**
	 * Unlike most of the search calls, the result is typed as
	 * ArrayList<DTOWorkOrderSalesNotesTable>.
	 */
	ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The possible statuses and origins come as raw lists and the garment type as an int.
	 */
	ArrayList getAllWorkOrdersForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins, int typeOfGarments) throws ServerArchipelException;

	/** Of the ID codes given, those that are already in use for embroidery lettering. */
	ArrayList checkForEmbroideryLettering(ArrayList IDs) throws ServerArchipelException;

	boolean existsInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException;

	ArrayList getNewWorkOrdersForWearer(long wearerID) throws ServerArchipelException;

	/** The number of unique garments issued to the employments of the wearer. */
	int getNoOfUniqueGarmentsPerWearer(long wearerID) throws ServerArchipelException;
}
