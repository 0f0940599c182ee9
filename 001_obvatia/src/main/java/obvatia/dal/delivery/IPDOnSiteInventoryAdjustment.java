/*
 * Declares persistence operations for OnSiteInventoryAdjustment lines, mostly keyed by a PLPDP id
 * plus a date. Reads return single lines, line counts or int quantities. Writes go through
 * storeAllForProductListPerDistribPoint, updateOnSiteInventories, or one of three
 * updateOnSiteInventoryAdjustment overloads, all inside the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for OnSiteInventoryAdjustment.
 */
public interface IPDOnSiteInventoryAdjustment extends IPersistenceDelegate<OnSiteInventoryAdjustment> {

	/**
	 * Returns a raw ArrayList for a date and an id, so callers must cast each element.
	 */
	ArrayList getAllOnSiteInventoryAdjustmentsPerDP(Transaction trans, Date date, long id) throws ServerArchipelException;

	int getLineCountPerPLPDP(Transaction trans, long plpdpID) throws ServerArchipelException;

	int getOnSiteInvQuantityPerPLPC(Transaction trans, long iD, Date date) throws ServerArchipelException;

	int getOnSiteInvQuantityPerPLPDP(Transaction trans, long plpdpID, Date date) throws ServerArchipelException;

	OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDP(Transaction trans, long id, Date countDate) throws ServerArchipelException;

	OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDPAndOrigin(Transaction trans, long id, Date date, int value) throws ServerArchipelException;

	/**
	 * Returns a plain Object, so the caller must know the actual result type and cast to it.
	 */
	Object storeAllForProductListPerDistribPoint(Transaction trans, ArrayList list, long id) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList of lines, and the element type is not checked by the compiler.
	 */
	void updateOnSiteInventories(Transaction trans, ArrayList lines) throws ServerArchipelException;

	/**
	 * Three overloads share this name and differ only in parameter count and types, so callers
	 * must match the exact argument list. The long ids are positional and their names do not tell
	 * them apart.
	 */
	OnSiteInventoryAdjustment updateOnSiteInventoryAdjustment(Transaction trans, Date currentDate, long iD, long id, long id2, long id3, long id4, int value, Object object, int value2) throws ServerArchipelException;

	OnSiteInventoryAdjustment updateOnSiteInventoryAdjustment(Transaction trans, Date date, long id, long id2, long id3, long id4, long id5, int value, String str, int value2, boolean flag, Object object) throws ServerArchipelException;

	/**
	 * Same parameters as the previous overload, plus a trailing boolean.
	 */
	OnSiteInventoryAdjustment updateOnSiteInventoryAdjustment(Transaction trans, Date date, long id, long id2, long id3, long id4, long id5, int value, String str, int value2, boolean flag, Object object, boolean flag2) throws ServerArchipelException;
}
