/*
 * Declares StockDefinitionPerItem persistence. It looks up the stock definition for a stock room,
 * product, size and customer-ownership combination, or by stock reservation per grade ID. It also
 * covers supplier choice and per-stock reservation queries. createSDIForPurchaseRequisition
 * derives a definition from a PurchaseRequisition. getAdditionalInformation and putDefaultSupplier
 * return nothing and take an existing StockDefinitionPerItem.
 */
package obvatia.dal.garment;

import obvatia.bl.product.Supplier;
import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock definition per item.
 */
public interface IPDStockDefinitionPerItem extends IPersistenceDelegate<StockDefinitionPerItem> {

	StockDefinitionPerItem createSDIForPurchaseRequisition(Transaction trans, PurchaseRequisition pr) throws ServerArchipelException;

	void getAdditionalInformation(Transaction trans, StockDefinitionPerItem sdpi) throws ServerArchipelException;

	/**
	 * Takes the item keys together with an int supplierType and the sdpiID, and returns a
	 * Supplier.
	 */
	Supplier getAlternativeSupplier(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, int supplierType, long sdpiID) throws ServerArchipelException;

	PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwnedYN, long localCustomerId) throws ServerArchipelException;

	/**
	 * Adds loadDetails to the six-argument overload; both return a plain PersistentObject that
	 * callers cast.
	 */
	PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, boolean loadDetails) throws ServerArchipelException;

	/**
	 * Returns only the ID, while getStockDefintionPerItemPerSRG returns the object for the same
	 * reservation ID.
	 */
	long getStockDefintionPerItemID(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;

	StockDefinitionPerItem getStockDefintionPerItemPerSRG(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * requestedStock is a long passed alongside the definition and quality grade IDs.
	 */
	ArrayList getSuppliersQtyPerSDI(Transaction trans, long sdpiID, long qualityGradeID, long requestedStock) throws ServerArchipelException;

	ArrayList getUniqueItemsPerStock(Transaction trans, long stockDefinitionPerItemID) throws ServerArchipelException;

	ArrayList getWorkOrderReservationsPerStock(Transaction trans, long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getWorkOrderReservationsPerStockTransitItems(Transaction trans, StockDefinitionPerItem stockDefinitionPerItem, boolean transitIN) throws ServerArchipelException;

	void putDefaultSupplier(Transaction _currentTrans, StockDefinitionPerItem sdi) throws ServerArchipelException;

	/**
	 * Keyed by product and size only, with no stock room or customer, and returns a double.
	 */
	double getLastPurchasePrice(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;
}
