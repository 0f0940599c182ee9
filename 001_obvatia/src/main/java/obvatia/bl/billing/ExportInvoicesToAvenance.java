/*
 * Selects the invoices whose debtor is the given master account, whose status matches the ID
 * looked up for "IN"/"2", and whose invoice date falls in an optional window, then streams them
 * into one timestamped UTF-8 text file in the plant's AVENANCEEXPORTDIR. Each invoice is loaded
 * before writing, so its customer and lines are available. The progress listener gets the invoice
 * count first, one step per invoice and finally the file path. Nothing is flagged or committed
 * here, so the transaction stays the caller's.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Exports the final invoices of the customers of a master account (their debtor) in a period for
 * Avenance, in the directory of plant setting AVENANCEEXPORTDIR: a header line per invoice
 * ("H;invoice;date;customer;amount excl. VAT;amount") followed by its lines ("L;code;description;
 * quantity;price;amount").
 */
public class ExportInvoicesToAvenance extends MethodObject {
    private static final String CRLF = "\r\n";

    private final Session session;

    private transient IPDInvoiceHeader pdInvoiceHeader;

    public ExportInvoicesToAvenance(Session session) {
        super();
        this.session = session;
    }

    public void exportInvoicesToAvenance(ProxyCallbackProgressListener proxyPL, Transaction trans, long masterAccountID, Date fromDate, Date toDate)
            throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // Both date bounds are optional: a null fromDate or toDate leaves that side of the period
        // open, so two nulls select every matching invoice of the debtor.
        sc.addCondition("debtor_id", 1, Long.valueOf(masterAccountID), 9);
        sc.addCondition("status_id", 1, Long.valueOf(AppServer.getInstance().getStatusID("IN", "2", session.getLocale())), 9);
        if (fromDate != null) {
            sc.addCondition("invoicedate", 4, fromDate, 9);
        }
        if (toDate != null) {
            sc.addCondition("invoicedate", 5, toDate, 9);
        }
        // The count sets the bar's total before the file is created, so an empty selection still
        // produces an empty file.
        ArrayList invoices = pdInvoiceHeader.getCollection(trans, sc);
        proxyPL.setNoOfUnitsBar(invoices.size());
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "AVENANCEEXPORTDIR");
        // The name carries the master account ID and a timestamp to the second, e.g. account 4711
        // gives AVENANCE_4711_<yyyyMMddHHmmss>.TXT.
        File file = new File(dir, "AVENANCE_" + masterAccountID + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Object o : invoices) {
                InvoiceHeader ih = (InvoiceHeader) o;
                // The entries of the collection are filled here, so the customer and invoice lines
                // are present before the header line is built.
                pdInvoiceHeader.load(trans, ih);
                // A missing customer gives an empty field instead of failing, so every header line
                // keeps six fields.
                writer.write("H;" + ih.getInvoiceNumber() + ";" + ABSUtil.formatSimpleDate(ih.getInvoiceDate()) + ";"
                        + (ih.getCustomer() == null ? "" : String.valueOf(ih.getCustomer().getNumber())) + ";" + ih.getTotalAmountExclVAT() + ";"
                        + ih.getPreBilledAmount() + CRLF);
                // An invoice without lines gets only its header line.
                if (ih.getInvoiceLines() != null) {
                    for (Object l : ih.getInvoiceLines()) {
                        InvoiceLine line = (InvoiceLine) l;
                        writer.write("L;" + (line.getCode() == null ? "" : line.getCode()) + ";" + (line.getDescription() == null ? "" : line.getDescription())
                                + ";" + line.getBilledQty() + ";" + line.getPrice() + ";" + line.getAmount() + CRLF);
                    }
                }
                proxyPL.incrementBar();
            }
        } finally {
            // Closing in finally releases the file even when loading or writing throws; the path
            // reaches the listener only after a successful close.
            writer.close();
        }
        proxyPL.setMessage(file.getPath());
    }
}
