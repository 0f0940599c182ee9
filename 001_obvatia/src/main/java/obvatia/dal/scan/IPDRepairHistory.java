/*
 * Persistence contract for RepairHistory with the invoicing pair that the emblem, issue and
 * out-of-circulation history delegates also declare. getLinesToInvoice takes a BusinessUnit, a
 * Customer and an end date and returns a raw ArrayList. setLinesToInvoiced takes such a list with
 * an InvoiceHeader.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDRepairHistory extends IPersistenceDelegate<RepairHistory>
{
	void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException;
}
