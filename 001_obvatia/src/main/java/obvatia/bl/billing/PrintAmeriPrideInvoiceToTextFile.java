/*
 * Prints invoices exactly as PrintInvoiceToTextFile does, only into files named INVOICES_AMM.
 */
package obvatia.bl.billing;

import obvatia.bl.session.Session;

/**
 * Prints invoices to a text file like the default printer, in the file of the company's layout.
 */
public class PrintAmeriPrideInvoiceToTextFile extends PrintInvoiceToTextFile {

    public PrintAmeriPrideInvoiceToTextFile(Session session) {
        super(session, "INVOICES_AMM");
    }
}
