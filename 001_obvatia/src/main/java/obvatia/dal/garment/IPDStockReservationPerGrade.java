/*
 * Declares the persistence operations for stock reservations per quality grade, binding
 * IPersistenceDelegate to StockReservationPerGrade and adding lookups and quantity updates keyed
 * by stock room, product, size, customer and quality grade. Almost every method takes a
 * Transaction as its first argument, so several calls from one business operation can run inside
 * the same transaction. The exception is createOrStore, which works on a JDBC Connection and
 * PreparedStatement supplied by the caller. Most queries return a raw ArrayList, so callers must
 * cast the elements themselves.
 */
package obvatia.dal.garment;

import java.util.List;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DTOStockReservationPerGradeForReplenishment;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.SrpgApparelCenter;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock reservation per grade.
 */
public interface IPDStockReservationPerGrade extends IPersistenceDelegate<StockReservationPerGrade> {

	/**
	 * Takes the general PersistentObject rather than StockReservationPerGrade, so the declared
	 * type does not restrict which persistent object is passed in.
	 */
	void checkTimestampNoLocking(Transaction trans, PersistentObject obj) throws ServerArchipelException;

	/**
	 * First of four getCollection overloads, each adding one trailing parameter. The shorter forms
	 * leave the later flags and the item list to whatever the implementation chooses, so switching
	 * overloads can change which rows or quantities come back.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord, boolean loadAllStockQuantities) throws ServerArchipelException;

	/**
	 * With useDTO the element type of the returned raw list may differ from the other forms, so
	 * callers that cast elements must match the flag they pass.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord, boolean loadAllStockQuantities, boolean useDTO) throws ServerArchipelException;

	/**
	 * sdiList is a raw ArrayList, so nothing in the signature checks what it holds.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord, boolean loadAllStockQuantities, boolean useDTO, ArrayList sdiList) throws ServerArchipelException;

	/**
	 * Unlike the queries around it, it takes no Transaction; it maps a property name to a column
	 * name and returns it as a String.
	 */
	String getDBColumnByProperty(String property);

