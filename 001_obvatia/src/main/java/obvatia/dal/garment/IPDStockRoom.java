package obvatia.dal.garment;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.StockValueDTO;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoom;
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

	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID) throws ServerArchipelException;

	String getDBColumnByProperty(String property);

	ArrayList getAllSizesPerStockRoomPerGrade(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException;

	ArrayList getAllSizesPerStockRoomPerNewUsed(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException;

	int getHighestPriority(Transaction trans, long businessUnitID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByBUForCombo(Transaction trans, BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException;

	StockRoom getStockRoomWithHigherPriorityForWOL(Transaction trans, long buID, long workOrderLineID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID, BusinessUnit bu) throws ServerArchipelException;

	ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(Transaction trans, String fromPlantCode, String toPlantCode, long userID) throws ServerArchipelException;

	ArrayList getAllStockRoomsLinkedToPlant(Transaction trans, Plant plant, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(Transaction trans, long userID, long stockRoomID) throws ServerArchipelException;

	long getActualStockPerStandardLocation(Transaction trans, long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException;

	String getStockType(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;

	void insertUpdateSupplier(Transaction trans, PersistentObject po, long parentID, boolean insert) throws ServerArchipelException;

	ArrayList getAllAvailableProducts(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc) throws ServerArchipelException;

	long getAvailableStock(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID) throws ServerArchipelException;

	long getAvailableStock(Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException;

	boolean isStockRoomServiceEmblems(Transaction trans, long stockRoomID) throws ServerArchipelException;

	Long getTotalAvailableStock(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	StockQuantity decreaseUniqueStock(Transaction trans, long uiID) throws ServerArchipelException;

	boolean isAlreadyStoredToLocation(Transaction trans, long fromStockRoomID, long toStockRoomID, long maxLocationTo) throws ServerArchipelException;

	ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID) throws ServerArchipelException;

	boolean isBUManagedByStockroom(Transaction trans, long stockRoomID, long buID) throws ServerArchipelException;

	long getSizeStarID(Transaction trans) throws ServerArchipelException;

	PreparedStatement getStatementForDefaultStockroomForPLPC(Transaction trans, Date currentDate, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkAlsoPLPC) throws ServerArchipelException, SQLException;

	long getDefaultStockRoomIDForPickListForPlant(Transaction trans, long plantID, long mobileDeviceID) throws ServerArchipelException;

	ArrayList getStockRoomsForPickListForPlant(Transaction trans, long plantID) throws ServerArchipelException;

	java.util.ArrayList getAllPoSplittingCriteria(Transaction trans, long stockroomID, long type) throws ServerArchipelException;

	void insertUpdatePOSplitCriterionStockroom(Transaction trans, POSplitCriterionStockroom po, long parentID, boolean insert) throws ServerArchipelException;

	int getServiceDaysForWO(Transaction trans, long stockroomID, long businessUnitID) throws ServerArchipelException;

	double determineCurrentAveragePurchasePrice(Transaction trans, long srpgId) throws SQLException;

	DTOBusinessUnit getManagedByBUForStockRoom(Transaction trans, long stockRoomID) throws ServerArchipelException;

	int getBackOrdersInAvailabilityCalculation(Transaction trans, long stockroomID) throws ServerArchipelException;

	boolean canDeleteStockRoomLocationType(Transaction trans, long id, long id2) throws ServerArchipelException;

	boolean canDeleteStockRoomSupplier(Transaction trans, long id, long id2) throws ServerArchipelException;

	void existDefectItemsInStock(Transaction trans, long id) throws ServerArchipelException;

	void fillTable(boolean flag, long id) throws ServerArchipelException;

	ArrayList getAllLocationTypesStockroom(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllRestrictions(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(Transaction trans, long id, long id2) throws ServerArchipelException;

	ArrayList getAllSizesPerStockPerNewUsedDefSupp(Transaction trans, ArrayList arrayList) throws ServerArchipelException;

	ArrayList getAllSizesPerStockRoom(Transaction trans, ArrayList arrayList, boolean flag) throws ServerArchipelException;

	ArrayList getAllStockLabels(Transaction trans, boolean flag, long id) throws ServerArchipelException;

	ArrayList getAllStockRoomsServicedByBUForCustomerProduct(Transaction trans, long id, long id2) throws ServerArchipelException;

	ArrayList getAllStockRoomsTOM(Transaction trans, int value, long id) throws ServerArchipelException;

	ArrayList getAllStockroomOOSActions(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllStockroomOOSActionsWithoutAdvancedPurchasing(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllSuppliers(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllocations(Transaction trans, long id, long id2, long id3, long id4, long id5, boolean flag, boolean flag7, boolean flag8) throws ServerArchipelException;

	void getAutoPrintPerStockroom(Transaction trans, long id, String string) throws ServerArchipelException;

	void getAvailableLocationTypesStockroom(Transaction trans, long id) throws ServerArchipelException;

	void getDefaultStockroomForPLPC(Transaction trans, long id, long id2, long id3, long id4, long id5, boolean flag, int value) throws ServerArchipelException;

	StockRoom getDefaultStockroomForPLPC(Transaction trans, long id, long id2, long id3, long id4, long id5, boolean flag, long id7) throws ServerArchipelException;

	void getDefaultStockroomForReturnEmblem(Transaction trans, long id, long id2, long id3) throws ServerArchipelException;

	ArrayList getEmptyStockLabels(boolean flag, long id) throws ServerArchipelException;

	ArrayList getEmptyStockroomOOSActions(Transaction trans, long id) throws ServerArchipelException;

	void getLocationTypeStockroom(Transaction trans, long id, long id2) throws ServerArchipelException;

	long getMinCustomerLinkID(Transaction trans) throws ServerArchipelException;

	StockRoom getOrderingStockRoomForCustomer(Transaction trans, long id) throws ServerArchipelException;

	Workstation getPRGenLockingWorkstation(Transaction trans, long id, long id2) throws ServerArchipelException;

	void getPicked(Transaction trans, long id, long id2, long id3, long id4, long id5, boolean flag, int value, boolean flag8) throws ServerArchipelException;

	long getPlantForStockroom(Transaction trans, long id) throws ServerArchipelException;

	void getProdPerStockRoomDefineSupp(Transaction trans, long id, boolean flag, long id3, SelectionCriteria sc, long id5, boolean flag6) throws ServerArchipelException;

	void getProductPerStockRoom(Transaction trans, long id, boolean flag, long id3, long id4) throws ServerArchipelException;

	void getProductValue(Transaction trans, ArrayList arrayList, long id) throws ServerArchipelException;

	StockValueDTO getProductValue(Transaction trans, ArrayList<ProductSizeQuality> arrayList, int value, boolean flag) throws ServerArchipelException;

	StockValueDTO getProductValue(Transaction trans, ArrayList<ProductSizeQuality> arrayList, long id) throws ServerArchipelException;

	void getProductValue(Transaction trans, ArrayList<ProductSizeQuality> arrayList, long id, boolean flag) throws ServerArchipelException;

	ArrayList getStockRoomAreaCodes(Transaction trans, long id) throws ServerArchipelException;

	void getStockRoomSuppliersPerProduct(Transaction trans, long id, long id2) throws ServerArchipelException;

	void getStockRoomWithHighestPriorityForBusinessUnit(Transaction trans, long id) throws ServerArchipelException;

	DTOStockRoom getStockroomInfoForWOReplenishment(Transaction trans, long id) throws ServerArchipelException;

	long getStockroomLegalEntity(Transaction trans, long id) throws ServerArchipelException;

	void getStockroomPassword(Transaction trans, long id) throws ServerArchipelException;

	void getSupplyChainPerGradeCategory(Transaction trans, long id) throws ServerArchipelException;

	void getTransitInOut(Transaction trans, long id, long id2, long id3, long id4, long id5, boolean flag, boolean flag7, int value, boolean flag9) throws ServerArchipelException;

	boolean hasCheckInLocation(Transaction trans, long id, int value) throws ServerArchipelException;

	long insertUpdateLocationType(Transaction trans, PersistentObject persistentObject, long id, boolean flag, boolean flag4) throws ServerArchipelException;

	boolean isAutoPrintStockReceptionSticker(Transaction trans, long id, String string, int value, boolean flag) throws ServerArchipelException;

	boolean isBUServicingStockroom(Transaction trans, long id, long id2) throws ServerArchipelException;

	boolean isStockRegisterPicking(Transaction trans, long id) throws ServerArchipelException;

	void loadStockRoomForScreen(Transaction trans, StockRoom stockRoom) throws ServerArchipelException;

	void recalculatePrWoLinks(Transaction trans) throws ServerArchipelException;

	void releaseStockRoomForPRGeneration(Transaction trans, long id) throws ServerArchipelException;

	void removeLocationTypeStockroom(Transaction trans, long id, long id2) throws ServerArchipelException;

	void removeSupplier(Transaction trans, long id, long id2) throws ServerArchipelException;

	void resetPOBoxQuantityCorrections(Transaction trans, long id) throws ServerArchipelException;

	void supplierProductDefined(Transaction trans, long id, long id2) throws ServerArchipelException;

	void updateStockLabels(ArrayList arrayList) throws ServerArchipelException;

	void updateStockroomOOSActions(Transaction trans, ArrayList arrayList, boolean flag) throws ServerArchipelException;

	long getStockroomOOSRestrictionForOOSAction(Transaction trans, long id, long id2) throws ServerArchipelException;
}
