/*
 * Persistence contract for IssueHistory. It declares the invoicing pair shared with the other
 * history delegates: a raw ArrayList of lines for a business unit, customer and end date, then
 * marking such a list against an InvoiceHeader. It also gives a java.sql.Date for a
 * StockReservationPerGrade and updates the in-circulation date of one unique item by ID.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDIssueHistory extends IPersistenceDelegate<IssueHistory>
{
	ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException;

	Date getMaxAssignDate(Transaction trans, StockReservationPerGrade srpg) throws ServerArchipelException;

	void setLinesToInvoiced(Transaction trans, ArrayList issueLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void updateInCirculationDate(Transaction trans, long uniqueItemID, Date inCircDate) throws ServerArchipelException;
}
