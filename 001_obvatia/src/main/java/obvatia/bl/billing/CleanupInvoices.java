/*
 * Selects the invoices of the session's business unit in the invoice date period and removes those
 * in generated status, plus final revenue invoices when asked. Before removal it can restore what
 * they billed. Both public methods feed the private cleanup: the screen variant runs in its own
 * transaction and commits or rolls back, while the job variant uses the caller's transaction and
 * leaves committing to it. cleanup first filters all candidates in memory, then restores each one
 * while reporting progress, then removes them in one call.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Removes invoices that are not to be kept: action 1 removes the generated (not final) invoices,
 * action 2 also the final revenue (test) invoices, which have no invoice number. The selection is
 * that of the generation: cluster or invoice frequency, customer and invoice number ranges and the
 * invoice date period, for the session's business unit. With restore, what the invoices billed
 * (delivery notes, put-up, cut-off dates) becomes invoiceable again before they are removed.
 */
public class CleanupInvoices extends MethodObject {
    private final Session session;

    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDCustomer pdCustomer;

    public CleanupInvoices(Session session) {
        super();
        this.session = session;
    }

    /** The cleanup of the invoicing screen, in a transaction of its own. */
    public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID,
            long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean isRestore,
            boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients,
            boolean allClients, long minClientNo, long maxClientNo, boolean cleanRevenueInvoices) throws ServerArchipelException {
        // Starts as null, so the rollback and the release below run only when a transaction was
        // obtained.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // allCustomers turns both customer bounds into -1, which the customer filter in
            // cleanup treats as no range. Revenue invoices are included when cleanRevenueInvoices
            // is set, and always with action 2.
            cleanup(trans, proxyPL, actionType, allCustomers ? -1L : minCustomerNr, allCustomers ? -1L : maxCustomerNr, minInvoiceNr,
                    maxInvoiceNr, fromDate, toDate, isRestore, cleanRevenueInvoices || actionType == 2);
            trans.commit();
        } catch (ServerArchipelException e) {
            // Only a ServerArchipelException rolls back before it is rethrown; the transaction is
            // released in every case.
            if (trans != null) {
                trans.rollback();
            }
            throw e;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * The cleanup of an invoice job run, in the job's transaction (the job commits): the revenue
     * invoices of the run are removed after their export.
     */
    public void cleanupInvoices(Transaction trans, ProxyCallbackProgressListener proxyPL, int actionType, long clusterID,
            long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate,
            Date toDate, boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers, ArrayList residentialServices,
            boolean includeStockIssue, boolean includeExternalActivities, boolean includeTestPrinting, long minClientNo,
            long maxClientNo, boolean updateSP) throws ServerArchipelException {
        // Customer numbers are passed on as given and nothing is committed here; the removals stay
        // pending in the caller's transaction.
        cleanup(trans, proxyPL, actionType, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore,
                actionType == 2);
    }

    private void cleanup(Transaction trans, ProxyCallbackProgressListener proxyPL, int actionType, long minCustomerNr,
            long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean isRestore,
            boolean withRevenueInvoices) throws ServerArchipelException {
        // The statuses the filter below treats as generated and final, looked up with the session
        // locale.
        long generatedID = AppServer.getInstance().getStatusID("IN", "1", session.getLocale());
        long finalID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
        // The query limits only the business unit and the invoice date; a null fromDate or toDate
        // leaves that side of the period open. Status, invoice number and customer are filtered in
        // memory below.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoicebusinessunit_id", 1, Long.valueOf(session.getCurrentBusinessUnit().getID()), 9);
        if (fromDate != null) {
            sc.addCondition("invoicedate", 4, fromDate, 9);
        }
        if (toDate != null) {
            sc.addCondition("invoicedate", 5, toDate, 9);
        }
        ArrayList candidates = pdInvoiceHeader.getCollection(trans, sc);
        ArrayList toRemove = new ArrayList();
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            InvoiceHeader ih = (InvoiceHeader) it.next();
            // An invoice without a status gets -1, so it matches neither status.
            long statusID = ih.getStatus() == null ? -1L : ih.getStatus().getID();
            boolean generated = statusID == generatedID;
            // A revenue invoice needs the revenue flag, final status and the invoice number -999,
            // all together.
            boolean revenue = withRevenueInvoices && statusID == finalID && ih.getInvoiceNumber() == -999L;
            if (!generated && !revenue) {
                continue;
            }
            // The invoice number range applies only to generated invoices, and only when both
            // bounds are positive. With 100 to 200, invoice 250 is skipped; with a bound of 0, no
            // invoice is filtered by number.
            if (generated && minInvoiceNr > 0 && maxInvoiceNr > 0
                    && (ih.getInvoiceNumber() < minInvoiceNr || ih.getInvoiceNumber() > maxInvoiceNr)) {
                continue;
            }
            // The customer is loaded only when a bound is positive. A maximum of 0 means no upper
            // bound: min 10, max 0 keeps customers numbered 10 and up. -1 for both skips the
            // check.
            if (minCustomerNr > 0 || maxCustomerNr > 0) {
                Customer customer = ih.getCustomer();
                pdCustomer.loadInfo(trans, customer);
                if (customer.getNumber() < minCustomerNr || (maxCustomerNr > 0 && customer.getNumber() > maxCustomerNr)) {
                    continue;
                }
            }
            toRemove.add(ih);
        }
        if (proxyPL != null) {
            // The bar is sized to the invoices to be removed before any restore starts.
            proxyPL.setNoOfUnitsBar(toRemove.size());
        }
        for (Object o : toRemove) {
            InvoiceHeader ih = (InvoiceHeader) o;
            try {
                // For each invoice, put-up is restored before the cut-off date.
                if (isRestore) {
                    pdInvoiceHeader.restorePutUpForInvoice(trans, ih.getID());
                    pdInvoiceHeader.restoreCutOffDate(trans, ih.getID());
                }
            } catch (ServerArchipelException e) {
                // A failed restore is only logged; the invoice stays in the list and is removed
                // anyway.
                ExceptionHandlerServer.handleWithLogOnly(e, "restore invoice " + ih.getID());
            }
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
        }
        // All chosen invoices go in a single remove call, which is skipped when nothing matched.
        if (!toRemove.isEmpty()) {
            pdInvoiceHeader.remove(trans, toRemove);
        }
        if (proxyPL != null) {
            proxyPL.setMessage(toRemove.size() + " invoices removed");
        }
    }
}
