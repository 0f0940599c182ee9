/*
 * Declares bulk load and store of StockCountScheduleMobileDevice rows. The rows are typed only as
 * PersistentObject, passed as raw lists keyed by one ID, within the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StockCountScheduleMobileDevice.
 */
public interface IPDStockCountScheduleMobileDevice extends IPersistenceDelegate<PersistentObject> {

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;

	void storeAll(Transaction trans, long iD, ArrayList allStockCountScheduleDevices) throws ServerArchipelException;
}
