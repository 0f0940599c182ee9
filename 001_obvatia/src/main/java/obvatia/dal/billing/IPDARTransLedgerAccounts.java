package obvatia.dal.billing;

import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARTransLedgerAccounts.
 */
public interface IPDARTransLedgerAccounts extends IPersistenceDelegate<ARTransLedgerAccounts> {
}
