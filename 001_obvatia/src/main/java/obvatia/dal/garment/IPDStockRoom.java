/*
 * Declares the persistence operations for stock rooms, binding IPersistenceDelegate to StockRoom
 * and adding queries for products, sizes and stock quantities held in a room. It also covers the
 * stock rooms linked to business units, plants and user groups, along with suppliers, location
 * types, stock labels, purchase-order split criteria and out-of-service actions. Nearly every
 * method takes a Transaction first so that it can join the caller's unit of work. The stock-label
 * methods and createOrStore do not, and several newer methods declare SQLException instead of
 * ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.plant.BusinessUnit;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.LocationTypePerStockroom;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock room.
 */
public interface IPDStockRoom extends IPersistenceDelegate<StockRoom> {

	/**
	 * The caller supplies the Connection and PreparedStatement, and createOperation selects
	 * between creating and storing. It declares the broad Exception and returns a long.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Three getAllProductsPerStockRoom overloads narrow by an allProducts flag, a single
	 * productID, or both. The laundryOwned and customerRelatedID pair picks whose stock is read.
	 */
	ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, boolean allProducts) throws ServerArchipelException;

	ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID) throws ServerArchipelException;

	ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID, boolean allProducts) throws ServerArchipelException;

	/**
	 * Returns a single PersistentObject for one product rather than a list, so callers cast it.
	 */
	PersistentObject getProductPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, long productID) throws ServerArchipelException;

	String getDBColumnByProperty(String property);

	/**
	 * The perGrade flag here picks the breakdown that getAllSizesPerStockRoomPerGrade and
	 * getAllSizesPerStockRoomPerNewUsed offer as separate methods. All three take the raw list of
	 * stock definition items, which is passed in by the caller.
	 */
	ArrayList getAllSizesPerStockRoom(Transaction trans, ArrayList stockDefinitionItems, boolean perGrade) throws ServerArchipelException;

	ArrayList getAllSizesPerStockRoomPerGrade(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException;

	ArrayList getAllSizesPerStockRoomPerNewUsed(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException;

	/**
	 * Returns a long stock figure for one room, product, size and grade. storeNonUniquePerLocation
	 * is supplied by the caller, and onlyNotUnique restricts the count to non-unique stock.
	 */
	long getActualStock(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean storeNonUniquePerLocation, boolean onlyNotUnique) throws ServerArchipelException;

	/**
	 * getHighestPriority returns the priority as an int;
	 * getStockRoomWithHighestPriorityForBusinessUnit below returns the StockRoom itself for the
	 * same business unit ID.
	 */
	int getHighestPriority(Transaction trans, long businessUnitID) throws ServerArchipelException;

	long getMinCustomerLinkID(Transaction trans) throws ServerArchipelException;

	StockRoom getStockRoomWithHighestPriorityForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException;

	/**
	 * The combo-list queries below return raw ArrayLists of stock rooms. Each is scoped by a
	 * different owner: a BusinessUnit object, a user ID with or without a business unit, a plant
	 * code range, or a Plant and merchandise type.
	 */
	ArrayList getAllStockRoomsServiceOneBUForCombo(Transaction trans, BusinessUnit bu) throws ServerArchipelException;

	/**
	 * serviceEmblems and fromWorkOrder narrow which serviced stock rooms are listed for the
	 * business unit.
	 */
	ArrayList getAllStockRoomsServicedByBUForCombo(Transaction trans, BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException;

	/**
	 * Chooses a stock room for a business unit and a single work order line, returning the
	 * StockRoom or whatever the implementation yields when none qualifies.
	 */
	StockRoom getStockRoomWithHigherPriorityForWOL(Transaction trans, long buID, long workOrderLineID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID, BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(Transaction trans, String fromPlantCode, String toPlantCode, long userID) throws ServerArchipelException;

	ArrayList getAllStockRoomsLinkedToPlant(Transaction trans, Plant plant, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(Transaction trans, long userID, long stockRoomID) throws ServerArchipelException;

	/**
	 * Counts stock at one standard location for a product, scoped by customer ownership and
	 * customer ID.
	 */
	long getActualStockPerStandardLocation(Transaction trans, long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException;

	String getStockType(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getAllSuppliers(Transaction trans, long stockroomID) throws ServerArchipelException;

	/**
	 * insert selects between adding and updating the supplier under parentID; removeSupplier and
	 * canDeleteStockRoomSupplier below use the stock room and supplier IDs instead of an object.
	 */
	void insertUpdateSupplier(Transaction trans, PersistentObject po, long parentID, boolean insert) throws ServerArchipelException;

	void removeSupplier(Transaction trans, long stockRoomID, long supplierID) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean, so callers must know which values mean deletion is
	 * allowed.
	 */
	int canDeleteStockRoomSupplier(Transaction trans, long stockRoomID, long supplierID) throws ServerArchipelException;

	ArrayList getStockRoomSuppliersPerProduct(Transaction trans, long stockRoomID, long productID) throws ServerArchipelException;

	ArrayList getAllAvailableProducts(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Two getAvailableStock overloads; the longer adds originWO and woForWearers.
	 * prefferedStockroomID is spelled as declared and must be kept that way in implementations.
	 */
	long getAvailableStock(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID) throws ServerArchipelException;

	long getAvailableStock(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException;

	/**
	 * Takes nearly the same parameters as existsLowerGradeRequest further down, which adds a raw
	 * list of work order IDs and returns a boolean instead of a list.
	 */
	ArrayList getPhysicalAndReservedStock(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean addUnique, long processingStockRoomID, long workorderLineID) throws ServerArchipelException;

	boolean isStockRoomServiceEmblems(Transaction trans, long stockRoomID) throws ServerArchipelException;

	StockRoom getDefaultStockroomForReturnEmblem(Transaction trans, long productID, long sizeID, long qualitygradeID) throws ServerArchipelException;

	/**
	 * Returns a boxed Long, so callers unboxing it must be ready for a null result.
	 */
	Long getTotalAvailableStock(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * Uses the same min/max product and size code ranges, grade and customer flags as the
	 * move-stock queries, but returns only a boolean.
	 */
	boolean getReservationForStock(Transaction trans, long stockRoomID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo) throws ServerArchipelException;

	/**
	 * The overload below adds isCWS; both take a unique item ID and return the resulting
	 * StockQuantity.
	 */
	StockQuantity decreaseUniqueStock(Transaction trans, long uiID) throws ServerArchipelException;

	StockQuantity decreaseUniqueStock(Transaction trans, long uiID, boolean isCWS) throws ServerArchipelException;

	boolean isAlreadyStoredToLocation(Transaction trans, long fromStockRoomID, long toStockRoomID, long maxLocationTo) throws ServerArchipelException;

	boolean isStoredInMultipleLocation(Transaction trans, long prodID, long sizeID) throws ServerArchipelException;

	boolean isValidLocation(Transaction trans, long prodID, long sizeID, long maxLocationTo, boolean bChangeStockCustRelated, long changeCustomerNo) throws ServerArchipelException;

	/**
	 * This and getStockResForProcessNonUniqueStock below take an identical, long parameter list in
	 * the same order. Because many of the arguments are adjacent longs, booleans and Strings, the
	 * compiler will not catch arguments passed in the wrong order.
	 */
	ArrayList getProductsForProcessNonUniqueStock(Transaction trans, long fromStockRoomID, long toStockRoomID, long minLocationID, long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocationSysSetting) throws ServerArchipelException;

	ArrayList getStockResForProcessNonUniqueStock(Transaction trans,long fromStockRoomID, long toStockRoomID, long minLocationID,long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned,long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocation) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByOrManagedByBU(Transaction trans,long userID, BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllStockRoomsManagedByBU(Transaction trans,BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllLocationTypesStockroom(Transaction trans,long stockroomID) throws ServerArchipelException;

	/**
	 * Returns a long, while the other location-type updates return void; stockStore is an extra
	 * flag not present on insertUpdateSupplier.
	 */
	long insertUpdateLocationType(Transaction trans,PersistentObject po, long parentID, boolean insert, boolean stockStore) throws ServerArchipelException;

	void removeLocationTypeStockroom(Transaction trans,long stockRoomID,long locationTypeID) throws ServerArchipelException;

	LocationTypePerStockroom getLocationTypeStockroom(Transaction trans,long stockroomID, long locationtypeID) throws ServerArchipelException;

	ArrayList getAvailableLocationTypesStockroom(Transaction trans, long stockroomID) throws ServerArchipelException;

	boolean isBUServicingStockroom(Transaction trans, long stockRoomID, long businessUnitID) throws ServerArchipelException;

	ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID) throws ServerArchipelException;

	/**
	 * The overload without locationOverflowPick leaves that choice to the implementation.
	 */
	ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID, boolean locationOverflowPick) throws ServerArchipelException;

	boolean existDefectItemsInStock(Transaction trans, long stockRoomID) throws ServerArchipelException;

	boolean canDeleteStockRoomLocationType(Transaction trans, long stockRoomID, long locationTypeID) throws ServerArchipelException;

	/**
	 * justFirstRecord lets callers ask for just the first stock room in priority order for the
	 * business unit.
	 */
	ArrayList getAllStockRoomsByPriorities(Transaction trans, SelectionCriteria sc, BusinessUnit bu, boolean justFirstRecord) throws ServerArchipelException;

	/**
	 * getTransitInOut and getPicked take unique as an int, while getAllocations takes it as a
	 * boolean, so the same notion is passed with different types.
	 */
	long getTransitInOut(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique, boolean defectItem) throws ServerArchipelException;

	/**
	 * The overload below adds determineValuationMethod; both take a raw product list and a default
	 * supplier ID and return a StockValueDTO.
	 */
	StockValueDTO getProductValue(Transaction trans, ArrayList prodList, long defaultSupplierID) throws ServerArchipelException;

	StockValueDTO getProductValue(Transaction trans, ArrayList prodList, long defaultSupplierID, boolean determineValuationMethod) throws ServerArchipelException;

	long getPicked(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem) throws ServerArchipelException;

	long getAllocations(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique, boolean defectItem) throws ServerArchipelException;

	boolean isBUManagedByStockroom(Transaction trans, long stockRoomID, long buID) throws ServerArchipelException;

	String getStockroomPassword(Transaction trans, long stockRoomID) throws ServerArchipelException;

	ArrayList getAllStockRoomsTOM(Transaction trans, int typeOfMerchandise, long plantID) throws ServerArchipelException;

	/**
	 * The longer overload adds a business unit ID. getStatementForDefaultStockroomForPLPC further
	 * down takes the same key plus a java.sql.Date.
	 */
	StockRoom getDefaultStockroomForPLPC(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkAlsoPLPC) throws ServerArchipelException;

	StockRoom getDefaultStockroomForPLPC(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkAlsoPLPC, long businessUnitID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByBUForCustomerProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	long getSizeStarID(Transaction trans) throws ServerArchipelException;

	StockRoom getCodeAndName(Transaction trans, long stockroomID) throws ServerArchipelException;

	/**
	 * Returns the JDBC PreparedStatement itself rather than a StockRoom, and declares SQLException
	 * as well as ServerArchipelException.
	 */
	PreparedStatement getStatementForDefaultStockroomForPLPC(Transaction trans, Date currentDate, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkAlsoPLPC) throws ServerArchipelException, SQLException;

	/**
	 * Only getAllStockLabels takes a Transaction; getEmptyStockLabels, fillTable and
	 * updateStockLabels below do not, so they cannot join a caller's Transaction through their
	 * parameters.
	 */
	ArrayList getAllStockLabels(Transaction trans, boolean isNew, long stockRoomID) throws ServerArchipelException;

	ArrayList getEmptyStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException;

	void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException;

	void updateStockLabels(ArrayList stockLabels) throws ServerArchipelException;

	/**
	 * dialogCode, typeOfMerchandise and isGradeNew together decide the answer for one stock room;
	 * getAutoPrintPerStockroom below returns the typed label list for a room and dialog code.
	 */
	boolean isAutoPrintStockReceptionSticker(Transaction trans, long stockRoomID, String dialogCode, int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException;

	long getPlantForStockroom(Transaction trans, long stockroomID) throws ServerArchipelException;

	boolean supplierProductDefined(Transaction trans, long supplierID, long productID) throws ServerArchipelException;

	ArrayList<StockLabels> getAutoPrintPerStockroom(Transaction trans, long stockRoomID, String dialogCode) throws ServerArchipelException;

	ArrayList getStockRoomAreaCodes(Transaction trans, long stockRoomID) throws ServerArchipelException;

	/**
	 * Takes a mobile device ID alongside the plant; getStockRoomsForPickListForPlant below lists
	 * the candidate rooms for the plant without one.
	 */
	long getDefaultStockRoomIDForPickListForPlant(Transaction trans, long plantID, long mobileDeviceID) throws ServerArchipelException;

	ArrayList getStockRoomsForPickListForPlant(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Returns a Workstation for the stock room and workstation ID; releaseStockRoomForPRGeneration
	 * below takes only the stock room ID.
	 */
	Workstation getPRGenLockingWorkstation(Transaction trans, long stockRoomID, long workstationId) throws ServerArchipelException;

	void releaseStockRoomForPRGeneration(Transaction trans, long stockRoomID) throws ServerArchipelException;

	boolean isStockRegisterPicking(Transaction trans, long srgID) throws ServerArchipelException;

	/**
	 * type is a long here, matching the long itemType of getAllPOSplitCriterionTypes below.
	 */
	java.util.ArrayList getAllPoSplittingCriteria(Transaction trans, long stockroomID, long type) throws ServerArchipelException;

	/** The PO split criterion types of the item type (2 garments, 4 emblems), with their description in the session language. */
	java.util.ArrayList getAllPOSplitCriterionTypes(Transaction trans, long itemType) throws ServerArchipelException;

	/**
	 * Takes the typed POSplitCriterionStockroom rather than PersistentObject; insert selects
	 * between adding and updating under parentID.
	 */
	void insertUpdatePOSplitCriterionStockroom(Transaction trans, POSplitCriterionStockroom po, long parentID, boolean insert) throws ServerArchipelException;

	java.util.ArrayList getProdPerStockRoomDefineSupp(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID, boolean allProducts) throws ServerArchipelException;

	ArrayList getAllSizesPerStockPerNewUsedDefSupp(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException;

	boolean existsLowerGradeRequest(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean addUnique,long processingStockRoomID, long workorderLineID, ArrayList workOrderIds) throws ServerArchipelException;

	/**
	 * Reads a typed list, while getEmptyStockroomOOSActions returns a raw list;
	 * updateStockroomOOSActions writes a raw list back, with addMode chosen by the caller.
	 */
	ArrayList<StockroomOOSActions> getAllStockroomOOSActions(Transaction trans, long stockRoomID) throws ServerArchipelException;

	ArrayList getEmptyStockroomOOSActions(Transaction trans, long stockRoomID) throws ServerArchipelException;

	ArrayList<OOSRestriction> getAllRestrictions(Transaction trans, long actionID) throws ServerArchipelException;

	void updateStockroomOOSActions(Transaction trans, ArrayList stockOOSActions, boolean addMode) throws ServerArchipelException;

	int getServiceDaysForWO(Transaction trans, long stockroomID, long businessUnitID) throws ServerArchipelException;

	/**
	 * This method, recalculatePrWoLinks and determineCurrentAveragePurchasePrice declare
	 * SQLException instead of ServerArchipelException. recalculatePrWoLinks takes no ID, so
	 * nothing in its signature limits it to one stock room.
	 */
	void resetPOBoxQuantityCorrections(Transaction trans, long stockRoom_id) throws SQLException;

	void recalculatePrWoLinks(Transaction trans) throws SQLException;

	/**
	 * Returns a double price for a single stock reservation per grade ID.
	 */
	double determineCurrentAveragePurchasePrice(Transaction trans, long srpgId) throws SQLException;

	long getStockroomOOSRestrictionForOOSAction(Transaction trans, long stockRoomID, long oosActionID) throws ServerArchipelException;

	long getStockroomLegalEntity(Transaction trans, long stockRoomID) throws ServerArchipelException;

	DTOStockRoom getStockroomInfoForWOReplenishment(Transaction trans, long stockRoomID) throws ServerArchipelException;

	/**
	 * Same shape as getAllStockroomOOSActions, but returns the typed OOS action list for a room
	 * without the actions tied to advanced purchasing.
	 */
	ArrayList<StockroomOOSActions> getAllStockroomOOSActionsWithoutAdvancedPurchasing(Transaction trans, long stockRoomID) throws ServerArchipelException;

	boolean hasCheckInLocation(Transaction trans, long stockroomID, int shipTo) throws ServerArchipelException;

	/**
	 * Takes the whole StockRoom object rather than an ID and returns a raw list.
	 */
	ArrayList loadStockRoomForScreen(Transaction trans, StockRoom stockRoom) throws ServerArchipelException;

	int getSupplyChainPerGradeCategory(Transaction trans, long stockRoomID) throws ServerArchipelException;

	StockRoom getOrderingStockRoomForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	DTOBusinessUnit getManagedByBUForStockRoom(Transaction trans, long stockRoomID) throws ServerArchipelException;

	/**
	 * Returns the setting as an int; a value of that type is what
	 * getSRGListForWorkOrderReplenishment accepts as backOrdersInAvailabilityCalc.
	 */
	int getBackOrdersInAvailabilityCalculation(Transaction trans, long stockroomID) throws ServerArchipelException;

	/**
	 * Unlike most queries here, it returns a typed List of ProductPerStock.
	 */
	List<ProductPerStock> getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(Transaction trans, long productID, long stockroomID) throws ServerArchipelException;

}
