package obvatia.dal.garment;

import java.util.List;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock reservation per grade.
 */
public interface IPDStockReservationPerGrade extends IPersistenceDelegate<StockReservationPerGrade> {

	void checkTimestampNoLocking(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord, boolean loadAllStockQuantities) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord, boolean loadAllStockQuantities, boolean useDTO) throws ServerArchipelException;

	String getDBColumnByProperty(String property);

	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	ArrayList getMixedStockReservationsPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException;

	PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID) throws ServerArchipelException;

	StockReservationPerGrade getStockInfoForPickingAssistant(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;

	void reduceGlobalReservation(Transaction trans, int stockType, int qtyPicked, long stockReservationPerGradeID) throws SQLException;

	boolean checkOutOfService(Transaction trans, long id, long id2, long id3, long id4, Boolean flag, long id6) throws ServerArchipelException;

	void createSRGForPurchaseRequisition(Transaction trans, StockDefinitionPerItem stockDefinitionPerItem, PurchaseRequisition purchaseRequisition) throws ServerArchipelException;

	ArrayList getAllProductsForMoveStockWithinStockroom(Transaction trans, long id, String string, String string3, String string4, String string5, int value, boolean flag, boolean flag8, long id9) throws ServerArchipelException;

	void getAvailableNUQuantityForWO(Transaction trans, long id) throws ServerArchipelException;

	void getMixedStockReservationsPerGradePerLocation(Transaction trans, long id, long id2, long id3, boolean flag, boolean flag5, long id6, int value, long id8, boolean flag9, long id10) throws ServerArchipelException;

	void getNUQuantityOnStock(Transaction trans, long id, long id2, long id3, int value, long id5, boolean flag, long id7) throws ServerArchipelException;

	void getPhysicalOnStock(Transaction trans, StockReservationPerGrade stockReservationPerGrade, int value, boolean flag, int value4) throws ServerArchipelException;

	void getProductPercentageForSRPG(Transaction trans, long id) throws ServerArchipelException;

	void getProductsInStockForGrid(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	void getQtyReserved(Transaction trans, StockReservationPerGrade stockReservationPerGrade, int value, boolean flag, int value4) throws ServerArchipelException;

	long getQuantityOrdered(Transaction trans, StockDefinitionPerItem stockDefinitionPerItem, StockReservationPerGrade stockReservationPerGrade, long id, long id4, long id5, long id6, long id7) throws ServerArchipelException;

	long getQuantityToOrder(Transaction trans, StockDefinitionPerItem stockDefinitionPerItem, StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

	void getSDIListForPurchasingExternal(Transaction trans, int value, long id, int value3, int value4, boolean flag, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getSDIListForPurchasingInternal(Transaction trans, int value, long id, int value3, int value4, SelectionCriteria sc) throws ServerArchipelException;

	QualityGrade getSRGQuality(Transaction trans, long id) throws ServerArchipelException;

	StockReservationPerGrade getStockReservationPerGrade(Transaction trans, long id, long id2) throws ServerArchipelException;

	void getStockReservationPerGrade(Transaction trans, long id, long id2, long id3, boolean flag, long id5, long id6) throws ServerArchipelException;

	ArrayList getStockReservationPerGradeForApparelCenter(Transaction trans, ArrayList arrayList, int value) throws ServerArchipelException;

	ArrayList getStockReservationPerGradeForPickedOrdersAC(Transaction trans, ArrayList arrayList) throws ServerArchipelException;

	void updateQtyNONUnique(Transaction trans, long id, int value) throws ServerArchipelException;

	void updateQtyOrdered(Transaction trans, long id, int value, boolean flag) throws ServerArchipelException;

	void updateQtyOrderedDirectIssue(Transaction trans, long id, int value, boolean flag) throws ServerArchipelException;

	void updateQtyOrderedDirectIssue(Transaction trans, long id, int value, int value3, boolean flag) throws ServerArchipelException;

	void getRestrictionForOOSAction(Transaction trans, long id, long id2, long id3, long id4, boolean flag, long id6, long id7) throws ServerArchipelException;
}
