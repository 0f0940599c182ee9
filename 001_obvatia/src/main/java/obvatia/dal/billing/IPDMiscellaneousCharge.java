/*
 * Declares MiscellaneousCharge operations that fetch lines not yet invoiced and set lines to
 * invoiced against an InvoiceHeader, either from a passed list or for cancelled lines.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;

/**
 * Persistence delegate for MiscellaneousCharge.
 */
public interface IPDMiscellaneousCharge extends IPersistenceDelegate<MiscellaneousCharge> {

	void setCancelledLinesToInvoiced(Transaction transaction, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void setLinesToInvoiced(Transaction transaction, ArrayList miscLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * iD and id are separate long parameters told apart only by case, with an int value between
	 * them, so they must be passed in declared order.
	 */
	ArrayList getNotInvoicedLines(Transaction transaction, long iD, int value, long id, Date invoiceDate) throws ServerArchipelException;
}
