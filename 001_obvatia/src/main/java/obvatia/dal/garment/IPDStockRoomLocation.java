/*
 * Declares the persistence operations for stock room locations, binding IPersistenceDelegate to
 * StockRoomLocation and adding lookups by row, location and area codes, by route control, truck
 * and unique ID, plus queries for the products, sizes and volume held at a location. Every method
 * takes a Transaction first. Two generic helpers take table, column or SQL text as Strings for
 * reading or writing single values.
 */
package obvatia.dal.garment;

import java.util.List;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock room location.
 */
public interface IPDStockRoomLocation extends IPersistenceDelegate<StockRoomLocation> {

	/**
	 * alreadySelectedSRL is a raw list of locations the caller has already picked, checked against
	 * the criteria.
	 */
	boolean areLocationsStillValid(Transaction trans, SelectionCriteria sc, ArrayList alreadySelectedSRL) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean, like canDeleteStockRoomSupplier, so callers must know
	 * which values allow deletion.
	 */
	int canDeleteStockRoomLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;

	void disconnectProductsFromLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getAllAreasForStockRoomLocation(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllProductsPerStockRoomLocation(Transaction trans, long stockroomLocationID, boolean showZeroQty) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationLocations(Transaction tr, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationRows(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllStockRoomLocationWithSPL(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * exceptingStockRoomLocationID leaves one location out of the result, and productIDs is a raw
	 * list supplied by the caller.
	 */
	ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(Transaction trans, long stockroomID, long locationTypeID, String area, boolean overflowLocations, long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID) throws ServerArchipelException;

	/**
	 * The longer overload adds the already-selected locations and a receiveItems flag; the shorter
	 * leaves both to the implementation.
	 */
	ArrayList getAvailableLocations(Transaction trans, SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException;

	ArrayList getAvailableLocations(Transaction trans, SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems) throws ServerArchipelException;

	ArrayList getAvailableStandardLocations(Transaction trans, long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty) throws ServerArchipelException;

	StockDefinitionPerItem getSDIFromStockRoomLocation(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;

	ArrayList getStandardStockLocationsCheckInPrewashWMS(Transaction trans, long stockRoomID) throws ServerArchipelException;

	/**
	 * The location type is named by a database column given as a String, not by an ID.
	 */
	StockRoomLocation getStandardStockRoomLocation(Transaction trans, long stockroomID, String locationTypeColumn) throws ServerArchipelException;

	/**
	 * The overload below adds an area code. getStockRoomLocationID further down takes the same
	 * three keys but returns only the ID.
	 */
	StockRoomLocation getStockRoomLocation(Transaction trans, long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocation(Transaction trans, long stockroomID, String rowCode, String locationCode, String areaCode) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocationForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocationFromUniqueID(Transaction trans, long stockRoomID, String uniqueIDCode) throws ServerArchipelException;

	long getStockRoomLocationID(Transaction tr, long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException;

	ArrayList getStockRoomLocationTruck(Transaction trans, long stockroomID, long truckID) throws ServerArchipelException;

	StockRoomLocation getStockRoomLocationsUI(Transaction trans, long productID, long stockroomID, long sizeID, long customerRelatedID, boolean customerOwned, String newCode) throws ServerArchipelException;

	ArrayList getStockRoomLocationsWithQty(Transaction trans, long stockRoomID, long srpgID) throws ServerArchipelException;

	/**
	 * alsoNonUnique widens the count; getUsedVolumNonUniqueSQ below takes only a location ID and
	 * returns a long.
	 */
	long getUsedVolum(Transaction trans, long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException;

	long getUsedVolumNonUniqueSQ(Transaction trans, long stockRoomLocationID) throws ServerArchipelException;

	/**
	 * Runs the SQL String given with the criteria and returns a single untyped Object, so callers
	 * cast it to the column's type.
	 */
	Object selectOneColumnGeneric(Transaction trans, String sql, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The table and column are named by Strings and the row by a long ID; value is an untyped
	 * Object.
	 */
	void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;

	/** Whether the location is of the location type with the code. */
	boolean checkLocationTypeForStockRoomLocation(Transaction trans, long stockRoomLocationID, String locationTypeCode) throws ServerArchipelException;

	/**
	 * Scoped by both a location and a product ID, unlike getAllProductsPerStockRoomLocation, which
	 * takes only the location.
	 */
	ArrayList getAllSizesPerStockRoomLocation(Transaction trans, long stockroomLocationID, long productID) throws ServerArchipelException;
}
