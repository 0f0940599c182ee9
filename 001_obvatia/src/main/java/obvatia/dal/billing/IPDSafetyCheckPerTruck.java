/*
 * Declares per-truck safety check persistence keyed by truckID: remove takes a safetyCheckID and
 * store takes the SafetyCheckPerTruck object, both with the Transaction first and truckID second.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SafetyCheckPerTruck.
 */
public interface IPDSafetyCheckPerTruck extends IPersistenceDelegate<SafetyCheckPerTruck> {

	void remove(Transaction trans, long truckID, long safetyCheckID) throws ServerArchipelException;

	void store(Transaction trans, long truckID, SafetyCheckPerTruck sct) throws ServerArchipelException;
}
