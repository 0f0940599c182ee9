/*
 * Looks up each given invoice number and writes a short tag into one new file in the print
 * directory: the customer line, the invoice line and the route line when the invoice has a route,
 * then a form feed. It reuses the file naming, invoice DAO and padding helpers of
 * PrintInvoiceToTextFile. One transaction serves all lookups and is released together with the
 * writer and the progress listener in a finally block.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Prints a bag tag per invoice (by invoice number) to a text file for the label printer: customer,
 * invoice number and route, tags separated by a form feed.
 */
public class PrintAmeriPrideBagTagsToTextFile extends PrintInvoiceToTextFile {

    public PrintAmeriPrideBagTagsToTextFile(Session session) {
        super(session, "BAGTAGS_AMM");
    }

    public void printBagTags(CallbackObject pl, ArrayList invoiceNumbersList) throws Exception {
        // A null listener is allowed; every progress call below is then skipped.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        Transaction trans = null;
        Writer writer = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            if (proxyPL != null) {
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(invoiceNumbersList.size());
            }
            // No dialog code is given, so the name is BAGTAGS_AMM_ plus the timestamp and .TXT.
            File file = newFile("BAGTAGS_AMM", null);
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : invoiceNumbersList) {
                SelectionCriteria sc = new SelectionCriteria();
                // Entries must be Numbers, so Integer and Long both work; any other type throws
                // ClassCastException.
                sc.addCondition("invoicenumber", 1, Long.valueOf(((Number) o).longValue()), 9);
                ArrayList found = pdInvoiceHeader.getCollection(trans, sc);
                // A number with no invoice is skipped without a message but still moves the bar.
                if (found != null && !found.isEmpty()) {
                    InvoiceHeader ih = (InvoiceHeader) found.get(0);
                    StringBuilder sb = new StringBuilder();
                    // Without a customer the tag starts with the invoice line.
                    if (ih.getCustomer() != null) {
                        sb.append(ih.getCustomer().getNumber()).append(' ').append(nvl(ih.getCustomer().getName())).append(CRLF);
                    }
                    sb.append("INVOICE ").append(ih.getInvoiceNumber()).append(CRLF);
                    // The route line needs both a route control and a route on it.
                    if (ih.getRouteControl() != null && ih.getRouteControl().getRoute() != null) {
                        sb.append("ROUTE ").append(ih.getRouteControl().getRoute().getRouteNumber()).append(CRLF);
                    }
                    writer.write(sb.toString());
                    // The form feed follows every tag, the last one too.
                    writer.write(FORM_FEED);
                }
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
        } finally {
            // The writer is closed first, then the transaction released, then progress ended; each
            // step runs even if the loop threw.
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
}
