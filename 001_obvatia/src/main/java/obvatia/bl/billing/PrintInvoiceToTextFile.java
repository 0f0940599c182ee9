/*
 * Loads the given invoices, by ID or by invoice number, optionally sorts them by customer number
 * and writes each as fixed-width text into one new file. The file goes in the plant's TEXTPRINTDIR
 * directory, with a form feed after every invoice. Subclasses reuse the constructor prefix for
 * their own file names, and they also reuse newFile, the invoice DAO, nvl and the CRLF and form
 * feed constants. One transaction serves all loads and is released together with the writer and
 * the progress listener in a finally block.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;

/**
 * Prints invoices to a text file for a line printer, in the directory of plant setting TEXTPRINTDIR:
 * per invoice the header (number, date, period, customer), its lines (line number, code, description,
 * quantity, price, amount) and the totals, invoices separated by a form feed. The invoices come as
 * IDs (passIDs) or invoice numbers and are printed in customer order (sortingType) or in the order
 * given.
 */
public class PrintInvoiceToTextFile extends MethodObject {
    private static final Logger logger = Logger.getLogger(PrintInvoiceToTextFile.class);

    /**
     * Every line ends in CR LF, whatever the server platform.
     */
    protected static final String CRLF = "\r\n";
    protected static final String FORM_FEED = "\f";

    protected final Session session;
    /** The first part of the file name; the layouts of the companies have their own. */
    private final String filePrefix;

    /**
     * Transient, so Java serialization of this object leaves it out.
     */
    protected transient IPDInvoiceHeader pdInvoiceHeader;

    /**
     * Without a prefix the files are named INVOICES.
     */
    public PrintInvoiceToTextFile(Session session) {
        this(session, "INVOICES");
    }

    protected PrintInvoiceToTextFile(Session session, String filePrefix) {
        super();
        this.session = session;
        this.filePrefix = filePrefix;
    }

    public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws Exception {
        // A null listener is allowed; every progress call below is then skipped.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        Transaction trans = null;
        Writer writer = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // All invoices are loaded before anything is written, so they can be sorted first.
            ArrayList invoices = new ArrayList();
            for (Object o : invoiceIDList) {
                // Entries must be Numbers; any other type throws ClassCastException.
                long value = ((Number) o).longValue();
                InvoiceHeader ih;
                if (passIDs) {
                    // An ID is used as given; only load below reads its data.
                    ih = new InvoiceHeader(value);
                } else {
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoicenumber", 1, Long.valueOf(value), 9);
                    ArrayList found = pdInvoiceHeader.getCollection(trans, sc);
                    if (found == null || found.isEmpty()) {
                        // A number with no invoice is skipped without a message and is not counted
                        // in the bar.
                        continue;
                    }
                    // If several invoices match the number, only the first one found is used.
                    ih = (InvoiceHeader) found.get(0);
                }
                pdInvoiceHeader.load(trans, ih);
                invoices.add(ih);
            }
            if (sortingType) {
                // Collections.sort is stable, so invoices of the same customer keep the order in
                // which they were given.
                Collections.sort(invoices, (a, b) -> Long.compare(((InvoiceHeader) a).getCustomer().getNumber(), ((InvoiceHeader) b).getCustomer().getNumber()));
            }
            if (proxyPL != null) {
                // Progress starts only after loading, so the bar covers writing alone and its
                // total is the number of invoices found.
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(invoices.size());
            }
            File file = newFile(filePrefix, dialogCode);
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : invoices) {
                writer.write(format((InvoiceHeader) o));
                // The form feed follows every invoice, the last one too.
                writer.write(FORM_FEED);
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
            logger.info(invoices.size() + " invoices printed to " + file.getPath());
            if (proxyPL != null) {
                // The listener is told the path, so the caller learns which file was written.
                proxyPL.setMessage(file.getPath());
            }
        } finally {
            // The writer is closed first, then the transaction released, then progress ended; each
            // step runs even if loading or writing threw.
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

    /** A new file in the print directory of the plant. */
    protected File newFile(String prefix, String dialogCode) throws Exception {
        // The directory is the TEXTPRINTDIR setting of the plant of the session's current business
        // unit.
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TEXTPRINTDIR");
        // With prefix INVOICES and dialog code D1 the name is INVOICES_D1_ plus the
        // yyyyMMddHHmmssSSS timestamp and .TXT; without a dialog code that part and its underscore
        // are left out.
        return new File(dir, prefix + "_" + (dialogCode != null ? dialogCode + "_" : "")
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".TXT");
    }

    /** The text of the invoice. */
    protected String format(InvoiceHeader ih) {
        StringBuilder sb = new StringBuilder();
        // The three dates are formatted by ABSUtil.formatSimpleDate.
        sb.append("INVOICE ").append(ih.getInvoiceNumber()).append("  ").append(ABSUtil.formatSimpleDate(ih.getInvoiceDate())).append(CRLF);
        sb.append("PERIOD ").append(ABSUtil.formatSimpleDate(ih.getStartDate())).append(" - ").append(ABSUtil.formatSimpleDate(ih.getEndDate())).append(CRLF);
        if (ih.getCustomer() != null) {
            sb.append(ih.getCustomer().getNumber()).append(' ').append(nvl(ih.getCustomer().getName())).append(CRLF);
        }
        // A blank line separates the header from the lines.
        sb.append(CRLF);
        if (ih.getInvoiceLines() != null) {
            for (Object o : ih.getInvoiceLines()) {
                InvoiceLine line = (InvoiceLine) o;
                // Widths 4, 10, 40, 10, 10 and 12 with five single spaces give 91 characters per
                // line before CRLF.
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getLineNumber()), 4, ' ')).append(' ');
                sb.append(ABSUtil.rightPad(nvl(line.getCode()), 10, ' ')).append(' ');
                sb.append(ABSUtil.rightPad(nvl(line.getDescription()), 40, ' ')).append(' ');
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getBilledQty()), 10, ' ')).append(' ');
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getPrice()), 10, ' ')).append(' ');
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getAmount()), 12, ' ')).append(CRLF);
            }
        }
        sb.append(CRLF);
        // The totals are appended as the values' plain string form, without padding.
        sb.append("TOTAL EXCL. VAT ").append(ih.getTotalAmountExclVAT()).append(CRLF);
        sb.append("TOTAL ").append(ih.getPreBilledAmount()).append(CRLF);
        return sb.toString();
    }

    /**
     * Null text prints as nothing rather than "null".
     */
    protected static String nvl(String s) {
        return s == null ? "" : s;
    }
}
