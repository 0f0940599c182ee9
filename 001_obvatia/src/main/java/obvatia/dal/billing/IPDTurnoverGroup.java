/*
 * Declares turnover group lookups beyond the generic delegate's, all inside the caller's
 * Transaction. There is one lookup by invoice line type and subtype, lists of the groups that are
 * not allocatable or not linked to VAT codes, and collections driven by SelectionCriteria.
 */
package obvatia.dal.billing;

import obvatia.util.SelectionCriteria;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for TurnoverGroup.
 */
public interface IPDTurnoverGroup extends IPersistenceDelegate<TurnoverGroup> {

	TurnoverGroup getTurnoverGroupForInvoiceLineSubType(Transaction trans, long invoiceLineTypeID, int subtype) throws ServerArchipelException;

	ArrayList getTurnoverGroupsNotAllocatable(Transaction trans) throws ServerArchipelException;

	ArrayList getTurnoverGroupsNotLinkedToVATCodes(Transaction trans) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadLedgerAccounts) throws ServerArchipelException;

	/**
	 * This overload adds onlyActive to the three-argument one's criteria and ledger-account flag.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadLedgerAccounts, boolean onlyActive) throws ServerArchipelException;
}
