/*
 * Declares the server calls for stock rooms: their locations and location types, stock quantities
 * and reservations per grade, receiving into stock (by hand, from purchase orders, from push
 * orders and through the check-in monitor), pick lists, stock value (FIFO and average purchase
 * price), internal supply chains and purchase requisitions. Every method but
 * destroySearchLocationDataContainer declares ServerArchipelException; a few also declare
 * PickListLockedException, StockRoomLockedException, UniqueOptimizedPickListException or
 * ScanException. The lock calls pair with release calls on the same id, and the check-in monitor
 * reads DTO lines that the matching correct, prepare and put-away calls take back. Most results
 * are raw lists whose row type only the implementation fixes.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Country;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.PickListLockedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.StockRoomLockedException;
import obvatia.exceptions.UniqueOptimizedPickListException;
import obvatia.util.SelectionCriteria;

/**
 * Remote interface of the stock room manager.
 */
public interface IStockRoomMgr extends IGenericManager {

	/**
	 * Takes a parent id and the whole raw list of stock rooms in one call; loadSRBU reads a single
	 * StockRoomServicingBU back for one stock room and business unit.
	 */
	void storeAllStockRoomsServicingBU(long parentID, ArrayList stockrooms) throws ServerArchipelException;

	ArrayList getAllBusinessUnits(long stockroomID) throws ServerArchipelException;

	/**
	 * This overload returns a typed ArrayList<StockRoomLocation>; the four-argument overload also
	 * takes the locations already selected and a receiveItems flag, but returns a raw list.
	 */
	ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException;

	long getUsedVolum(long stockroomLocationID) throws ServerArchipelException;

