/*
 * Extends the generic persistence delegate for Modification with lookups by product, repair type
 * and active state, plus a reader that fills a WearerInventoryModification from a ResultSet. Most
 * methods take a Transaction so they run inside the caller's unit of work. Every operation reports
 * failures as ServerArchipelException.
 */
package obvatia.dal.product;

import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.Modification;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDModification extends IPersistenceDelegate<Modification>
{
	boolean canChangeStockWithStandardSizeFlag(Transaction trans, long modificationID, boolean stockWithStandardSize) throws ServerArchipelException;

	/**
	 * Takes and returns a raw ArrayList, so the element types are fixed only by the implementation
	 * and callers must cast.
	 */
	ArrayList getModificationRepair(Transaction trans, ArrayList modifications, boolean customerOwned) throws ServerArchipelException;

	ArrayList getModificationsByRepairType(Transaction trans, long repairTypeID) throws ServerArchipelException;

	/**
	 * These three getModificationsOfProduct overloads are the only methods here without a
	 * Transaction, so they can be called outside one.
	 */
	ArrayList getModificationsOfProduct(long productID) throws ServerArchipelException;

	ArrayList getModificationsOfProduct(long productID, String modificationGroup) throws ServerArchipelException;

	ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException;

	Object getTableFields(String prefix) throws ServerArchipelException;

	boolean isModificationActive(Transaction trans, long id) throws ServerArchipelException;

	int readDataIntoObject(ResultSet rs, WearerInventoryModification pmg, int idx) throws ServerArchipelException;
}
