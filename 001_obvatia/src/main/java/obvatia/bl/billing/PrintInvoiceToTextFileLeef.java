/*
 * Prints invoices through the base text-file printer and, when they go with a statement and a
 * print date is known, puts a PRINTED line with that date above each formatted invoice.
 */
package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.session.Session;
import obvatia.util.ABSUtil;

/**
 * Prints invoices to a text file in the company's layout. Invoices printed with a statement carry
 * the statement's print date.
 */
public class PrintInvoiceToTextFileLeef extends PrintInvoiceToTextFile {
    private final boolean withStatement;
    private final Date printDate;

    public PrintInvoiceToTextFileLeef(Session session, boolean withStatement, Date printDate) {
        // Invoices printed with a statement get a prefix apart from those printed alone.
        super(session, withStatement ? "STATEMENTINVOICES_LEE" : "INVOICES_LEE");
        this.withStatement = withStatement;
        this.printDate = printDate;
    }

    @Override
    protected String format(InvoiceHeader ih) {
        String text = super.format(ih);
        // A null printDate leaves the invoice text unchanged even when printed with a statement.
        if (withStatement && printDate != null) {
            text = "PRINTED " + ABSUtil.formatSimpleDate(printDate) + CRLF + text;
        }
        return text;
    }
}
