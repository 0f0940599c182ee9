/*
 * Adds one lookup to the InvoiceLineSubType delegate: a String description selected by an int
 * subtype, a long id and a languageID, read within the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for InvoiceLineSubType.
 */
public interface IPDInvoiceLineSubType extends IPersistenceDelegate<InvoiceLineSubType> {

	String getDescription(Transaction trans, int subtype, long id, long languageID) throws ServerArchipelException;
}
