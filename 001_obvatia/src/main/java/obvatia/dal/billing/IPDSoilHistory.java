/*
 * Adds a getUnique that takes a SoilHistory and a create flag and returns a SoilHistory, all
 * inside the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SoilHistory.
 */
public interface IPDSoilHistory extends IPersistenceDelegate<SoilHistory> {

	SoilHistory getUnique(Transaction trans, SoilHistory soilHistory, boolean create) throws ServerArchipelException;
}
