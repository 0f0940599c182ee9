/*
 * Writes plain-text export files, one record per CRLF-terminated line with semicolon-separated
 * fields, into the directory named by the PROTEUSEXPORTDIR setting of the current business unit's
 * plant. exportProductsAndWeighingCat writes one file per chosen kind from code-range collections.
 * exportInvoices loads the invoice headers of the current business unit with one status, then
 * filters them in memory by date, year, month and customer number; it writes a line for each
 * invoice that passes, flags it exported and commits. Both methods get their files from open().
 * They also use the transient data-layer fields, which are not assigned in this class and must be
 * provided before either method runs.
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
import obvatia.bl.customer.Cluster;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Exports to the Proteus system, in the directory of plant setting PROTEUSEXPORTDIR: the products and
 * weighing categories in a code range ("code;description" files), and the final invoices of an
 * accounting period ("invoice;date;customer;amount excl. VAT;amount" lines), which are then marked
 * exported.
 */
public class ExportToProteus extends MethodObject {
    /**
     * Line end of every record, fixed rather than taken from the platform.
     */
    private static final String CRLF = "\r\n";

    private final Session session;

    private transient IPDProduct pdProduct;
    private transient IPDWeighingCategory pdWeighingCategory;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDCustomer pdCustomer;

    public ExportToProteus(Session session) {
        super();
        this.session = session;
    }

    /**
     * The progress bar gets one unit per chosen kind: both kinds give 2, one gives 1, none gives 0
     * and no file is opened.
     */
    public void exportProductsAndWeighingCat(Transaction trans, ProxyCallbackProgressListener proxyPL, boolean expProducts, boolean expWeighingCat,
            String minProduct, String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws Exception {
        proxyPL.setNoOfUnitsBar((expProducts ? 1 : 0) + (expWeighingCat ? 1 : 0));
        if (expProducts) {
            // Each kind gets its own timestamped file; the finally block closes it even when
            // loading or writing throws, and the exception then propagates to the caller.
            Writer writer = open("PRODUCTS");
            try {
                // Null or empty bounds add no condition, so only the given ends of the range
                // restrict the codes.
                for (Object o : pdProduct.getCollection(trans, range("code", minProduct, maxProduct))) {
                    Product p = (Product) o;
                    writer.write(p.getCode() + ";" + p.getDescription() + CRLF);
                }
            } finally {
                writer.close();
            }
            // The bar advances only after the file has been closed.
            proxyPL.incrementBar();
        }
        if (expWeighingCat) {
            // Weighing categories follow the same code;description layout as products, in a
            // separate WEIGHINGCATEGORIES file.
            Writer writer = open("WEIGHINGCATEGORIES");
            try {
                for (Object o : pdWeighingCategory.getCollection(trans, range("code", minWeighingCat, maxWeighingCat))) {
                    WeighingCategory wc = (WeighingCategory) o;
                    writer.write(wc.getCode() + ";" + wc.getDescription() + CRLF);
                }
            } finally {
                writer.close();
            }
            proxyPL.incrementBar();
        }
    }

    public void exportInvoices(Transaction trans, CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period,
            Date invoiceDate, boolean onlyNotExported) throws Exception {
        // The wrapper reports to the caller's callback; the outer finally calls endProcess even
        // when the export fails.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            SelectionCriteria sc = new SelectionCriteria();
            // Only invoices of the session's current business unit are loaded.
            sc.addCondition("invoicebusinessunit_id", 1, Long.valueOf(session.getCurrentBusinessUnit().getID()), 9);
            // Only one status is loaded, its ID looked up through AppServer with the session
            // locale.
            sc.addCondition("status_id", 1, Long.valueOf(AppServer.getInstance().getStatusID("IN", "2", session.getLocale())), 9);
            if (onlyNotExported) {
                // The condition compares EXPORTEDYN with "Y", the value written below for every
                // exported invoice.
                sc.addCondition("exportedyn", 2, "Y", 9);
            }
            ArrayList invoices = pdInvoiceHeader.getCollection(trans, sc);
            // The bar is sized to every loaded invoice, including those the filters skip, and the
            // increment comes before the filters, so it still reaches its end.
            proxyPL.setNoOfUnitsBar(invoices.size());
            Writer writer = open("INVOICES");
            int count = 0;
            try {
                for (Object o : invoices) {
                    InvoiceHeader ih = (InvoiceHeader) o;
                    proxyPL.incrementBar();
                    Date date = ih.getInvoiceDate();
                    // A null invoice date is always skipped. invoiceDate null, year 0 or period 0
                    // each switch off their check; for example, year 0 with period 3 keeps only
                    // invoices whose month number is 3, in any year.
                    if (date == null || (invoiceDate != null && ABSUtil.compareSQLDates(date, invoiceDate) > 0)
                            || (year > 0 && ABSUtil.getYearNumber(date) != year) || (period > 0 && ABSUtil.getMonthNumber(date) != period)) {
                        continue;
                    }
                    // The customer must be loaded before its number is read for the range check,
                    // so this happens for every invoice that passes the date filters.
                    pdCustomer.loadInfo(trans, ih.getCustomer());
                    long number = ih.getCustomer().getNumber();
                    // A bound of 0 or less leaves that side open; min 100 with max 0 keeps
                    // customer numbers 100 and above.
                    if ((minCustomerNr > 0 && number < minCustomerNr) || (maxCustomerNr > 0 && number > maxCustomerNr)) {
                        continue;
                    }
                    // Fields: invoice number, formatted date, customer number, amount excluding
                    // VAT, pre-billed amount.
                    writer.write(ih.getInvoiceNumber() + ";" + ABSUtil.formatSimpleDate(date) + ";" + number + ";" + ih.getTotalAmountExclVAT() + ";"
                            + ih.getPreBilledAmount() + CRLF);
                    // The flag is written in the same transaction as the export; if anything
                    // throws before the commit below, this method does not commit it.
                    pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EXPORTEDYN", ih.getID(), "Y");
                    count++;
                }
            } finally {
                writer.close();
            }
            // The commit comes only after the file has been fully written and closed.
            trans.commit();
            proxyPL.setMessage(count + " invoices exported");
        } finally {
            proxyPL.endProcess(session);
        }
    }

    /**
     * Builds criteria with one condition per non-empty bound, operator 4 for min and 5 for max;
     * min "A" with max null gives a single condition.
     */
    private SelectionCriteria range(String field, String min, String max) {
        SelectionCriteria sc = new SelectionCriteria();
        if (min != null && min.length() > 0) {
            sc.addCondition(field, 4, min, 9);
        }
        if (max != null && max.length() > 0) {
            sc.addCondition(field, 5, max, 9);
        }
        return sc;
    }

    private Writer open(String what) throws Exception {
        // The setting is read on every call, so a change takes effect on the next file opened.
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PROTEUSEXPORTDIR");
        // File name PROTEUS_<what>_<14 digits>.TXT; products and weighing categories opened in the
        // same second still differ by <what>.
        File file = new File(dir, "PROTEUS_" + what + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        // The caller owns the returned writer and must close it.
        return new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    }
}
