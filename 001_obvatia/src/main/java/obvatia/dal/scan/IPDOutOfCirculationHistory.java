/*
 * Persistence contract for OutOfCirculationHistory with the invoicing pair of the history
 * delegates: getLinesToInvoice for a business unit, customer and end date, and setLinesToInvoiced
 * for a list with an InvoiceHeader. Here the lines to invoice are also narrowed by charge type.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOutOfCirculationHistory extends IPersistenceDelegate<OutOfCirculationHistory>
{
	void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate, int chargeType) throws ServerArchipelException;

	/**
	 * This overload takes a raw list of allowed charge types where the other takes a single int.
	 */
	ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate, ArrayList allowedChargeTypes) throws ServerArchipelException;
}
