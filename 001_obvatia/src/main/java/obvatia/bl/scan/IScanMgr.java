/*
 * Gathers the scan operations as one contract extending IGenericManager, with no behaviour of its
 * own. Every method declares ServerArchipelException, and the lookups and processing steps for a
 * scanned item, bundle or container also declare ScanException, so a caller handles both. Items
 * travel as long ids, id code strings or whole objects such as UniqueItem and CleanroomBatch.
 * Dates mostly travel as long values, and most results come back as a raw ArrayList, List or
 * HashMap that the caller casts. Several methods form pairs whose result type feeds the next call,
 * such as getBagTagInfoForReceiveScan with processBagTagReceiveScan and getContainerInfoForScan
 * with processContainerForContainerShippingScan.
 */
package obvatia.bl.scan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.pwb.Batch;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The scan services of the application server that the client calls.
 */
public interface IScanMgr extends IGenericManager
{
	/**
	 * startRentFrom is an int here, while the issueNonPoolItem methods take a parameter of the
	 * same name as Object, so a value moved between them is boxed or unboxed on the way.
	 */
	public void activateReplacementFlagForAllOldItems(long workOrderID, int startRentFrom, long startRentDate) throws ServerArchipelException;

	/**
	 * registeredTreatments is a raw ArrayList, so the compiler checks nothing about its elements;
	 * processTreatmentScan takes a list of the same name.
	 */
	public void addTreatmentScanAndCharacteristics(CleanroomBatch cleanroomBatch, ArrayList registeredTreatments, boolean newTreatments) throws ServerArchipelException;

	/**
	 * Returns a boolean and declares ScanException besides ServerArchipelException, so the caller
	 * handles both the result and that exception.
	 */
	public boolean attachMaxXXWashesFlag(long uiID, int inscanOrUpdateFromMulti) throws ServerArchipelException, ScanException;

	/**
	 * Takes a CallbackObject first, like generatePackingNoteFromShipmentList, moveUniqueItems and
	 * processOfflineScan, and a ProductListPerCustomer of the kind getProductListPerCustomer
	 * returns.
	 */
	public void buyOut(CallbackObject callbackObject, ProductListPerCustomer plpc, ArrayList wearerinventories) throws ServerArchipelException;

	/**
	 * Needs the scheme, the item, a replacement price and a ResidualValueHistory with a load
	 * switch, while getResidualValueWithLinearDepreciation needs only the item and a long
	 * reference date; both return raw ArrayLists.
	 */
	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException;

