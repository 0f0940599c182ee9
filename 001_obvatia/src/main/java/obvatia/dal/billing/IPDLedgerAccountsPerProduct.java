/*
 * Declares product-level ledger account operations, split into business-unit variants and
 * stock-room variants with matching exist, get and delete or remove methods; the delegate is typed
 * to the base PersistentObject rather than a dedicated class.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for LedgerAccountsPerProduct.
 */
public interface IPDLedgerAccountsPerProduct extends IPersistenceDelegate<PersistentObject> {

	void deleteLedgerAccntsPerProductStock(Transaction trans, long id, long stockRoomID) throws ServerArchipelException;

	boolean existLedgerAccPerProd(Transaction trans, long id, long businessUnitID) throws ServerArchipelException;

	boolean existLedgerAccPerProdStock(Transaction trans, long id, long stockRoomID) throws ServerArchipelException;

	ArrayList getAllLedgerAccPerProd(Transaction trans, long prodID) throws ServerArchipelException;

	/**
	 * Takes stockRoomID and businessUnitID after id, all three as long, so the compiler does not
	 * check their order.
	 */
	ArrayList getAllLedgerAccPerProdStock(Transaction trans, long id, long stockRoomID, long businessUnitID) throws ServerArchipelException;

	void removeLedgerAccProduct(Transaction trans, long id, long businessUnitID, long ledgerAccountID) throws ServerArchipelException;
}
