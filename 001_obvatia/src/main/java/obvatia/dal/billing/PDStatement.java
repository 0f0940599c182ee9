/*
 * Reads statements, which are invoice headers of the statement document type, and defines only
 * queries for them. Every result is built the same way: a query or the header delegate supplies
 * the keys or headers, and each statement comes back as a fully loaded InvoiceHeader. The list
 * methods work in the caller's transaction. The open-charge and reprint searches instead take a
 * transaction from the TransactionManager for the session. They release it in a finally block, so
 * a failing query still gives it back.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The statements: invoice headers of document type 3 (statement), with the invoices they list in STATEMENTLINE.
 *
 * @see obvatia.dal.billing.IPDStatement
 */
@Repository
public final class PDStatement extends PersistenceDelegate<PersistentObject> implements IPDStatement {

    /**
     * Points the inherited table name and key column at INVOICEHEADER, since statements are stored
     * as header rows; no insert, update or load statements are set here.
     */
    public PDStatement() {
        TABLENAME = "INVOICEHEADER";
        TABLENAME_ID = "INVOICEHEADER_ID";
    }



    private static final int STATEMENT = 3;

    /**
     * One header delegate shared by all calls; it loads each header that the statement queries
     * select.
     */
    private final PDInvoiceHeader headers = new PDInvoiceHeader();

    /**
     * Runs the query, whose first column must be a header key, and loads each key into an
     * InvoiceHeader through the header delegate in the same transaction; the list keeps the
     * query's order, and an empty selection gives an empty list.
     */
    private ArrayList statements(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            obvatia.bl.billing.InvoiceHeader ih = new obvatia.bl.billing.InvoiceHeader(id);
            headers.loadInfo(trans, ih);
            result.add(ih);
        }
        return result;
    }

    /** The statements the criteria select. */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Passes TRUE, so this form never limits the result to the session's business unit.
        return getCollection(trans, sc, Boolean.TRUE);
    }

    /** The statements of the criteria, of every business unit with allBu, else of the session's. */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, Boolean allBu) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The criteria select every kind of header; the statements are picked out here in memory,
        // keeping the delegate's order.
        for (Object o : headers.getCollection(trans, sc, allBu)) {
            if (((obvatia.bl.billing.InvoiceHeader) o).getDocumentType() == STATEMENT) {
                result.add(o);
            }
        }
        return result;
    }

    /** The statements of the debtor that list the invoices of the open charges (AR transactions). */
    public ArrayList getStatementsForOpenCharges(ArrayList openCharges, long billToCustomerLinkID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList result = new ArrayList();
            // Keys already added, so a statement that lists several of the charges appears only
            // once, at the place of the first charge that found it.
            ArrayList<Long> seen = new ArrayList<Long>();
            for (Object o : openCharges) {
                obvatia.bl.billing.ARTransaction at = (obvatia.bl.billing.ARTransaction) o;
                // A charge without an invoice header cannot appear on a statement line and is
                // passed over.
                if (at.getInvoiceHeader() == null) {
                    continue;
                }
                // Finds the debtor's statement headers whose statement lines point at the charge's
                // invoice; distinct drops repeats within one charge, and the seen list drops them
                // across charges.
                for (Object s : statements(trans, "select distinct S.INVOICEHEADER_ID from INVOICEHEADER S, STATEMENTLINE SL where SL.STATEMENTHEADER_ID = S.INVOICEHEADER_ID "
                        + "and SL.INVOICEHEADER_ID = ? and S.DEBTOR_ID = ? and S.DOCUMENTTYPE = 3", at.getInvoiceHeader().getID(), billToCustomerLinkID)) {
                    Long id = Long.valueOf(((PersistentObject) s).getID());
                    if (!seen.contains(id)) {
                        seen.add(id);
                        result.add(s);
                    }
                }
            }
            return result;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * The statements of the date of the debtors in the number range (by number, 1, or name, 2), of the business unit and of the debtors'
     * statement frequency when one is given.
     */
    public ArrayList getStatementsForReprint(Date date, long minCustNo, long maxCustNo, int sortOn, long frequencyID, String minChainCode, String maxChainCode,
            long layoutID, long businessUnitID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Each optional filter is bound twice: a business unit or frequency of zero or less
            // makes "? <= 0" true and switches that filter off, so businessUnitID 0 gives the
            // statements of every unit. A maxCustNo of zero or less is replaced by a fixed large
            // bound. sortOn 2 sorts by name and any other value by customer number, so only one of
            // two fixed column names ever enters the SQL text.
            return statements(trans, "select S.INVOICEHEADER_ID from INVOICEHEADER S, CUSTOMER CL where CL.CUSTOMER_ID = S.DEBTOR_ID and S.DOCUMENTTYPE = 3 "
                    + "and S.INVOICEDATE = ? and CL.CUSTOMERNUMBER between ? and ? and (? <= 0 or S.INVOICEBUSINESSUNIT_ID = ?) "
                    + "and (? <= 0 or exists (select 1 from CUSTOMERBILLINGINFO CBI where CBI.CUSTOMER_ID = S.DEBTOR_ID and CBI.STATEMENTFREQUENCY_ID = ?)) order by "
                    + (sortOn == 2 ? "CL.NAME" : "CL.CUSTOMERNUMBER"), date, minCustNo, maxCustNo <= 0 ? 999999999999L : maxCustNo, businessUnitID, businessUnitID,
                    frequencyID, frequencyID);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
}