	/**
	 * The caller supplies the Connection and PreparedStatement, and createOperation selects
	 * between creating and storing. It returns a long and declares the broad Exception, so callers
	 * must catch more than ServerArchipelException.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Finds one reservation from its full key: stock room, product, size, customer ownership with
	 * customer, and quality grade. It returns PersistentObject, so callers cast to
	 * StockReservationPerGrade.
	 */
	PersistentObject getStockReservationPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, long qualityGradeID) throws ServerArchipelException;

	/**
	 * Same lookup as the overload above, but keyed by a stock definition per item ID plus quality
	 * grade instead of the full key.
	 */
	PersistentObject getStockReservationPerGrade(Transaction trans, long stockDefPerItemID, long qualityGradeID) throws ServerArchipelException;

	/**
	 * Takes the same parameters, in the same order, as
	 * getMixedStockReservationsPerGradePerLocation below; the two return separate raw lists and
	 * differ only in the per-location breakdown their names indicate.
	 */
	ArrayList getMixedStockReservationsPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Returns a long total, while getAvailableNUQuantityForWO below returns an int, so results
	 * combined from both need widening.
	 */
	long getNUQuantityOnStock(Transaction trans, long productID, long sizeID, long customerID, int priorityGrade, long unfinishedSizeID, boolean addAlternativeSizes, long stockroomId) throws ServerArchipelException;

	int getAvailableNUQuantityForWO(Transaction trans, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Sets the non-unique quantity from an int; updateQtyNONUniqueReserved below instead takes
	 * separate long non-unique and unique amounts.
	 */
	void updateQtyNONUnique(Transaction trans, long stockReservationPerGradeID, int quantity) throws ServerArchipelException;

	void updateQtyNONUniqueReserved(Transaction trans, long stockReservationPerGradeID, long quantity_nu, long quantity_u) throws ServerArchipelException;

	/**
	 * Five getSizesReserved overloads differ by an optional leading SelectionCriteria and an
	 * optional size definition and quality grade pair. The forms without notEmptyOnly leave that
	 * filtering to the implementation.
	 */
	ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException;

	ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc, long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException;

	/**
	 * Product and size codes are given as min/max String ranges, together with stock grade type
	 * and customer-related or customer-owned flags. The same parameter group appears in
	 * getCollectionForMoveStockWithinStockroomProcess below.
	 */
	ArrayList getAllProductsForMoveStockWithinStockroom(Transaction trans, long stockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long customerID) throws ServerArchipelException;

	/**
	 * Extends the product query above with a stock room ID, the store-non-unique-per-location
	 * setting passed in by the caller, and a raw list of products.
	 */
	ArrayList getCollectionForMoveStockWithinStockroomProcess(Transaction trans, long stockroomID, long stockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long customerID, boolean isStoreNonUniqueQtyPerLocationSysSetting, ArrayList products) throws ServerArchipelException;

	/**
	 * Takes a single quantity and a unique flag; the overload below takes separate ordered and
	 * direct-issue quantities, so pick the one that matches the values you have.
	 */
	void updateQtyOrderedDirectIssue(Transaction trans, long stockReservationPerGradeID, int quantity, boolean unique) throws ServerArchipelException;

	void updateQtyOrderedDirectIssue(Transaction trans, long stockReservationPerGradeID, int quantityOrdered, int quantityOrderedDirectIssue, boolean unique) throws ServerArchipelException;

	ArrayList getProductsInStockForGrid(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * IDlist is a raw ArrayList whose element type the signature does not fix. The later
	 * getStockReservationPerGradeForPickedOrdersAC uses a typed ArrayList<Long> and returns a
	 * typed list.
	 */
	ArrayList getStockReservationPerGradeForApparelCenter(Transaction trans, ArrayList IDlist, int originWO) throws ServerArchipelException;

	int getProductPercentageForSRPG(Transaction trans, long srgID) throws ServerArchipelException;

	/**
	 * Returns StockReservationPerGrade directly, unlike the PersistentObject-returning lookups
	 * with the same stockDefPerItemID and qualityGradeID arguments.
	 */
	StockReservationPerGrade getStockReservationPerGradeFirstLocation(Transaction trans, long stockDefPerItemID, long qualityGradeID) throws ServerArchipelException;

	void updateQtyOrdered(Transaction trans, long stockReservationPerGradeID, int quantityOrdered, boolean unique) throws ServerArchipelException;

	ArrayList<SrpgApparelCenter> getStockReservationPerGradeForPickedOrdersAC(Transaction trans, ArrayList<Long> IDlist) throws ServerArchipelException;

	QualityGrade getSRGQuality(Transaction trans, long srgID) throws ServerArchipelException;

	ArrayList getMixedStockReservationsPerGradePerLocation(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException;

	SizeDefinition getSRGSize(Transaction trans, long srgID) throws ServerArchipelException;

	PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID) throws ServerArchipelException;

	/**
	 * The external variant adds a slowMovers flag that the internal variant below lacks; otherwise
	 * both share supplier type, stock room, grade and purchase type parameters and a
	 * SelectionCriteria.
	 */
	ArrayList getSDIListForPurchasingExternal(Transaction trans, int supplierType, long stockRoomID, int genPurchaseReqForGrades, int purchaseType, boolean slowMovers, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getSDIListForPurchasingInternal(Transaction trans, int supplierType, long stockRoomID, int genPurchaseReqForGrades, int purchaseType, SelectionCriteria sc) throws ServerArchipelException;

	StockReservationPerGrade getStockInfoForPickingAssistant(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * isRelatedCustomer is a boxed Boolean, unlike the primitive flags elsewhere, so callers can
	 * pass null; getRestrictionForOOSAction below has the same parameter plus an action ID.
	 */
	boolean checkOutOfService(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID) throws ServerArchipelException;

	OOSRestriction getRestrictionForOOSAction(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID, long actionID) throws ServerArchipelException;

	/**
	 * getQtyReserved and getPhysicalOnStock below share exactly the same parameters, so a caller
	 * can compute both from one set of values.
	 */
	long getQtyReserved(Transaction trans, StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException;

	long getPhysicalOnStock(Transaction trans, StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException;

	/**
	 * The five purchase-order status IDs are passed in by the caller rather than chosen here. This
	 * method, getQuantityToOrder and reduceGlobalReservation declare SQLException instead of
	 * ServerArchipelException.
	 */
	long getQuantityOrdered(Transaction trans, StockDefinitionPerItem sdpi, StockReservationPerGrade srpg, long statusPO_WaitingForApproval, long statusPO_New, long statusPO_Send, long statusPO_Confirmed, long statusPO_Received) throws SQLException;

	long getQuantityToOrder(Transaction trans, StockDefinitionPerItem sdpi, StockReservationPerGrade srpg) throws SQLException;

	/**
	 * qtyPicked is an int and the reservation is identified by ID; stockType is passed alongside
	 * as an int.
	 */
	void reduceGlobalReservation(Transaction trans, int stockType, int qtyPicked, long stockReservationPerGradeID) throws SQLException;

	/**
	 * Returns a typed list of replenishment DTOs for one stock room, with the back-order setting
	 * and the out-of-service restriction flag passed in by the caller.
	 */
	ArrayList<DTOStockReservationPerGradeForReplenishment> getSRGListForWorkOrderReplenishment(Transaction trans, long stockRoomID, int backOrdersInAvailableCalc, boolean isOOSRestrictedForStockRoom) throws ServerArchipelException;

	/**
	 * Builds a StockReservationPerGrade from a stock definition per item and a purchase
	 * requisition, and returns it typed.
	 */
	StockReservationPerGrade createSRGForPurchaseRequisition(Transaction trans, StockDefinitionPerItem sdi, PurchaseRequisition pr) throws ServerArchipelException;

}
