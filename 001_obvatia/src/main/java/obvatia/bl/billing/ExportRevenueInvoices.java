/*
 * Sums each invoice's line amounts per turnover group and processing business unit. It writes one
 * semicolon-separated line per group into a timestamped UTF-8 text file in the plant's
 * REVENUEEXPORTDIR, named after the current business unit's code. Normal and consolidated invoices
 * pass through the same private write method into the same file, and each call returns how many
 * invoices it handled. The total goes to the optional listener together with the path. Invoices
 * that arrive without lines are loaded in the constructor's transaction; nothing is committed
 * here.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Posts the revenue of finalized revenue (test) invoices to the ledger: a file in the directory of
 * plant setting REVENUEEXPORTDIR with per invoice and turnover group and business unit the amount
 * ("invoice;customer;invoice date;turnover group;business unit;amount").
 */
public class ExportRevenueInvoices extends MethodObject {
    private static final String CRLF = "\r\n";

    private final ProxyCallbackProgressListener proxyPL;
    private final Session session;
    private final Transaction trans;

    private transient IPDInvoiceHeader pdInvoiceHeader;

    public ExportRevenueInvoices(ProxyCallbackProgressListener proxyPL, Session session, Transaction trans) {
        super();
        this.proxyPL = proxyPL;
        this.session = session;
        this.trans = trans;
    }

    public void exportInvoices(ArrayList normalInvoices, ArrayList consolidatedInvoices) throws Exception {
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REVENUEEXPORTDIR");
        // Example: business unit code BU01 gives REVENUE_BU01_<yyyyMMddHHmmss>.TXT.
        File file = new File(dir, "REVENUE_" + session.getCurrentBusinessUnit().getCode() + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        int count = 0;
        try {
            // Normal invoices are written before consolidated ones; a null list adds 0 to the
            // count.
            count += write(writer, normalInvoices);
            count += write(writer, consolidatedInvoices);
        } finally {
            writer.close();
        }
        if (proxyPL != null) {
            proxyPL.setMessage(count + " revenue invoices exported to " + file.getPath());
        }
    }

    private int write(Writer writer, ArrayList invoices) throws Exception {
        if (invoices == null) {
            return 0;
        }
        for (Object o : invoices) {
            InvoiceHeader ih = (InvoiceHeader) o;
            // Only invoices without lines present are loaded, so lists that were already loaded
            // are not read again.
            if (ih.getInvoiceLines() == null) {
                pdInvoiceHeader.load(trans, ih);
            }
            // Keys are "turnoverGroupID;businessUnitID" strings mapped to the summed Double
            // amount, so the key itself supplies two fields of the output line.
            HashMap amounts = new HashMap();
            if (ih.getInvoiceLines() != null) {
                for (Object l : ih.getInvoiceLines()) {
                    InvoiceLine line = (InvoiceLine) l;
                    // Lines without a turnover group are left out of the revenue entirely.
                    if (line.getTurnoverGroup() == null) {
                        continue;
                    }
                    // A line without a processing business unit is booked on the session's current
                    // business unit.
                    long bu = line.getProcessingBusinessUnit() != null ? line.getProcessingBusinessUnit().getID() : session.getCurrentBusinessUnit().getID();
                    String key = line.getTurnoverGroup().getID() + ";" + bu;
                    // Example: two lines of turnover group 7 on business unit 3 with amounts 40.0
                    // and 60.0 end up as one entry, 7;3 with 100.0.
                    Double old = (Double) amounts.get(key);
                    amounts.put(key, Double.valueOf(line.getAmount() + (old == null ? 0 : old.doubleValue())));
                }
            }
            // HashMap iteration order is unspecified, so the group lines of one invoice can appear
            // in any order. An invoice whose lines all lack a turnover group writes nothing.
            for (Object k : amounts.keySet()) {
                writer.write(ih.getID() + ";" + (ih.getCustomer() == null ? "" : String.valueOf(ih.getCustomer().getID())) + ";"
                        + ih.getInvoiceDate() + ";" + k + ";" + amounts.get(k) + CRLF);
            }
        }
        // The count is the size of the list, which includes invoices that produced no line.
        return invoices.size();
    }
}
