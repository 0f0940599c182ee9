/*
 * Declares sequence swapping and an ID-to-code lookup for invoice correction types, extending
 * IPDPOChild rather than the plain persistence delegate.
 */
package obvatia.dal.billing;

import java.util.Hashtable;

import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.IPDPOChild;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for InvoiceCorrectionType.
 */
public interface IPDInvoiceCorrectionType extends IPDPOChild<InvoiceCorrectionType> {

	void swapSequence(Transaction trans, ArrayList invCorrectionTypes) throws ServerArchipelException;

	/**
	 * Returns a raw Hashtable, which rejects null keys and values.
	 */
	Hashtable allInvoiceCorrectionTypesCodePerID(Transaction trans) throws ServerArchipelException;
}
