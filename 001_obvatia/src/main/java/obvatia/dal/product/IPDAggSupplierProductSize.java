/*
 * Persistence contract for AggSupplierProductSize, with every call running in the caller's
 * Transaction. Lookups return either a single long for given IDs or a list, some lists filtered by
 * a SelectionCriteria. Most lists are raw; only getAllAggSupplierProductSizes is typed.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDAggSupplierProductSize extends IPersistenceDelegate<AggSupplierProductSize>
{
	ArrayList getAggSupplierProductSizeCollectionForPurchaseOrderLine(Transaction trans, SelectionCriteria condition) throws ServerArchipelException;

	/**
	 * Both back-order lookups return one long for a back-order ID and a supplier ID.
	 */
	long getAggSupplierProductSizeForBackOrderWOL(Transaction trans, long boeID, long supplierID) throws ServerArchipelException;

	long getAggSupplierProductSizeForBackOrderWOLE(Transaction trans, long backOrderWOLEID, long supplierID) throws ServerArchipelException;

	List getAggSupplierProductSizesForManualPREQ(Transaction trans, long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;

	long getAggSupplierProductSizesForSupplier(Transaction transaction, long supplierID, long productID, long sizeID) throws ServerArchipelException;

	ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * loadAll and storeAll both take one parent ID, and storeAll writes a raw list of product
	 * sizes under it.
	 */
	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	void storeAll(Transaction trans, long id, ArrayList supplierProductSizes) throws ServerArchipelException;
}
