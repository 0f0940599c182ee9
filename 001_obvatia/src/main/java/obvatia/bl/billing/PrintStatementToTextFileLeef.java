/*
 * Statement printer that writes to STATEMENTS_LEE files and can follow the statements with their
 * invoices. The extended printStatements first runs the inherited statement print. Then, in a
 * transaction of its own, it asks pdStatementLine which invoices belong to the statements up to
 * the print date and hands their IDs to a PrintInvoiceToTextFileLeef with the statement flag on.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStatementLine;

/**
 * Prints statements in the company's layout; with attachInvoices the invoices of the statements are
 * printed after them, with the print date.
 */
public class PrintStatementToTextFileLeef extends PrintStatementToTextFile {
    private transient IPDStatementLine pdStatementLine;

    public PrintStatementToTextFileLeef(Session session) {
        super(session, "STATEMENTS_LEE");
    }

    @Override
    protected String statementPrefix() {
        return "STATEMENTS_LEE";
    }

    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType, boolean attachInvoices, Date printDate,
            String dialogCode) throws Exception {
        // The statements are written and their transaction released before the invoices are looked
        // up, so a failure in the invoice step leaves the statement file in place.
        printStatements(pl, statementNumberList, sortingType, dialogCode);
        if (!attachInvoices) {
            return;
        }
        Transaction trans = null;
        ArrayList invoiceIDs = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            ArrayList cutOffDates = new ArrayList();
            // The print date is the only cut-off date passed.
            cutOffDates.add(printDate);
            ArrayList invoices = pdStatementLine.getInvoicesToPrintForStatement(trans, statementNumberList, cutOffDates);
            if (invoices != null) {
                for (Object o : invoices) {
                    // Results may be InvoiceHeader objects or bare numbers; both are turned into
                    // Long IDs.
                    invoiceIDs.add(Long.valueOf(o instanceof InvoiceHeader ? ((InvoiceHeader) o).getID() : ((Number) o).longValue()));
                }
            }
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        // Without invoices printInvoices is not called, so no invoice file is made; the same pl
        // shows the invoice progress.
        if (!invoiceIDs.isEmpty()) {
            new PrintInvoiceToTextFileLeef(session, true, printDate).printInvoices(pl, invoiceIDs, false, true, dialogCode);
        }
    }
}
