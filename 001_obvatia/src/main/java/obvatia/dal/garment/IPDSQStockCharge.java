/*
 * Declares SQStockCharge persistence with invoicing support. It returns the quantities to invoice
 * for one customer as a Hashtable, and marks that customer's lines invoiced under an invoice
 * header ID for an invoicing business unit.
 */
package obvatia.dal.garment;

import java.util.Hashtable;
import obvatia.dal.Transaction;
import obvatia.bl.garment.SQStockCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqstock charge.
 */
public interface IPDSQStockCharge extends IPersistenceDelegate<SQStockCharge> {

	/**
	 * Takes no Transaction or customer, unlike the two invoicing methods below.
	 */
	double getQuantityToInvoice() throws ServerArchipelException;

	Hashtable getQuantityToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID) throws ServerArchipelException;

	void setLinesToInvoiced(Transaction trans, long customerID, long invoiceBusinessUnitID, long invoiceHeaderID) throws ServerArchipelException;
}
