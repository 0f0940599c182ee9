/*
 * Invoice printer that changes only the file prefix given to the base printer; formatting and
 * output are inherited.
 */
package obvatia.bl.billing;

import obvatia.bl.session.Session;

/**
 * Prints invoices to a text file like the default printer, in the file of the company's layout.
 */
public class PrintInvoiceToTextFileUnitex extends PrintInvoiceToTextFile {

    public PrintInvoiceToTextFileUnitex(Session session) {
        super(session, "INVOICES_UNITEX");
    }
}
