package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for LedgerAccountsPerProduct.
 */
public interface IPDLedgerAccountsPerProduct extends IPersistenceDelegate<PersistentObject> {
}
