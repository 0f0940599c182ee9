/*
 * Declares appendix checks and queries for invoices on top of the generic delegate; each is bound
 * to the caller's Transaction and answers either a boolean or a raw list.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for InvoiceAppendix.
 */
public interface IPDInvoiceAppendix extends IPersistenceDelegate<InvoiceAppendix> {

	boolean checkAppendixGarmentCharges(Transaction trans, long invHeaderID) throws ServerArchipelException;

	/**
	 * Overload of the boolean check above: adding languageCode changes the return type to a raw
	 * ArrayList, so adding or dropping that argument changes what callers receive.
	 */
	ArrayList checkAppendixGarmentCharges(Transaction trans, long invHeaderID, String languageCode) throws ServerArchipelException;

	boolean checkAppendixInvoiceAdditions(Transaction trans, long invHeaderID) throws ServerArchipelException;

	boolean checkAppendixInvoiceAdditionsBNL(Transaction trans, long invHeaderID, String languageCode) throws ServerArchipelException;

	boolean checkAppendixToBeReturnedGarments(Transaction trans, long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException;

	ArrayList getCollectionForDirectInvoiceAppendixes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getDNAppendixesForDirectInvoice(Transaction trans, long invoiceID) throws ServerArchipelException;

	/**
	 * The customerCode parameter is a long, not a String.
	 */
	boolean hasInvoiceAppendixesForSalesNote(Transaction trans, long customerCode) throws ServerArchipelException;
}
