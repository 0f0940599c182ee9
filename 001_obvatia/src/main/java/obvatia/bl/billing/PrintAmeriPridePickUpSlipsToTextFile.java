/*
 * Looks up each given invoice number, loads the invoice and writes one pick-up slip per invoice
 * into one new file in the print directory. A slip is a header with the invoice number and date,
 * the customer line, one row per product line, then a form feed. The file naming, invoice DAO,
 * padding helpers and line endings come from PrintInvoiceToTextFile. One transaction serves all
 * lookups and is released together with the writer and the progress listener in a finally block.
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
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Prints the pick-up slips of invoices (by invoice number) to a text file: per invoice the customer
 * and the products to pick up with their billed quantities, slips separated by a form feed.
 */
public class PrintAmeriPridePickUpSlipsToTextFile extends PrintInvoiceToTextFile {
    private final BillingMgr billingMgr;

    public PrintAmeriPridePickUpSlipsToTextFile(Session session, BillingMgr billingMgr) {
        super(session, "PICKUPSLIPS_AMM");
        this.billingMgr = billingMgr;
    }

    public void printPickUpSlips(CallbackObject pl, ArrayList invoiceNumbersList) throws Exception {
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
            // No dialog code is given, so the name is PICKUPSLIPS_AMM_ plus the timestamp and
            // .TXT.
            File file = newFile("PICKUPSLIPS_AMM", null);
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : invoiceNumbersList) {
                SelectionCriteria sc = new SelectionCriteria();
                // Entries must be Numbers; any other type throws ClassCastException.
                sc.addCondition("invoicenumber", 1, Long.valueOf(((Number) o).longValue()), 9);
                ArrayList found = pdInvoiceHeader.getCollection(trans, sc);
                // A number with no invoice is skipped without a message but still moves the bar.
                if (found != null && !found.isEmpty()) {
                    InvoiceHeader ih = (InvoiceHeader) found.get(0);
                    // The found invoice is loaded before printing, since the lines below are read
                    // from it.
                    pdInvoiceHeader.load(trans, ih);
                    StringBuilder sb = new StringBuilder();
                    // The date is formatted by ABSUtil.formatSimpleDate.
                    sb.append("PICK UP  INVOICE ").append(ih.getInvoiceNumber()).append("  ").append(ABSUtil.formatSimpleDate(ih.getInvoiceDate())).append(CRLF);
                    if (ih.getCustomer() != null) {
                        sb.append(ih.getCustomer().getNumber()).append(' ').append(nvl(ih.getCustomer().getName())).append(CRLF);
                    }
                    if (ih.getInvoiceLines() != null) {
                        for (Object l : ih.getInvoiceLines()) {
                            InvoiceLine line = (InvoiceLine) l;
                            // Only product lines appear on the slip; every other line type is left
                            // out.
                            if (line instanceof InvoiceLineProduct) {
                                // The code goes through rightPad at 10, the description through
                                // rightPad at 40 and the billed quantity through LeftPad at 8,
                                // separated by single spaces.
                                sb.append(ABSUtil.rightPad(nvl(line.getCode()), 10, ' ')).append(' ')
                                        .append(ABSUtil.rightPad(nvl(line.getDescription()), 40, ' ')).append(' ')
                                        .append(ABSUtil.LeftPad(String.valueOf(line.getBilledQty()), 8, ' ')).append(CRLF);
                            }
                        }
                    }
                    writer.write(sb.toString());
                    // The form feed follows every slip, the last one too.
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
