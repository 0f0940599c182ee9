/*
 * Adds four ArrayList loaders for ARTransLedgerAccounts to IPersistenceDelegate. The lists are
 * raw, so callers cast the elements they read.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ARTransLedgerAccounts.
 */
public interface IPDARTransLedgerAccounts extends IPersistenceDelegate<ARTransLedgerAccounts> {

	ArrayList loadAllForConsolidatedInvoice(Transaction trans, long iD) throws ServerArchipelException;

	ArrayList loadAllForExportAspect4(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * This is the one loader called without a Transaction; its overload below takes a Transaction
	 * plus the id.
	 */
	ArrayList loadAll(long arTransactionID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;
}
