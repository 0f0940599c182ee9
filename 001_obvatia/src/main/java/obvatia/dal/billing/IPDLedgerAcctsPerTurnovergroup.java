/*
 * Declares ledger account operations typed to LedgerAccount, plus a load and store pair for
 * specific entries selected by countryID, marketSegmentID and a third long named iD.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LedgerAccount;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for LedgerAcctsPerTurnovergroup.
 */
public interface IPDLedgerAcctsPerTurnovergroup extends IPersistenceDelegate<LedgerAccount> {

	ArrayList loadAllSpecific(Transaction trans, long countryID, long marketSegmentID, long iD) throws ServerArchipelException;

	void storeAllSpecific(Transaction trans, ArrayList specificLedgerAccounts) throws ServerArchipelException;
}