	public List calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters inputParameters) throws ServerArchipelException;

	/**
	 * The customer, product, size definition and finishing method ids form the same key that
	 * getProductListPerCustomer takes, which adds a long useDate.
	 */
	public boolean checkExistsUIDepositStock(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void addSecondaryID(UniqueItem uniqueItem, String newIDCode) throws ServerArchipelException;

	/**
	 * Takes the same item and new code as addSecondaryID plus an isPrimary switch;
	 * getPrimaryOrSecondaryID reads back with a matching primary flag.
	 */
	public void changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary) throws ServerArchipelException;

	/**
	 * Takes a raw list of items and one customer id, while moveUniqueItems takes the item ids next
	 * to separate source and destination ids.
	 */
	public boolean checkRelatedCustomerForMoveUniqueItems(ArrayList uniqueItems, long customerId) throws ServerArchipelException;

	public void cloneBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	/**
	 * Returns a long, unlike cloneBatch, which returns nothing; rejectCleanroomBatch returns a
	 * CleanroomBatch of the type taken as the first argument here.
	 */
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch, CleanroomBatch currentObject) throws ServerArchipelException;

	/**
	 * Takes the batch object and a long timestamp, whereas completeCleanroomBatch takes only the
	 * batch id and adds the wash cycle number, which storeWashCycleNumber can also set on its own.
	 */
	public void closeCleanroomBatch(CleanroomBatch batch, int status, long closingTimestamp) throws ServerArchipelException;

	public void completeCleanroomBatch(long cleanroomBatchID, int status, long completionTimestamp, String washCycleNumber) throws ServerArchipelException;

	/**
	 * Counts per batch object, while getCleanroomBatchContents returns contents as a raw
	 * Collection selected by criteria.
	 */
	public int countCleanroomBatchContentsForBatch(CleanroomBatch batch) throws ServerArchipelException;

	public long countUniqueItemFlagForQuitMat(long plantId, long date, long customerId, long wearerId, long businessUnitId) throws ServerArchipelException;

	/**
	 * cleanroomBatchNumber is a long, the same type that getNextCleanroomBatchNumber returns.
	 */
	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment currentPlantDepartment, Workstation workstationSettings, String remark, TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException;

	/**
	 * Keyed only by customer id and a long start date; removeUniqueItemFlag takes just the
	 * customer id.
	 */
	public void createOrUpdateUniqueItemFlag(long customer_ID, long flagStartDate) throws ServerArchipelException;

	/**
	 * idCodes is a raw ArrayList; the batch operations that follow take the same
	 * multiReadScanBatchID key.
	 */
	public void deleteContentsForBatch(long multiReadScanBatchID, ArrayList idCodes) throws ServerArchipelException;

	public int deleteMultiReadBatchesConnectedTo(long workstationID) throws ServerArchipelException;

	public void doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException;

	public void doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException;

	/**
	 * screenType and operation are untyped ints and params a raw HashMap, the same kinds
	 * registerScannedTagsForMultiRead takes, so nothing checks their contents at compile time.
	 */
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int operation, HashMap params) throws ServerArchipelException;

	/**
	 * Takes its counts as plain ints; getBatchContentsForStackCheck returns the typed stack
	 * contents per batch id and stack number.
	 */
	public int doStackCheckProcessing(long multiReadScanBatchID, int noOfScannedElements, int rejected) throws ServerArchipelException;

	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException;

	public void executeTreatmentOnCleanroomBatch(CleanroomBatch cleanroomBatch, TreatmentType treatmentType) throws ServerArchipelException;

	public boolean existsActiveStopInRsc(long routeId, long date, long customerId, long deliveryPointId) throws ServerArchipelException;

	public boolean existsIDCodeRangeMarkedForGenerateCodes(int type, long businessUnitID) throws ServerArchipelException;

	public boolean existsUniqueItem(long processBusinessUnitID, String idCode, boolean flag) throws ServerArchipelException;

	public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException;

	/**
	 * Looks up by a note number, whereas getCountUniqueItemForPackingNote and
	 * hasDeliveryScansForPackingNote take a packing note id.
	 */
	public List findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long noteNumber) throws ServerArchipelException;

	public TreatmentScan findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	/**
	 * Takes an int and returns the code as a String; existsIDCodeRangeMarkedForGenerateCodes takes
	 * an int type and a business unit id.
	 */
	public String generateIdCode(int number) throws ServerArchipelException;

	/**
	 * Takes more than twenty positional arguments, many of them long or raw ArrayList, so swapping
	 * two of the same type still compiles and the order has to match exactly.
	 * customerDeliveryPoints is an Object and deliveryPointsPerCustomerAndRouteControlId a raw
	 * HashMap, so their contents are not type-checked.
	 */
	public ArrayList generatePackingNoteFromShipmentList(CallbackObject callbackObject, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long deliveryDate, long processingPlantDepartmentId, ArrayList deliveryScans, Object batchJobContent, String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, Object customerDeliveryPoints, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDate, HashMap deliveryPointsPerCustomerAndRouteControlId, ArrayList woIDs, ArrayList shipmentListLineIDs) throws ServerArchipelException;

	public List getActiveTreatmentTypesForBatch() throws ServerArchipelException;

	/**
	 * One of the few lookups with a typed result, ArrayList<CleanroomBatch>, so no cast is needed.
	 */
	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The boolean filters are positional: showOnlyPool here, and showOnlyPool, includeCustomers
	 * and showOnlyTracking in that order in getAllContentsForOutscanBatch.
	 */
	public ArrayList getAllContentsForBatch(long multiReadScanBatchID, boolean showOnlyPool) throws ServerArchipelException;

	public ArrayList getAllContentsForInscanContinuousBatch(long multiReadScanBatchID) throws ServerArchipelException;

	public ArrayList getAllContentsForRewashContinuousBatch(long multiReadScanBatchID) throws ServerArchipelException;

	public ArrayList getAllContentsForOutscanBatch(long multiReadScanBatchID, boolean showOnlyPool, boolean includeCustomers, boolean showOnlyTracking) throws ServerArchipelException;

	public ArrayList getAllContentsForOutscanPoolBatch(long multiReadScanBatchID) throws ServerArchipelException;

	/**
	 * Keyed by a unique item bundle id rather than the multi-read batch id its neighbours use.
	 */
	public ArrayList getAllContentsForOutscanPoolTrackingOnly(long uniqueItemBundleID) throws ServerArchipelException;

	/**
	 * Returns a raw Collection, not a List, so the caller cannot read entries by index.
	 */
	public Collection getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException;

	/** The customer allows exactly the rag reasons given (their IDs). */
	public void storeRagReasonsForCustomer(long customerID, java.util.List<Long> ragReasonIDs) throws ServerArchipelException;

	/**
	 * The products expected for the completeness check of the delivery date (millis) for the
	 * customer, department or route (-1 where not selected): [rows of [Product, int[] counts per
	 * column], int[] totals], null when nothing is expected.
	 */
	public ArrayList getExpectedUniqueItems(long dateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSortBatch, String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException;

	public ArrayList getAllResidualValueHistorys(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllTransactionsForWorkstation(long workstationID) throws ServerArchipelException;

	public ArrayList getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int number) throws ServerArchipelException;

	public ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	public ArrayList getAllUniqueItemFlags(long id, boolean flag) throws ServerArchipelException;

	/**
	 * Takes the same source wearer inventory, destination employment and finishing method ids as
	 * moveUniqueItems.
	 */
	public ArrayList getAllWorkOrdersForMoveUniqueItems(long sourceWearerInventoryID, long destEmploymentID, long destFinMethodID) throws ServerArchipelException;

	/**
	 * scanType is the same int key as in getShowFlagsPerDialog and getFlagSoundsForDialog; only
	 * this one also declares ScanException.
	 */
	public ArrayList getAndRefreshUniqueItemFlagsPerDialog(long uiID, int scanType) throws ServerArchipelException, ScanException;

	public int getAssembledQtyForPNL(long pPNCCnContract) throws ServerArchipelException;

	/**
	 * getAutoFlag takes an int and returns a Flag, while getAutomaticFlag takes a long event type
	 * and returns an AutomaticFlag.
	 */
	public Flag getAutoFlag(int number) throws ServerArchipelException;

	public AutomaticFlag getAutomaticFlag(long eventType) throws ServerArchipelException;

	/**
	 * Maps a flag id to its AutomaticFlag; getFlagID_LinkedToAutomaticFlag returns a flag id as a
	 * long from a long id.
	 */
	public AutomaticFlag getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException;

	/**
	 * Returns the BagTagScanInfo that processBagTagReceiveScan takes; pickUpDate is a long and the
	 * route is passed as an object.
	 */
	public BagTagScanInfo getBagTagInfoForReceiveScan(String idCode, long pickUpDate, Route route) throws ServerArchipelException;

	public BagTagScanInfo getBagTagScanInfo(String pInput) throws ServerArchipelException;

	public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(long batchId, int stackNr) throws ServerArchipelException;

	/**
	 * Returns an int box number for a garment batch id and item id; isCustomerScannedInBatch takes
	 * the same garment batch id.
	 */
	public int getBoxNumberInBatchForId(long garmentBatchID, long uniqueItemID) throws ServerArchipelException;

	public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException;

	public Collection getCleanroomBatchContents(SelectionCriteria conditions) throws ServerArchipelException;

	public LabelLayout getConfiguredLabelLayout(long customerId, long plantId, int labelType) throws ServerArchipelException;

	public LabelPrinter getConfiguredLabelPrinter(long id, long id2) throws ServerArchipelException;

	/**
	 * Returns the ContainerScanInfo that processContainerForContainerShippingScan takes, together
	 * with the packing notes and weights.
	 */
	public ContainerScanInfo getContainerInfoForScan(String idCode) throws ServerArchipelException, ScanException;

	public long getCountUniqueItemForPackingNote(long packingNoteID) throws ServerArchipelException;

	public long getFlagID_LinkedToAutomaticFlag(long id) throws ServerArchipelException;

	public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException;

	public long getIDCodeConfigurationTypeForProduct(String idCode, long processBusinessUnitID) throws ServerArchipelException;

	public BusinessUnit getInternalBUForProduct(long id, long id2, long id3) throws ServerArchipelException;

	/**
	 * Returns a single InternalValueHistory selected by criteria, not a list.
	 */
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException;

	public long getNextCleanroomBatchNumber() throws ServerArchipelException;

	public int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException;

	public long getNoOfExistingModifications(long uniqueItemId) throws ServerArchipelException;

	/**
	 * issueBegin and issueEnd are Strings, unlike the long dates elsewhere, so the compiler does
	 * not check their format.
	 */
	public long getNoOfScansPerCleanroomBatch(long plantId, String issueBegin, String issueEnd) throws ServerArchipelException;

	public int getNumberOfScannedBags(long workstationID, long scanDate) throws ServerArchipelException;

	public String getPrimaryOrSecondaryID(long lngIDuniqueItem, boolean primary) throws ServerArchipelException;

	/**
	 * Returns the ProductListPerCustomer that buyOut, ragUniqueItem and returnToStockUniqueItem
	 * take as an argument; useDate is a long.
	 */
	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long useDate) throws ServerArchipelException;

	public ArrayList getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long fromDate) throws ServerArchipelException;

	public ArrayList getResidualValueWithLinearDepreciation(UniqueItem uniqueItem, long referenceDate) throws ServerArchipelException;

	public UniqueItemRoute getRouteItemInformation(long uniqueItemID) throws ServerArchipelException;

	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException;

	public ArrayList getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException;

	/**
	 * The scans-and-counts queries share one signature shape, criteria in and raw ArrayList out,
	 * so the compiler cannot tell their results apart.
	 */
	public ArrayList getScansAndCountsPerCustomer(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getScansAndCountsPerDistributionPoint(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getScansAndCountsPerRoute(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getScansAndCountsPerRouteDate(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException;

	public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException;

	/**
	 * Returns the base type PersistentObject, so the caller casts to the concrete class;
	 * getUniqueItemInforForScansAndCounts does the same.
	 */
	public PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException;

	public UniqueBundle getUniqueBundleForPoolOutScan(String idCode, long customerID) throws ServerArchipelException, ScanException;

	/**
	 * emplSeqNr is a short, so an int value has to be cast when passed; getUniqueGarmentsPerWearer
	 * takes the same first three arguments.
	 */
	public ArrayList getUniqueGarmentsFlagsPerWearer(long wearerID, short emplSeqNr, WearerInventory wi, long uiID) throws ServerArchipelException;

	public ArrayList getUniqueGarmentsPerWearer(long wearerID, short emplSeqNr, WearerInventory wi) throws ServerArchipelException;

	public ArrayList getUniqueGarmentsPerWePLPC(long productListPerCustomerId, long wearerId, long plantId, long businessUnitId) throws ServerArchipelException;

	/**
	 * The ET variant takes an emblem template id and an onlyMissing switch, and the WOL variant a
	 * work order line id with no switch; shouldDetachEmblems takes both ids.
	 */
	public ArrayList getUniqueIemEmblemsToAttachET(long emblemTemplateID, long uniqueItemID, boolean onlyMissing) throws ServerArchipelException;

	public ArrayList getUniqueIemEmblemsToAttachWOL(long workOrderLineID, long uniqueItemID) throws ServerArchipelException;

	/**
	 * The overloads differ in the type of the first parameter, so a long id picks this one and an
	 * id code String picks the others; an int argument widens to long and lands here.
	 */
	public UniqueItem getUniqueItem(long id) throws ServerArchipelException;

	public UniqueItem getUniqueItem(String idCode, boolean checkRag) throws ServerArchipelException;

	/**
	 * Adds isOverAllUniqueGarmentID to the two-argument form; both booleans are positional, so
	 * swapping them still compiles.
	 */
	public UniqueItem getUniqueItem(String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException;

	public UniqueItem getUniqueItemForIssue(String idCode) throws ServerArchipelException;

	/**
	 * Both overloads begin with the same five source parameters. This one ends with a
	 * calledFromCheckInMonitor flag and a StockReservationPerGrade; the other ends with
	 * destination ids, code ranges, grade and overflow settings.
	 */
	public UniqueItem getUniqueItemForMoveStockWithinStockRoom(String idCode, long fromStockRoomID, long fromStockRoomLocationID, String fromStockRoomLocationRowCode, String fromStockRoomLocationLocationCode, boolean calledFromCheckInMonitor, StockReservationPerGrade srg) throws ServerArchipelException, ScanException;

	public UniqueItem getUniqueItemForMoveStockWithinStockRoom(String idCode, long fromStockRoomID, long fromStockRoomLocationID, String fromStockRoomLocationRowCode, String fromStockRoomLocationLocationCode, long toStockRoomID, long toStockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean stockCustomerRelated, boolean stockCustomerOwned, long stockRelatedCustomerID, boolean overflowLocation, boolean changeGrade, QualityGrade qualityGrade) throws ServerArchipelException, ScanException;

	public UniqueItem getUniqueItemForReturnToStock(String primaryID) throws ServerArchipelException;

	/**
	 * Takes six customer-related ids in a fixed order, all long, so a swapped pair still compiles.
	 */
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException, ScanException;

	/**
	 * Each overload adds one long argument, first the inscan date, then the pick list id. The
	 * UniqueItemScanInfo returned is the type that treatmentCheckNeeded and validateDeliveryNote
	 * take.
	 */
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException;

	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanDate) throws ServerArchipelException, ScanException;

	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanDate, long pickListID) throws ServerArchipelException, ScanException;

	public PersistentObject getUniqueItemInforForScansAndCounts(String idCode, long processingBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException;

	public int getVirtualNumberMultiRead(long multiReadScanBatchID) throws ServerArchipelException;

	public void handleUniqueItemAtCustomer(String idCode) throws ServerArchipelException;

	/**
	 * automaticFlag is an int here, while getAutomaticFlag takes a long event type.
	 */
	public boolean hasAutoFlagDefined(long uniqueItemID, int automaticFlag) throws ServerArchipelException;

	public boolean hasClone(CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	public boolean hasDeliveryScansForPackingNote(long aPackingNoteOID) throws ServerArchipelException;

	public boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException;

	public boolean isCustomerScannedInBatch(long garmentBatchID, long customerID) throws ServerArchipelException;

	public boolean isRag(String idCode) throws ServerArchipelException;

	/**
	 * Takes a BusinessUnit object, whereas existsIDCodeRangeMarkedForGenerateCodes takes the same
	 * kind of int type with a business unit id.
	 */
	public boolean isSecondaryIdCodeConfigured(int type, BusinessUnit businessUnit) throws ServerArchipelException;

	public boolean isUniqueItemReservationOK(long uniqueItemID, long workOrderLineID) throws ServerArchipelException;

	/**
	 * xPickListLineIds is a raw list; issueNonPoolItemFromStockWO and issuePoolItem take an
	 * isWorkOrderLineLinkedToPickList boolean alongside a PickListLine.
	 */
	public boolean isWorkOrderLineLinkedToPickList(long xWorkOrderLineId, ArrayList xPickListLineIds) throws ServerArchipelException;

	/**
	 * quantity is a long here but an int in the WO variants. A long passed there needs a narrowing
	 * cast that keeps only the low 32 bits, so 4294967297 becomes 1.
	 */
	public ArrayList issueNonPoolItemDirect(long deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean issueFromStock, String primaryIdCode, long quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList stockReservations, boolean issueDirectSubstituteAsFromStock, ArrayList uiFlagMissingModifications, long wearerEmploymentID, long customerID, long productListPerCustomerID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty) throws ServerArchipelException;

	/**
	 * workOrderID, startRentFrom, pickListID and referenceImmediateIssue are Object rather than
	 * primitives, so they can be passed as null, which a long could not.
	 */
	public ArrayList issueNonPoolItemDirectWO(long deliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, Object workOrderID, long wearerEmploymentID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate, boolean startDateShown, boolean endDateShown, boolean customerRelated, boolean issueFromStock, String primaryIdCode, int quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList stockReservations, boolean issueDirectSubstituteAsFromStock, long uniqueItemToBeReplacedId, ArrayList uiFlagMissingModifications, int optionSelected, Object pickListID, long pickListOriginID, String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty, Object referenceImmediateIssue) throws ServerArchipelException;

	/**
	 * Differs from issueNonPoolItemDirect in taking fromUniqueStock, a raw stockType list and
	 * updateUniqueItemProductSize. stockReservations, secondaryIDCode, stopID and dtoPhaseInQty
	 * also sit at other positions, so the two calls cannot share an argument order.
	 */
	public ArrayList issueNonPoolItemFromStock(long deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean issueFromStock, boolean fromUniqueStock, ArrayList stockType, String primaryIdCode, long quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, ArrayList stockReservations, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, boolean updateUniqueItemProductSize, boolean issueDirectSubstituteAsFromStock, ArrayList uiFlagMissingModifications, long wearerEmploymentID, long customerID, long productListPerCustomerID, long stopID, DTONumber2 dtoPhaseInQty, String secondaryIDCode) throws ServerArchipelException;

	/**
	 * Adds quantDirect, purchaseOrderLineID, a PickListLine and an int reference to the WO issue;
	 * quantity and quantDirect are both ints.
	 */
	public ArrayList issueNonPoolItemFromStockWO(long deliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, Object workOrderID, long wearerEmploymentID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate, boolean startDateShown, boolean endDateShown, boolean customerRelated, boolean issueFromStock, boolean fromUniqueStock, ArrayList stockType, String primaryIdCode, int quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList stockReservations, boolean updateUniqueItemProductSize, boolean issueDirectSubstituteAsFromStock, int quantDirect, long uniqueItemToBeReplacedId, ArrayList uiFlagMissingModifications, int optionSelected, Object pickListID, long pickListOriginID, DTONumber2 dtoPhaseInQty, String secondaryIDCode, long stopID, boolean isWorkOrderLineLinkedToPickList, long purchaseOrderLineID, PickListLine pickListLine, int reference, Object referenceImmediateIssue) throws ServerArchipelException;

	/**
	 * Takes forty positional arguments. workOrderID and pickListID are long here but Object in the
	 * WO issue methods, so passing such an Object on needs a cast and unboxing, which fails on
	 * null.
	 */
	public ArrayList issuePoolItem(boolean isUniqueItem, boolean isDirectIssue, boolean generateIDCodes, int quantity, long workOrderID, long workOrderLineID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String idCode, long codeLabelLayoutID, long nameLabelLayoutID, ArrayList emblemTemplateLines, long endDateFullRent, boolean customerOwned, boolean customerRelated, long uniqueItemID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, boolean itemWillBeSold, ArrayList stockReservations, int quantityDirect, boolean fromUniqueStock, long pickListID, long pickListOriginID, boolean isWorkOrderLineLinkedToPickList, PickListLine pickListLine, int reference, long purchaseOrderLineID, Object distributionPoint, Object referenceImmediateIssue, int chipItemsOption) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject, a raw list of ids, and source and destination ids; the increase,
	 * reduce and inactivate flags are adjacent booleans, so their order matters.
	 */
	public void moveUniqueItems(CallbackObject callbackObject, ArrayList ids, long sourceWearerInventoryID, long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseMaxInventory, boolean reduceMaxInventory, boolean inactivateSourceWearerInventory, boolean makeCustomerOwned, long reasonCodeID, long flagID, ArrayList pendingWO) throws ServerArchipelException;

	public void processBagTagReceiveScan(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException;

	public void processContainerForContainerShippingScan(ContainerScanInfo containerScanInfo, ArrayList packingNotes, long shippingDate, double realWeight, double calculatedWeight, long weightOverrideSystemUser_ID) throws ServerArchipelException;

	/**
	 * validate and process are separate booleans, as in processIDCodesIssueFromStock, so a call
	 * can set either or both.
	 */
	public ArrayList processIDCodes(long customerID, long workOrderID, long workOrderLineID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, Object emblemTemplateLines, long endDateFullRent, boolean itemWillBeSold, boolean customerOwned, boolean customerRelated, ArrayList idCodes, boolean isDirectIssue, boolean isUniqueStock, boolean validate, boolean process, PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException;

	/**
	 * Here startRentFrom is an int while startDateRent and endDateRent are Objects, the reverse of
	 * their types in the issueNonPoolItem methods.
	 */
	public ArrayList processIDCodesIssueFromStock(ArrayList idCodes, long workOrderLineID, long workOrderID, long businessUnitID, long reasonCodeID, long issuedQualityGradeID, long requiredQualityGradeID, boolean customerRelated, int startRentFrom, boolean issueAsLeaseItem, Object startDateRent, Object endDateRent, boolean putMissingFlag, long codeLabelLayoutID, long nameLabelLayoutID, Object emblems, int optionSelected, Customer customer, int workOrderOrigin, boolean validate, boolean process) throws ServerArchipelException;

	public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException;

	/**
	 * Returns a HashMap keyed by Long with raw ArrayList values, the only keyed result in this
	 * interface; pnl is a PackingNoteLine, as in processOutScanBundleOnDeliveryNote.
	 */
	public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long packingNoteID, boolean setPutUpType) throws ServerArchipelException, ScanException;

	/**
	 * Takes fifteen positional arguments mixing long dates and ids. cleanroomBatchNumber is a
	 * String here although getNextCleanroomBatchNumber returns a long, and a CleanroomBatch object
	 * is passed as well.
	 */
	public ArrayList processScan(long uiID, ArrayList scanFlags, int scanType, boolean accept, String cleanroomBatchNumber, long inscanDate, long qualityTestType_ID, long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopID, CleanroomBatch cleanroomBatch, String customerContainer, double productWeight) throws ServerArchipelException, ScanException;

	/** The free active stock location for the mat of the storage scan processed last (scan type 14). */
	public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException;

	/** The mat of the storage scan processed last is stored in the location. */
	public void processStorageScan(long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException;

	/**
	 * The active stock deliveries (ActiveStockDelivery) of the route control that the mat station scans out on, one a
	 * line of its delivery notes at status 10 or 20 (made for the lines that have none yet), with the line, its
	 * customer, product and size for display: mode 1 (outscan from storage) the lines of products stored on active
	 * stock locations, mode 2 (outscan per route) the lines of put-up type 4.
	 */
	public ArrayList getActiveStockDeliveries(long routeControlID, int mode) throws ServerArchipelException;

	/** The active stock delivery that the session's next outscans of the mode (scan type 15 or 16) book on. */
	public void setActiveStockOutscanDelivery(long activeStockDeliveryID, int mode) throws ServerArchipelException;

	/**
	 * The treatment scan of the item; 2 when the item stays on the packing note of its last outscan,
	 * otherwise 0 (or 1 when there was no outscan to take back).
	 */
	public int processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, long treatmentDate) throws ServerArchipelException, ScanException;

	/**
	 * Keyed by a long pick-up date and a workstation id, like getNumberOfScannedBags with its
	 * scanDate.
	 */
	public void quitScanBagTag(long pickUpDate, long workstationID) throws ServerArchipelException;

	/**
	 * ragNonUniqueItem and ragNonUniqueItemNoWait take an identical parameter list, so a caller
	 * switches between them by name alone; the same holds for the two returnToStockNonUniqueItem
	 * methods.
	 */
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragReason, boolean customerRelated, int normLifeTime, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException;

	public void ragNonUniqueItemNoWait(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragReason, boolean customerRelated, int normLifeTime, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException;

	/**
	 * returnToStockUniqueItem has the same order minus the RagReason. enteredPercentage comes
	 * before calculatedPercentage here but after it in ragNonUniqueItem; both are doubles, so a
	 * swapped pair compiles unnoticed.
	 */
	public void ragUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException;

	public int registerScannedTagsForMultiRead(int screenType, List idCodes, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, HashMap params, boolean isContainer) throws ServerArchipelException;

	/**
	 * Adds showVirtualBundles as an eighth argument and is otherwise identical to the form above.
	 */
	public int registerScannedTagsForMultiRead(int screenType, List idCodes, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, HashMap params, boolean isContainer, boolean showVirtualBundles) throws ServerArchipelException;

	public CleanroomBatch rejectCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException;

	public void releaseWorkstationForGarmentBatch(long garmentBatchID) throws ServerArchipelException;

	public void removeUniqueItemFlag(long customer_ID) throws ServerArchipelException;

	/**
	 * qualityID is a long id here, whereas returnToStockUniqueItem takes QualityGrade objects;
	 * stockRoomID and a raw locations list follow normLifeTime.
	 */
	public void returnToStockNonUniqueItem(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long qualityID, boolean customerRelated, int normLifeTime, long stockRoomID, ArrayList locations, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException;

	public void returnToStockNonUniqueItemNoWait(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long qualityID, boolean customerRelated, int normLifeTime, long stockRoomID, ArrayList locations, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException;

	public void returnToStockUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, QualityGrade prevQuality, ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException;

	/**
	 * Takes a primary id code string and returns an int, as undoOutscan does with its extra
	 * outScanNoDelivery int.
	 */
	public int rewashFromOutscanSortBatch(String primaryID) throws ServerArchipelException;

	public void setScanMode(int batchMode, String currentBatchNo) throws ServerArchipelException;

	public void setToCompletedGarmentBatch(long garmentBatchID) throws ServerArchipelException;

	/**
	 * Takes the item, emblem template and work order line ids together, combining the keys of the
	 * ET and WOL attach lookups.
	 */
	public boolean shouldDetachEmblems(long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException;

	public void storeWashCycleNumber(long batchID, String washCycleNumber) throws ServerArchipelException;

	/** Gives the item the flags (the complete list of its active flags): new ones are put on, missing ones taken off. */
	public void storeAllUniqueItemFlags(long uniqueItemID, ArrayList flags) throws ServerArchipelException;

	/** Imports the lines of offline outscan files (see ScanProcesses.processOfflineScan), reporting to the callback. */
	public void processOfflineScan(CallbackObject callbackObject, ArrayList lines) throws ServerArchipelException;

	/**
	 * pDialogPressed is a plain int, and pUISI is the UniqueItemScanInfo that
	 * getUniqueItemInfoForScan returns.
	 */
	public int treatmentCheckNeeded(int pDialogPressed, UniqueItemScanInfo pUISI) throws ServerArchipelException;

	public int undoOutscan(String primaryID, int outScanNoDelivery) throws ServerArchipelException;

	public void undoRag(RaggedItem raggedItem) throws ServerArchipelException;

	/**
	 * existsUniqueItem checks by id code and business unit too, but lists the business unit first
	 * and adds a flag, so the two argument orders differ.
	 */
	public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException;

	/**
	 * statusCode is a String, unlike the int status codes of the batch and reader updates next to
	 * it.
	 */
	public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusCode) throws ServerArchipelException;

	public void updateStatusForAttendedUhfReaderConfiguration(long uhfReaderConfigurationID, int status) throws ServerArchipelException;

	public void updateStayStatus(long plantId) throws ServerArchipelException;

	public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem) throws ServerArchipelException;

	public String useAtAnotherWorkstation(long id) throws ServerArchipelException;

	/**
	 * Takes a UniqueItemScanInfo and a PackingNote, while validateDeliveryNote_UniqueItem starts
	 * from an id code, returns such a scan info and also declares ScanException.
	 */
	public ArrayList validateDeliveryNote(UniqueItemScanInfo uisi, Customer selectedCustomer, PackingNote pn, boolean isReturn) throws ServerArchipelException;

	public UniqueItemScanInfo validateDeliveryNote_UniqueItem(String idCode, Customer customer, PackingNote pn, int scanType) throws ServerArchipelException, ScanException;
}
