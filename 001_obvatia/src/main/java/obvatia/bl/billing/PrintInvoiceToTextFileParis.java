/*
 * Invoice printer that changes only the file prefix given to the base printer; formatting and
 * output are inherited.
 */
package obvatia.bl.billing;

import obvatia.bl.session.Session;

/**
 * Prints invoices to a text file like the default printer, in the file of the company's layout.
 */
public class PrintInvoiceToTextFileParis extends PrintInvoiceToTextFile {

    public PrintInvoiceToTextFileParis(Session session) {
        super(session, "INVOICES_PARIS");
    }
}