	/**
	 * Adds the alsoNonUnique flag to the one-argument overload; getUsedVolumNonUniqueSQ is a
	 * separate call for the same location id.
	 */
	long getUsedVolum(long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException;

	ArrayList getAllProductsPerStockRoomLocation(long stockroomLocationID) throws ServerArchipelException;

	/**
	 * Adds the showZeroQty flag to the one-argument overload.
	 */
	ArrayList getAllProductsPerStockRoomLocation(long stockroomLocationID, boolean showZeroQty) throws ServerArchipelException;

	/** The sizes in stock at the stock room location; product -1 for any product. */
	ArrayList getAllSizesPerStockRoomLocation(long stockroomLocationID, long productID) throws ServerArchipelException;

	ArrayList getAllProductsPerStockRoom(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, boolean allProducts) throws ServerArchipelException;

	/**
	 * Takes the same laundryOwned flag and customerRelatedID as getAllProductsPerStockRoom,
	 * narrowed to one product id, and returns only a PersistentObject.
	 */
	PersistentObject getProductPerStockRoom(long stockroomID, boolean laundryOwned, long customerRelatedID, long productID) throws ServerArchipelException;

	/**
	 * Takes the stock definition items as a raw list and a perGrade flag, so the rows may come per
	 * grade.
	 */
	ArrayList getAllSizesPerStockRoom(ArrayList stockDefinitionItems, boolean perGrade) throws ServerArchipelException;

	void deleteStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getUniqueItemsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException;

	ArrayList getWorkOrderReservationsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException;

	/**
	 * Adds a SelectionCriteria to the one-argument overload.
	 */
	ArrayList getWorkOrderReservationsPerStock(long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the StockDefinitionPerItem object rather than its id, plus the transitIN flag.
	 */
	ArrayList getWorkOrderReservationsPerStockTransitItems(StockDefinitionPerItem stockDefinitionPerItem, boolean transitIN) throws ServerArchipelException;

	boolean existItemsInStock(long productID) throws ServerArchipelException;

	boolean existStandardLocations(long productID) throws ServerArchipelException;

	ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID) throws ServerArchipelException;

	/**
	 * Returns an int, while getAvailableStock and getActualStock return longs.
	 * qtyWithModifications and subtractReserved are independent flags.
	 */
	int getAvailableUniqueStockQuantity(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException;

	/**
	 * Takes both a primaryID string and a uniqueItemID, three Modification objects, a LabelLayout,
	 * the stockRoomLocations and quantities lists side by side, stock transfer header and line
	 * ids, a lot number and the undoPickAndReturnToStock flag. It returns a typed
	 * ArrayList<PrintQueue>.
	 */
	ArrayList<PrintQueue> receiveItemIntoStock(boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, long stockTransferLineID, boolean undoPickAndReturnToStock) throws ServerArchipelException;

	/**
	 * The input is typed as ArrayList<UniqueItem>, but the result is a raw list.
	 */
	ArrayList receiveItemsFromPushOrder(ArrayList<UniqueItem> items, long stockRoomID) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationRows(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The only call in this interface that declares no checked exception. It takes no handle, so
	 * it can only act on the container that getSearchLocationDataContainer left on the server
	 * side.
	 */
	void destroySearchLocationDataContainer();

	/**
	 * Takes the unfinished size and the hasAlternativeSize flag next to the usual stock keys, and
	 * the work order line id last.
	 */
	ArrayList getMixedStockReservationsPerGrade(long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelated, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException;

	long getNUQuantityOnStock(long productID, long sizeID, long customerID, int priorityGrade, long unfinishedSizeID, boolean addAlternativeSizes, long stockroomId) throws ServerArchipelException;

	StockRoom getStockRoomWithHigherPriorityForWOL(long buID, long workOrderLineID) throws ServerArchipelException;

	/**
	 * onlyNotUnique is the last argument; the quality grade is passed as an id here, not as a
	 * priority.
	 */
	long getActualStock(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean onlyNotUnique) throws ServerArchipelException;

	int getAvailableNUQuantityForWO(long workOrderLineID) throws ServerArchipelException;

	/**
	 * The customer id and the customerOwned flag come in the reverse order from
	 * getAvailableUniqueStockQuantity. Their types differ, so a swapped call fails to compile
	 * rather than passing wrong values.
	 */
	boolean stockReservationExists(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long relatedCustomerID, boolean customerOwned, boolean qtyWithModifications) throws ServerArchipelException;

	ArrayList getAllStockRoomsServiceOneBUForCombo(BusinessUnit bu) throws ServerArchipelException;

	/**
	 * Of the combo lists, this one takes a BusinessUnit object with serviceEmblems and
	 * fromWorkOrder flags; the user group variants take a user id instead.
	 */
	ArrayList getAllStockRoomsServicedByBUForCombo(BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException;

	ArrayList getAllStockRoomsManagedByBU(BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupForCombo(long userID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupForCombo(long userID, BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByOrManagedByBU(long userID, BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(long userID, long stockRoomID) throws ServerArchipelException;

	/**
	 * Takes the already selected locations as a raw list beside the criteria and returns one
	 * boolean for them.
	 */
	boolean areLocationsStillValid(SelectionCriteria sc, ArrayList alreadySelectedSRL) throws ServerArchipelException;

	ArrayList getSizesReserved(long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly) throws ServerArchipelException;

	/**
	 * Adds a SelectionCriteria in front of the argument list of the other overload.
	 */
	ArrayList getSizesReserved(SelectionCriteria sc, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly) throws ServerArchipelException;

	boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException;

	int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException;

	/**
	 * The product is given by id and the stock owner by the customerOwned flag and the customer
	 * id.
	 */
	long getActualStockPerStandardLocation(long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException;

	String getStockType(long stockRoomLocationID) throws ServerArchipelException;

	void deleteStandardLocationPerSize(long standardLocationPerProductID, long sizeID) throws ServerArchipelException;

	ArrayList getAvailableStandardLocations(long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty) throws ServerArchipelException;

	void storeAllStandardLocationsPerProduct(ArrayList locations) throws ServerArchipelException;

	void deleteStockRoomSupplier(long stockroomID, long supplierID) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean for the same two ids that deleteStockRoomSupplier
	 * takes, as canDeleteStockRoomLocation also does.
	 */
	int canDeleteStockRoomSupplier(long stockRoomID, long supplierID) throws ServerArchipelException;

	void updateStockDefinitionItems(long supplierID, ArrayList stockdefinitionItems) throws ServerArchipelException;

	ArrayList getStockRoomSuppliersPerProduct(long stockRoomID, long productID) throws ServerArchipelException;

	ArrayList getStockRoomPurchaseOrders(long stockDefinitionPerItemID, long customerID, boolean onlyInProgress) throws ServerArchipelException;

	/**
	 * Returns the new ids as a typed ArrayList<Long>, although the input is a raw list.
	 */
	ArrayList<Long> insertStockDefinitionPerItems(ArrayList stockdefinitions) throws ServerArchipelException;

	ArrayList<ReceiveInStockHistory> getAllReceiveInStockHistorys(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Unlike the next overload, this one has no CallbackObject and adds the validate and process
	 * flags at the end.
	 */
	ArrayList receiveIdCodesIntoStockPO(boolean forUnique, boolean isGenerate, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, long customerID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, LabelLayout labelLayout, long supplierID, boolean recordPasiveStock, long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber, ArrayList<String> idCodesList, boolean validate, boolean process) throws ServerArchipelException;

	ArrayList receiveIdCodesIntoStockPO(CallbackObject pl, boolean forUnique, boolean isGenerate, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, long customerID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, LabelLayout labelLayout, long supplierID, boolean recordPasiveStock, long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber, ArrayList<String> idCodesList) throws ServerArchipelException;

	/**
	 * Takes a single primaryID and uniqueItemID instead of a list of ID codes, plus the supplier
	 * delivery note number.
	 */
	ArrayList receiveItemIntoStockPO(boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, long customerID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, LabelLayout labelLayout, long supplierID, boolean recordPasiveStock, long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber, String supplierDelNoteNumber) throws ServerArchipelException;

	/**
	 * The three getAvailableStock overloads grow step by step: the second adds
	 * debtorOrMasterAccountID, the third also adds the int originWO. getQuantityPickableForWOL
	 * takes the third list with a work order line id in front.
	 */
	long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID, boolean woForWearers) throws ServerArchipelException;

	long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, boolean woForWearers) throws ServerArchipelException;

	long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationLocations(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns only the long id for the same stock room, row code and location code that
	 * getStockRoomLocation takes.
	 */
	long getStockRoomLocationID(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException;

	int getStockQuantityPerLocation(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerID) throws ServerArchipelException;

	/**
	 * customerOwned is a boxed Boolean, so null is a third value beside true and false;
	 * stockInventoryCloseLocation takes the same first seven arguments.
	 */
	ArrayList getUniqueItemsForCorrection(long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned, boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId) throws ServerArchipelException;

	ArrayList getStockQuantitiesForCorrection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the changed stock quantities as one raw list.
	 */
	void correctStockQuantities(ArrayList changedStockQuantities) throws ServerArchipelException;

	StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, long customerID, boolean customerOwned, long qualityGradeID) throws ServerArchipelException;

	long getLastChangedDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

	long getSumOfQtyCounted(long stockReservationPerGradeID) throws ServerArchipelException;

	void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode, long stockRoomLocationID, boolean addToExistingQuantity) throws ServerArchipelException;

	/**
	 * Adds a correctionDate as a long to the other overload; qty is an int and
	 * addToExistingQuantity is a separate flag.
	 */
	void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode, long stockRoomLocationID, boolean addToExistingQuantity, long correctionDate) throws ServerArchipelException;

	boolean existAnotherStockQuantityForReservation(StockQuantity stockQuantity) throws ServerArchipelException;

	boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException;

	ArrayList getAllStockValueFifoGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllStockValueFifoDetails(long stockRoomID, long productID, long sizeID, long customerID, boolean showEntireHistory, SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getStockValueFifo(long id) throws ServerArchipelException;

	void updateStockValueFifo(StockValueFifo obj) throws ServerArchipelException;

	/**
	 * The new quantity is a long and the new piece value a double, with a remark.
	 */
	void splitStockValueFifo(StockValueFifo svf, long newQty, double newPieceValue, String remark) throws ServerArchipelException;

	/**
	 * The size range comes as the two size codes minSize and maxSize; inventoryWriteOffStockValue
	 * takes the same range and adds a new piece value and a remark.
	 */
	ArrayList getActualStockValueFifo(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID) throws ServerArchipelException;

	void inventoryWriteOffStockValue(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID, double newPieceValue, String remark) throws ServerArchipelException;

	StockRoom getDefaultStockroomForReturnEmblem(long productID, long sizeID) throws ServerArchipelException;

	long getActualStockForReplace(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException;

	StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationWithSPL(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Each range is given as a min and max pair: stock room, location, product code and size code.
	 * testRun is last. moveStockProcessCloseInvenory takes the same list without bGeneralStock.
	 */
	void moveStockProcess(CallbackObject progress,long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID, boolean testRun) throws ServerArchipelException;

	boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException;

	boolean existsWorkOrderlineReservation(SelectionCriteria sc) throws ServerArchipelException;

	void deleteLocationTypeStockroom(long stockRoomID, long locationTypeID) throws ServerArchipelException;

	PersistentObject getLocationTypeStockroom(long stockRoomID, long locationTypeID) throws ServerArchipelException;

	ArrayList getAvailableLocationTypesStockroom(long stockRoomID) throws ServerArchipelException;

	/**
	 * insert is a flag, so one call both inserts and updates, and stockStore is a second flag; the
	 * result is a long.
	 */
	long insertUpdateLocationType(PersistentObject po,long parentID,boolean insert, boolean stockStore) throws ServerArchipelException;

	ArrayList getAllLocationTypesStockroom(long stockRoomID) throws ServerArchipelException;

	boolean existDefectItemsInStock(long stockRoomID) throws ServerArchipelException;

	boolean canDeleteStockRoomLocationType(long stockRoomID, long locationTypeID) throws ServerArchipelException;

	/**
	 * Returns an int, while canDeleteStockRoomLocationType returns a boolean.
	 */
	int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException;

	long getUsedVolumNonUniqueSQ(long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getAllStockValueAvgppGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The date range comes as two longs, l_dateFrom and l_dateTo, beside showEntireHistory.
	 */
	ArrayList getAllStockValueAvgppDetails(long stockRoomID, long productID, long sizeID, long customerID, long qualityGradeID, boolean showEntireHistory, long l_dateFrom, long l_dateTo, SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getStockValueAvgpp(long stockValueAvgppID) throws ServerArchipelException;

	ArrayList getActualStockValueAvgpp(long stockRoomID, long productID, long sizeID, long qualityGradeID, long customerID) throws ServerArchipelException;

	/**
	 * The sizes and grades can each be taken whole through allSizes and allGrades or bounded by
	 * code ranges.
	 */
	ArrayList getAllStockroomsStockValueAvgpp(long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String sizeCodeFrom, String sizeCodeTo, String gradeCodeFrom, String gradeCodeTo) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(long stockroomID, long locationTypeID, String area, boolean overflowLocations, long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID) throws ServerArchipelException;

	ArrayList getAllProductsForMoveStockWithinStockroom(long stockRoomLocationID, String productCodeFrom, String productCodeTo, String sizeCodeFrom, String sizeCodeTo, int stockGradeType, boolean stockCustomerRelated, boolean stockCustomerOwned, long stockCustomerID) throws ServerArchipelException;

	/**
	 * Takes the product and size code ranges, the source location and the target location type and
	 * location, the grade change, and lists of unique item ids and non-unique items. The second
	 * moveStockProcessCloseInvenory overload takes a similar list without bGeneralStock and
	 * calledFromCheckInMonitor.
	 */
	void moveStockWithinStockroomProcess(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely, String productCodeFrom, String productCodeTo, String sizeCodeFrom, String sizeCodeTo, int gradeType, int stockTypeID, boolean stockCustomerRelated, boolean stockCustomerOwned, boolean bGeneralStock, long stockCustomerID, long toStockRoomLocationTypeID, long toStockRoomLocationID, boolean bOverflowLocations, boolean changeQualityGrade, QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, ArrayList uniqueItemIDs, ArrayList nonUniqueItems, boolean isFromLocTypeService, boolean isToLocTypeService, boolean calledFromCheckInMonitor) throws ServerArchipelException;

	/**
	 * Takes only the source location, a reason code, the unique item ids and isFromLocTypeService,
	 * and returns a raw list.
	 */
	ArrayList moveStockWithinStockroomProcessQuickScan(CallbackObject progress, long fromStockRoomLocationID, long reasonCodeID, ArrayList uniqueItemIDs, boolean isFromLocTypeService) throws ServerArchipelException;

	ArrayList getAllLocationTypesPerStockroom(long stockRoomID) throws ServerArchipelException;

	ArrayList getAllLocationTypesPerStockroom(long stockRoomID, boolean locationOverflowPick) throws ServerArchipelException;

	/**
	 * The current value and quantity and the old piece value come as strings, while the new piece
	 * value is a double; canCommit is the last flag.
	 */
	void updateAvgPrices(CallbackObject pl, long businessUnitID, boolean allSizes, boolean allQuality, String sizeCodeFrom, String sizeCodeTo, String qualityCodeFrom, String qualityCodeTo, String productCode, long productID, long currencyID, String actualValue, String actualQty, int typeOfStockID, String customerName, long ownCustomerID, String oldPieceValue, double newPieceValue, long reasonCodeID, String remark, boolean canCommit) throws ServerArchipelException;

	/**
	 * justFirstRecord limits the result to one row.
	 */
	ArrayList getAllStockRoomsByPriorities(SelectionCriteria sc, BusinessUnit bu, boolean justFirstRecord) throws ServerArchipelException;

	StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException;

	ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(String plantNrFrom, String plantNrTo, long userID) throws ServerArchipelException;

	ArrayList getAllStockRoomsLinkedToPlant(Plant plant, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList getProductsInStockForGrid(SelectionCriteria criteria) throws ServerArchipelException;

	ArrayList getAllPickListsForCombo(SelectionCriteria sc) throws ServerArchipelException;

	PickList getPickListForPickingScan(long pickListID) throws ServerArchipelException;

	/**
	 * Adds the idAsParameter flag to the one-argument overload.
	 */
	PickList getPickListForPickingScan(long pickListID, boolean idAsParameter) throws ServerArchipelException;

	/**
	 * Besides ServerArchipelException it declares PickListLockedException, which the caller must
	 * handle apart; releasePickList takes the same pick list id.
	 */
	void lockPickListForWorkStation(long pickListID) throws PickListLockedException, ServerArchipelException;

	void releasePickList(long pickListID) throws ServerArchipelException;

	StockValueDTO getProductValue(ArrayList prodList, long defaultSupplierID) throws ServerArchipelException;

	ArrayList<StockValueDTO> getValuesForProducts(ArrayList prodList, long defaultSupplierID) throws ServerArchipelException;

	/**
	 * getTransitInOut, getPicked and getAllocations share the same key arguments, but unique is an
	 * int in the first two and a boolean in getAllocations.
	 */
	long getTransitInOut(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique, boolean defectItem) throws ServerArchipelException;

	long getPicked(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem) throws ServerArchipelException;

	long getAllocations(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique, boolean defectItem) throws ServerArchipelException;

	StockRoom getStockRoomHighestPriorityForBU(long buID) throws ServerArchipelException;

	ArrayList getAllConfirmPickedItems(long pickListId) throws ServerArchipelException;

	void processWOForPickList(ArrayList workOrders) throws ServerArchipelException;

	ArrayList getAllPickListsToPrintForRouteStatusControls(ArrayList routeControlIds) throws ServerArchipelException;

	boolean allPickListOrdersProcessed(ArrayList originList, ArrayList stockRoomList) throws ServerArchipelException;

	boolean isPickListLineRelated(String table, long link_id) throws ServerArchipelException;

	/**
	 * The only call here that also declares ScanException. It takes the ID code and quantity
	 * together with the pick list, line and line location ids.
	 */
	void processConfirmPicking(boolean isPickedWithDifferences, String IDCode, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID) throws ServerArchipelException, ScanException;

	/**
	 * Takes the pick list and line ids and the quantity, without an ID code.
	 */
	void processCompletePicking(long pickListID, long pickListLineID, int quantity, boolean pickedWithDifferences) throws ServerArchipelException;

	int getAllStockQuantityPerLocation(long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getStockRoomLocationTruck(long stockroomID, long truckID) throws ServerArchipelException;

	long getSumQtyNonUnique(long stockReservationPerGradeID) throws ServerArchipelException;

	Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException;

	void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity) throws ServerArchipelException;

	StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException;

	StockRoomLocation getStockRoomLocationsUI(long productID, long stockroomID, long sizeID, long customerRelatedID, boolean customerOwned, String newCode) throws ServerArchipelException;

	int getSumQtyPickedForStockDelivery(long workOrderLineID) throws ServerArchipelException;

	ArrayList getPickListsForMoveStops(long routeControlId) throws ServerArchipelException;

	ArrayList getAllStockTransactionsForInquiryStock(SelectionCriteria sc) throws ServerArchipelException;

	StockTransaction getStockTransactionForInquiryStock(long stocktransactionID) throws ServerArchipelException;

	String getStockroomPassword(long stockRoomID) throws ServerArchipelException;

	ArrayList getPickedQuantitiesForStockDelivery(long workOrderLineID, long qualityGradeID) throws ServerArchipelException;

	PersistentObject getPickList(long id) throws ServerArchipelException;

	boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException;

	boolean isLotReceived(long businessUnitID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException;

	ArrayList getAllStockRoomsTOM(int typeOfMerchandise, long plantID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByBUForCustomerProduct(long customer_id, long product_id) throws ServerArchipelException;

	/**
	 * This overload takes product, size and finishing method codes as strings; the other takes
	 * their ids and adds a business unit id.
	 */
	StockRoom getDefaultStockroomForPLPC(long customerID, String productCode, String sizeCode, String finishingMethodCode, long reasonCodeID, boolean checkExistingPLPC) throws ServerArchipelException;

	StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException;

	boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException;

	void disconnectProductsFromLocation(long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems) throws ServerArchipelException;

	/**
	 * Takes the argument list of the four-argument getAvailableLocations plus
	 * useStockRoomLocationArea, and returns a DTORemoteDataContainerInfo instead of rows.
	 */
	DTORemoteDataContainerInfo getSearchLocationDataContainer(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems, boolean useStockRoomLocationArea) throws ServerArchipelException;

	boolean existsStockRoomServicingBU(long stockRoomID, long processBUID) throws ServerArchipelException;

	void storeStockDefinitionItems(long supplierID, ArrayList stockdefinitionItemsForUpdate, ArrayList stockdefinitionItemsForInsert) throws ServerArchipelException;

	DTONumber getPriorityForActualStock(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException;

	ArrayList getAllStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException;

	/**
	 * Takes the same isNew flag and stock room id as getAllStockLabels and getEmptyStockLabels,
	 * and returns nothing.
	 */
	void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException;

	void updateStockLabels(ArrayList stockLabels) throws ServerArchipelException;

	ArrayList getEmptyStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException;

	/**
	 * Takes the stock room, dialog code, type of merchandise and an isGradeNew flag, and returns
	 * one boolean.
	 */
	boolean isAutoPrintStockReceptionSticker(long stockRoomID, String dialogCode, int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException;

	long getMinCustomerLinkID() throws ServerArchipelException;

	ArrayList getStockQuantities(SelectionCriteria sc) throws ServerArchipelException;

	StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) throws ServerArchipelException;

	boolean supplierProductDefined(long supplierID, long productID) throws ServerArchipelException;

	ArrayList<StockLabels> getAutoPrintPerStockroom(long stockRoomID, String dialogCode) throws ServerArchipelException;

	boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException;

	ArrayList getSupplierForCombo(long stockRoomID) throws ServerArchipelException;

	StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException;

	ArrayList getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException;

	boolean allPickListsProcessed(long stockroomId) throws ServerArchipelException;

	/**
	 * Adds the forPDA flag to the one-argument overload.
	 */
	boolean allPickListsProcessed(long stockroomId, boolean forPDA) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException;

	boolean stockInventoryCloseLocation(long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned) throws ServerArchipelException;

	/**
	 * Takes the same ranges as moveStockProcess without bGeneralStock.
	 */
	void moveStockProcessCloseInvenory(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, long reasonCodeID, boolean testRun) throws ServerArchipelException;

	/**
	 * Takes the stock and stock quantity lists as raw lists.
	 */
	void moveStockProcessCloseInvenory(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned, long stockRelatedCustomerID, long toLocationTypeID, long toStockRoomLocationID, boolean overflowLocation, boolean changeGrade, QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, ArrayList stockList, ArrayList stockQuantityList, boolean isFromLocTypeService, boolean isToLocTypeService) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID, String uniqueIDCode) throws ServerArchipelException;

	StockRoom getStockRoomHighestPriorityForCustomerBU(long customerID) throws ServerArchipelException;

	ArrayList getAllAreasForStockRoomLocation(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getStockRoomAreaCodes(long stockRoomID) throws ServerArchipelException;

	/**
	 * Besides ServerArchipelException it declares UniqueOptimizedPickListException; it takes the
	 * business unit, the stock room, an area code and a mobile device id.
	 */
	PickList generateUniqueOptimizedPickListFromPool(long businessunitId, long stockroomId, String areaCode, long mobileDeviceId) throws UniqueOptimizedPickListException, ServerArchipelException;

	ArrayList getDynamicPickListCollection(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getPickListInfoForAssignPDA(long pickListID) throws ServerArchipelException;

	void updatePickListAfterAssignToPDA(long pickListID, long mobileDeviceID) throws ServerArchipelException;

	void updatePickListAfterCancel(long pickListID) throws ServerArchipelException;

	/**
	 * release and updateTimestamp are independent flags.
	 */
	void updateInProcessAtWorkstation(PickList pickList, boolean release, boolean updateTimestamp) throws ServerArchipelException;

	ArrayList getAllPLLOriginForPickList(long plId) throws ServerArchipelException;

	ArrayList getPickListLinesItemsActiveStock(long pickListID) throws ServerArchipelException;

	ArrayList getPickListLinesItemsFromStock(long pickListID) throws ServerArchipelException;

	ArrayList getPickListLinesItemsFromStock(long pickListID, boolean areaCode) throws ServerArchipelException;

	ArrayList<PickList> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, boolean loadDetails) throws ServerArchipelException;

	/**
	 * Takes a purchase order number, while existTransForExportKardexShuttle takes a purchase order
	 * id.
	 */
	long exportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException;

	boolean existTransForExportKardexShuttle(long purchaseOrderID) throws ServerArchipelException;

	/**
	 * Besides ServerArchipelException it declares StockRoomLockedException;
	 * releaseStockRoomForPRGeneration takes the same stock room id.
	 */
	void lockStockRoomForPRGeneration(long stockRoomID) throws StockRoomLockedException, ServerArchipelException;

	void releaseStockRoomForPRGeneration(long stockRoomID) throws ServerArchipelException;

	long getWONumberForPL(long pickListId) throws ServerArchipelException;

	PickListLineOrigin getDefaultIssueQty(long pickListLineOriginId) throws ServerArchipelException;

	StockRoomServicingBU loadSRBU(long stockRoomID, long buID) throws ServerArchipelException;

	/** The business units the stock room serves (StockRoomServicingBU, with their business unit), by priority. */
	ArrayList getAllStockRoomServicingBUs(long stockRoomID) throws ServerArchipelException;

	void updateStockDifference(StockQuantity stockQuantity,long difference) throws ServerArchipelException;

	ArrayList getProdPerStockRoomDefineSupp(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID, boolean allProducts) throws ServerArchipelException;

	ArrayList getAllSizesPerStockPerNewUsedDefSupp(ArrayList stockDefinitionItems) throws ServerArchipelException;

	ArrayList getSupplierProduct(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getInfoForMoveStockWithinStockRoom(long fromLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, ArrayList uniqueItemIDs, long minStockroomID) throws ServerArchipelException;

	String getProductDescriptionForProduct(long productID) throws ServerArchipelException;

	ArrayList<StockroomOOSActions> getAllStockroomOOSActions(long stockRoomID) throws ServerArchipelException;

	ArrayList getEmptyStockroomOOSActions(long stockRoomID) throws ServerArchipelException;

	ArrayList<OOSRestriction> getAllRestrictions(long actionID) throws ServerArchipelException;

	void updateStockroomOOSActions(ArrayList stockOOSActions, boolean addMode) throws ServerArchipelException;

	void updateInternalSupplyChains(ArrayList iscList) throws ServerArchipelException;

	/**
	 * isRelatedCustomer is a boxed Boolean, so null is a third value beside true and false.
	 */
	boolean checkOutOfService(long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID) throws ServerArchipelException;

	ArrayList getCollectionForEmblemReservation(long workOrderLineEmblem_ID) throws ServerArchipelException;

	long getDefaultReasonForSDOPush() throws ServerArchipelException;

	ArrayList getSupplierAndCustomerForStockRoom(long stockroomID, int type) throws ServerArchipelException;

	/**
	 * The year is an int.
	 */
	ArrayList getStockroomNonBusinessDaysCollection(long stockroomID, int year) throws ServerArchipelException;

	void storeAllNonBusinessDaysForStockroom(ArrayList list) throws ServerArchipelException;

	/**
	 * Takes the first five arguments of getReservationsPerWorkOrderLine and adds a nonUnique flag.
	 */
	long getQuantityPickableForCustomerRelatedWOL(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID, boolean nonUnique) throws ServerArchipelException;

	long getQuantityPickableForWOL(long wolID,long customerID,boolean customerOwned,long productID,long sizeDefinitionID,int priority,boolean onlyNonUnique,boolean addModif, long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException;

	ArrayList getAllStockRoomsManagedByPlant(long plant_id) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject first, as the other batch calls do, and the selection, and returns
	 * nothing.
	 */
	void generatePurchaseRequisitions(CallbackObject pl,SelectionCriteria sc) throws ServerArchipelException;

	Supplier getInternalSupplierForStockroomCode(String stockroomCode) throws ServerArchipelException;

	ArrayList<OOSAction> getAllOOSActions() throws ServerArchipelException;

	/**
	 * isUpdate and updatePricesForOtherUsers are independent flags.
	 */
	void saveManualPurchaseRequisition(PurchaseRequisition pr,boolean isUpdate,boolean updatePricesForOtherUsers) throws ServerArchipelException;

	/**
	 * gradeCategory is an int, as in replaceInternalSupplyChains.
	 */
	void deleteInternalSupplyChains(long stockRoomID,long stockDefinitionPerItemID, int gradeCategory) throws ServerArchipelException;

	ArrayList getAllSuppliers(long stockroomID) throws ServerArchipelException;

	String getUserDescriptionForPurchaseOrderRepresentatives(long systemUserID) throws ServerArchipelException;

	String getFirstReceptionUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException;

	String getLastReceptionUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException;

	List<DTOPurchaseOrderApproval> getPurchaseOrderApprovalCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException;

	Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException;

	OrderPriority getDefaultPriorityForPurchaseOrderCategory(int orderCategory) throws ServerArchipelException;

	Country getCountryForStockroom(long stockroomID) throws ServerArchipelException;

	Country getCountryOfCustomer(long customerID) throws ServerArchipelException;

	List<DTOPOLineConfimation> getPOLineConfimationsCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * The first and last confirmation dates come back as java.sql.Timestamp values.
	 */
	Timestamp getFirstConfirmationDate(long purchaseOrderID) throws ServerArchipelException;

	String getFirstConfirmationUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException;

	Timestamp getLastConfirmationDate(long purchaseOrderID) throws ServerArchipelException;

	String getLastConfirmationUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException;

	/**
	 * Both the requisitions and the resulting purchase order headers are typed lists; the
	 * allowCombinationOfPurchaseCategories flag is the only option.
	 */
	ArrayList<PurchaseOrderHeader> generatePurchaseOrdersFromPRequisions(ArrayList<PurchaseRequisition> preqList, boolean allowCombinationOfPurchaseCategories) throws ServerArchipelException;

	ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long polID) throws ServerArchipelException;

	ArrayList<PurchaseOrderLineDetail> getPurchaseOrderLineDetails(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<Truck> getTruckStockLocations(long stockId) throws ServerArchipelException;

	List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException;

	/**
	 * Takes the same arguments as getCollectionForCheckInItemsFromPO.
	 */
	List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException;

	boolean hasCheckInLocation(long stockroomID, int shipTo) throws ServerArchipelException;

	/**
	 * Returns typed DTOCheckinMonitor rows for one stock room and stock room location.
	 */
	ArrayList<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines, long stockroomLocationID) throws ServerArchipelException;

	/**
	 * The lines are the List<DTOPurchaseOrderLine> type that getCollectionForCheckInItemsFromPO
	 * returns. The receipt number is a long, the supplier delivery note a string, and the result
	 * is a boolean.
	 */
	boolean checkInItemsInStockFromPO(PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, List<DTOPurchaseOrderLine> lines, long reasonCodeID, long receiptNumber, String supplierDelNoteNumber) throws ServerArchipelException;

	/**
	 * Takes the List<DTOCheckinMonitorCorrections> type that getCheckinHistoryLines returns.
	 */
	void correctCheckedInQuantities(StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, int typeOfMerchandise, long reasonCodeID, List<DTOCheckinMonitorCorrections> lines) throws ServerArchipelException;

	/**
	 * Takes the List<DTOCheckinMonitorLinkedWOLines> type that getCheckinWOLines returns.
	 */
	void prepareWOsBasedOnCheckedInQuantities(StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise, List<DTOCheckinMonitorLinkedWOLines> lines) throws ServerArchipelException;

	/**
	 * Takes the List<DTOCheckinMonitorReplenishment> type that getCheckinPutAwayLines returns.
	 */
	void putAwayItemsBasedOnCheckedInQuantities(StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, long stockReservationPerGradeID, int typeOfMerchandise, long reasonCodeID, List<DTOCheckinMonitorReplenishment> lines) throws ServerArchipelException;

	/**
	 * The location type column is passed as a string.
	 */
	StockRoomLocation getStandardStockRoomLocation(long stockroomID, String locationTypeColumn) throws ServerArchipelException;

	ArrayList loadStockRoomForScreen(StockRoom stockRoom) throws ServerArchipelException;

	ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;

	ArrayList<DTOCheckinMonitorCorrections> getCheckinHistoryLines(long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * The minimum future date comes as a long. This variant also takes a product id and leaves out
	 * the processing business unit that calculateExpectedDeliveryDateForExtendedCustomerService
	 * takes.
	 */
	DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(long stockRoomID, long customerID, long wearerID, long productID, long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID, int prewash, int typeOfMerchandise) throws ServerArchipelException;

	DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, long processingBusinessUnitID, int preWash, long departmentID, int typeOfMerchandise) throws ServerArchipelException;

	DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID, long customerID, long productID, long businessUnitID, long lminimumFutureDate, int prewash) throws ServerArchipelException;

	/**
	 * Takes the whole WorkOrder and returns the date as a long.
	 */
	long computeWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException;

	int getQuantityPreparedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException;

	int getQuantityReservedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException;

	String getInternalSupplyChainStockroomsAsString(StockReservationPerGrade srg) throws ServerArchipelException;

	/** The PO split criterion types of the item type (2 garments, 4 emblems), with their description in the session language. */
	ArrayList getAllPOSplitCriterionTypes(long itemType) throws ServerArchipelException;

	/** The internal suppliers (Supplier, loaded) of the parent at the definition level for the grade category, in their order. */
	ArrayList getInternalSupplyChainSuppliers(long parentID, int definitionLevel, int gradeCategory) throws ServerArchipelException;

	/**
	 * Replaces the internal supply chain of the grade category of the stock definition per item
	 * (when given, level 3) or else of the stock room (level 1) by the chains given, in one
	 * transaction.
	 */
	void replaceInternalSupplyChains(long stockRoomID, long stockDefinitionPerItemID, int gradeCategory, ArrayList iscList) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject and a typed List<PurchaseRequisition>, and returns nothing.
	 */
	void linkPurchaseRequisitionsToReplenishmentPO(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions) throws ServerArchipelException;

	List<ProductPerStock> getAllSizesNotInStockForExistingProduct(long productID, long stockroomID) throws ServerArchipelException;

	Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException;

	/**
	 * Takes the requisitions and the Supplier; getExternalSuppliersWithLinkedSupplierProducts
	 * returns List<Supplier> for a stock room, laundry product and laundry size.
	 */
	void selectPurchaseRequisitionAlternativeSupplier(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions, Supplier supplier) throws ServerArchipelException;

	List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long stockroomID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;

	/**
	 * Takes one requisition and an aggregated supplier product size id.
	 */
	void selectPurchaseRequisitionAlternativeSupplierProduct(PurchaseRequisition purchaseRequisition, long aggSupplierProductSizeID) throws ServerArchipelException;
}

