/*
 * Persistence delegate for Supplier centred on stockrooms. It checks and lists suppliers per
 * stockroom and finds the internal supplier for a stockroom code, the supplier for the apparel
 * center and the supplier for a work order line. It also finds the stockroom that supplies a given
 * supplier. All calls run in the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDSupplier extends IPersistenceDelegate<Supplier>
{
	boolean existsStockRoomSupplier(Transaction trans, long stockRoomID, long id) throws ServerArchipelException;

	ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	List getExternalSuppliersWithLinkedSupplierProducts(Transaction trans, long stockroomID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;

	Supplier getInternalSupplierForStockroomCode(Transaction trans, String stockroomCode) throws ServerArchipelException;

	/**
	 * type is a plain int selector whose values the implementation defines.
	 */
	ArrayList getSupplierAndCustomerForStockRoom(Transaction trans, long stockroomID, int type) throws ServerArchipelException;

	StockRoomSupplier getSupplierForApparelCenter(Transaction trans) throws ServerArchipelException;

	ArrayList getSupplierForCombo(Transaction trans, long stockRoomID) throws ServerArchipelException;

	/**
	 * Picks one Supplier from the stockroom, product, size and customer IDs together with the
	 * customerOwned flag.
	 */
	Supplier getSupplierForWorkOrderLine(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, long sizeID) throws ServerArchipelException;

	long getSupplyingStockroomForSupplier(Transaction trans, long supplierID) throws ServerArchipelException;
}
