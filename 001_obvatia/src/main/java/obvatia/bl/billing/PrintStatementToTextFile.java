/*
 * Writes statements to one UTF-8 text file: loadStatements fetches each statement by number
 * through pdInvoiceHeader and sorts the list, then printStatements writes formatStatement's text
 * for each, followed by a form feed, inside one transaction. statementPrefix names the file, so
 * subclasses can redirect the output or add steps after it. Statements are InvoiceHeader objects
 * here and the debtor is their customer; a missing customer reads as debtor number 0 with a null
 * name passed through nvl.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints statements (by their IDs) to a text file in the plant's print directory: per statement the
 * debtor, the statement date and the amount due, statements separated by a form feed; in debtor
 * number order (sorting type 1), debtor name order (2) or as given.
 */
public class PrintStatementToTextFile extends PrintInvoiceToTextFile {

    public PrintStatementToTextFile(Session session) {
        super(session, "STATEMENTS");
    }

    protected PrintStatementToTextFile(Session session, String filePrefix) {
        super(session, filePrefix);
    }

    /**
     * pl may be null, in which case no progress is shown.
     */
    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType, String dialogCode) throws Exception {
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        Transaction trans = null;
        Writer writer = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // Statements are loaded and sorted before the progress bar is sized and the file is
            // created, so a load failure leaves no file.
            ArrayList statements = loadStatements(trans, statementNumberList, sortingType);
            if (proxyPL != null) {
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(statements.size());
            }
            File file = newFile(statementPrefix(), dialogCode);
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : statements) {
                // The list is filled from getStatementInfoForExport, and each result must be an
                // InvoiceHeader for this cast.
                writer.write(formatStatement((InvoiceHeader) o));
                writer.write(FORM_FEED);
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
            if (proxyPL != null) {
                proxyPL.setMessage(file.getPath());
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            if (proxyPL != null) {
                proxyPL.endProcess(session);
            }
        }
    }

    /** The file name prefix of the statements. */
    protected String statementPrefix() {
        return "STATEMENTS";
    }

    /**
     * Returns a new list with one entry per number, in input order unless sorted; duplicate
     * numbers give duplicate statements.
     */
    protected ArrayList loadStatements(Transaction trans, ArrayList statementNumberList, int sortingType) throws Exception {
        ArrayList statements = new ArrayList();
        for (Object o : statementNumberList) {
            statements.add(pdInvoiceHeader.getStatementInfoForExport(trans, ((Number) o).longValue()));
        }
        if (sortingType == 1) {
            // Long.compare gives ascending order, so debtors 40, 7 and a statement without
            // customer come out as 0, 7, 40; Collections.sort is stable, so equal numbers keep
            // their input order.
            Collections.sort(statements, (a, b) -> Long.compare(debtorNumber((InvoiceHeader) a), debtorNumber((InvoiceHeader) b)));
        } else if (sortingType == 2) {
            // Null names go through nvl first, because compareToIgnoreCase throws on a null
            // argument.
            Collections.sort(statements, (a, b) -> nvl(debtorName((InvoiceHeader) a)).compareToIgnoreCase(nvl(debtorName((InvoiceHeader) b))));
        }
        return statements;
    }

    /**
     * For statement 88 of debtor 1203 the text is three lines, each ended by CRLF: "STATEMENT 88
     * " with the formatted date, "1203 " with the name, and "AMOUNT DUE " with getPayThisAmount as
     * Java appends it.
     */
    protected String formatStatement(InvoiceHeader statement) {
        StringBuilder sb = new StringBuilder();
        sb.append("STATEMENT ").append(statement.getInvoiceNumber()).append("  ").append(ABSUtil.formatSimpleDate(statement.getInvoiceDate())).append(CRLF);
        sb.append(debtorNumber(statement)).append(' ').append(nvl(debtorName(statement))).append(CRLF);
        sb.append("AMOUNT DUE ").append(statement.getPayThisAmount()).append(CRLF);
        return sb.toString();
    }

    private static long debtorNumber(InvoiceHeader ih) {
        // A statement without a customer counts as debtor 0, which sorts first in number order and
        // prints as 0.
        return ih.getCustomer() == null ? 0 : ih.getCustomer().getNumber();
    }

    private static String debtorName(InvoiceHeader ih) {
        // Null when there is no customer; callers wrap the result in nvl.
        return ih.getCustomer() == null ? null : ih.getCustomer().getName();
    }
}
