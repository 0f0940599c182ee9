/*
 * Declares RemitBatch operations: closing all portal batches, finding or creating a batch for an
 * ID and BusinessUnit, and a user-group check for a business unit and customer.
 */
package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;
import obvatia.bl.billing.RemitBatch;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.BusinessUnit;

/**
 * Persistence delegate for RemitBatch.
 */
public interface IPDRemitBatch extends IPersistenceDelegate<RemitBatch> {

	void closeAllRemitBatchPortal(Transaction trans) throws ServerArchipelException;

	/**
	 * Returns void, so any result can reach the caller only through changes to rb.
	 */
	void getMinRouteForRemitBatch(Transaction trans, RemitBatch rb) throws ServerArchipelException;

	boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(Transaction trans, long businessUnitID, long customerID) throws ServerArchipelException;

	RemitBatch findRemitBatchOrCreateNewOne(Transaction trans, long id, BusinessUnit businessUnit) throws ServerArchipelException;
}
