/*
 * Persistence delegate for SupplierProduct used in purchasing and web lookups. It offers
 * collections by SelectionCriteria, finds the supplier product for a supplier, product and size or
 * for a priority, and runs price checks. All calls take the caller's Transaction.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDSupplierProduct extends IPersistenceDelegate<SupplierProduct>
{
	ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getCollectionForSupplierType(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	SupplierProduct getSuppProdForPurchasingByPrio(Transaction trans, long id, int prio) throws ServerArchipelException;

	/**
	 * Declared to return the base PersistentObject, so callers cast to the concrete type they
	 * expect.
	 */
	PersistentObject getSupplierProductAndPriceForDate(Transaction trans, long supplierID, long productID, long sizeID, Date date) throws ServerArchipelException;

	SupplierProduct getSupplierProductForPurchasing(Transaction trans, long supplierProductID, boolean selectActivePrice) throws ServerArchipelException;

	/**
	 * This overload addresses the supplier product by supplier, product and size instead of by its
	 * own ID.
	 */
	SupplierProduct getSupplierProductForPurchasing(Transaction transaction, long supplierID, long productID, long sizeID, boolean selectActivePrice) throws ServerArchipelException;

	SupplierProduct getSupplierProductForSuppProdSize(Transaction trans, long supplierID, long productID, long sizeID) throws ServerArchipelException;

	SupplierProduct getSupplierProductForWeb(Transaction trans, long productID) throws ServerArchipelException;

	ArrayList getSuppliersFromProductSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns a boolean array judged against the given price and delivery days; its length and the
	 * meaning of each slot are set by the implementation.
	 */
	boolean[] isBestPriceAndTerm(Transaction transaction, long supplierID, long productID, long sizeID, long stockRoomID, double price, long deliveryDays) throws ServerArchipelException;
}
