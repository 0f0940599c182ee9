/*
 * Declares StockQuantity persistence. It covers availability queries by stock reservation per
 * grade or by item keys, quantity reads per location, corrections and quantity updates, and moving
 * a work order's stock between stock room locations. Many methods key a stock quantity by the pair
 * of stock reservation per grade ID and stock room location ID, as getStockQuantity and remove
 * show. All methods take the caller's Transaction, named trans, tr or _currentTrans.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock quantity.
 */
public interface IPDStockQuantity extends IPersistenceDelegate<StockQuantity> {

	void correctStockQty(Transaction tr, StockQuantity stockQuantity) throws ServerArchipelException;

	/**
	 * unique picks the unique or the non-unique path; quantity is a long here, while most other
	 * quantities in this interface are int.
	 */
	void decreaseQtyUniqueOrNotUnique(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID, long quantity, boolean unique) throws ServerArchipelException;

	ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	boolean existAnotherStockQuantityForReservation(Transaction tr, StockQuantity stockQuantity) throws ServerArchipelException;

	boolean existsStockQuantityPerLocation(Transaction trans, long srlID, long srgID) throws ServerArchipelException;

	int getAllStockQuantityPerLocation(Transaction trans, long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Returns a StockReservationPerGrade rather than a number; useLocations is a flag on how it is
	 * computed.
	 */
	StockReservationPerGrade getAvailableStockQuantity(Transaction _currentTrans, long srgID, boolean useLocations) throws ServerArchipelException;

	/**
	 * getAvailableStockQuantityIfExists has the same parameter list and return type, so only the
	 * name tells the two apart.
	 */
	int getAvailableStockQuantity(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException;

	StockReservationPerGrade getAvailableStockQuantityForEmblemReservations(Transaction _currentTrans, long srpgID) throws ServerArchipelException;

	/**
	 * Takes an int priority and both customerOwned and customerRelated flags, unlike the other
	 * availability readers.
	 */
	int getAvailableStockQuantityForMounting(Transaction trans, long productID, long sizeDefinitionID, int priority, boolean customerOwned, long customerID, boolean customerRelated, long stockRoomID) throws ServerArchipelException;

	int getAvailableStockQuantityIfExists(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException;

	ArrayList getCheckinMonitorLines(Transaction trans, long stockroomID, boolean showCompletedLines, long stockroomLocationID) throws ServerArchipelException;

	ArrayList getCollectionForCorrection(Transaction tr, SelectionCriteria sc) throws ServerArchipelException;

	int getStockQuantityPerLocation(Transaction tr, long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerID) throws ServerArchipelException;

	/**
	 * column and from are plain strings from the caller, combined with the criteria; the result is
	 * a double.
	 */
	double getSumAmount(Transaction tr, String column, String from, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Moves one work order between sourceStockroomLocID and targetStockromLocID; origin is an int
	 * code, and packingNote and destDate go along with the move.
	 */
	void processWorkOrderToMove(Transaction trans, long woID, int origin, long sourceStockroomLocID, long targetStockromLocID, boolean packingNote, Date destDate) throws ServerArchipelException;

	void updateQtyNONUniqueSQ(Transaction trans, long stockReservationPerGradeID, int quantity) throws ServerArchipelException;

	/**
	 * The longer overload adds checkInLocationID and an add flag for the direction of the change
	 * to qtyNonUnique.
	 */
	void updateQtyNONUniqueSQ(Transaction trans, long stockResPerGradeID, int qtyNonUnique, long checkInLocationID, boolean add) throws ServerArchipelException;

	/**
	 * difference is a long applied to the given StockQuantity.
	 */
	void updateStockDifference(Transaction trans, StockQuantity stockQuantity, long difference) throws ServerArchipelException;

	StockQuantity getStockQuantity(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException;

	void remove(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException;

	/**
	 * Returns a long for one reservation ID, unlike the int per-location readers above.
	 */
	long getSumQtyNonUnique(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;
}
