/*
 * startExport opens the output file first, writes the file header, then for each selected business
 * unit loads the unit, queries its invoices, filters them in memory and writes one batch if any
 * remain, and ends with the file trailer. Each invoice is marked exported through the caller's
 * Transaction as it is written, and the progress proxy advances once per unit. The static helpers
 * build the fixed-width fields and the 50-character records.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

/**
 * Writes the automatic collection (direct debit) file of the final invoices of customers who pay by
 * automatic collection, in the Clieop03 format of records of 50 characters: file header, per business
 * unit a batch (collections to the laundry bank account of the business unit) with a transaction per
 * invoice (amount in cents, the payer's account, name, payment reference and description), batch and
 * file trailers. Invoices once collected are only written again with reSend. The file goes to the
 * directory of plant setting COLLECTIONEXPORTDIR.
 */
public class ExportAutomaticCollectionFileClieop03 extends MethodObject {
    private static final String CRLF = "\r\n";

    private final Session session;
    private final Transaction trans;
    private final ProxyCallbackProgressListenerWithLogger proxy;

    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDCustomer pdCustomer;
    private transient IPDBusinessUnit pdBusinessUnit;

    public ExportAutomaticCollectionFileClieop03(Session session, Transaction trans, ProxyCallbackProgressListenerWithLogger proxy) {
        super();
        this.session = session;
        this.trans = trans;
        this.proxy = proxy;
    }

    public void startExport(ArrayList selectedBUs, java.util.Date fromInvoiceDate, java.util.Date toInvoiceDate, long fromInvoiceNumber,
            long toInvoiceNumber, java.util.Date processDate, boolean reSend) throws Exception {
        // Looked up once for the whole run; every business unit's query compares invoices against
        // this status id.
        long finalStatus = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "COLLECTIONEXPORTDIR");
        SimpleDateFormat ddmmyy = new SimpleDateFormat("ddMMyy");
        java.util.Date today = new java.util.Date();
        // The file is opened before any query, so a missing directory fails before any invoice is
        // marked exported.
        File file = new File(dir, "CLIEOP03_" + new SimpleDateFormat("yyyyMMddHHmmss").format(today) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
        int batchNo = 0;
        int written = 0;
        try {
            // File header: the date as ddMMyy, the current business unit's code cut or filled to 5
            // characters, and the day of the month.
            writer.write(record("0001A" + ddmmyy.format(today) + "CLIEOP03" + pad(session.getCurrentBusinessUnit().getCode(), 5)
                    + new SimpleDateFormat("dd").format(today) + "01" + "1"));
            proxy.setNoOfUnitsBar(selectedBUs.size());
            for (Object b : selectedBUs) {
                BusinessUnit bu = (BusinessUnit) b;
                pdBusinessUnit.loadInfo(trans, bu);
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("invoicebusinessunit_id", 1, Long.valueOf(bu.getID()), 9);
                sc.addCondition("status_id", 1, Long.valueOf(finalStatus), 9);
                sc.addCondition("realcollectiontype", 1, Integer.valueOf(2), 9);
                if (fromInvoiceDate != null) {
                    sc.addCondition("invoicedate", 4, new java.sql.Date(fromInvoiceDate.getTime()), 9);
                }
                if (toInvoiceDate != null) {
                    sc.addCondition("invoicedate", 5, new java.sql.Date(toInvoiceDate.getTime()), 9);
                }
                // This condition on the exported flag applies only without reSend; with reSend it
                // is dropped, so invoices marked further down can be selected again.
                if (!reSend) {
                    sc.addCondition("exportedyn", 2, "Y", 9);
                }
                ArrayList invoices = pdInvoiceHeader.getCollection(trans, sc);
                ArrayList selected = new ArrayList();
                for (Object o : invoices) {
                    InvoiceHeader ih = (InvoiceHeader) o;
                    // The number range is applied in memory; a bound of 0 or less means no bound
                    // on that side, and invoices with a prebilled amount of 0 or less are skipped.
                    // With from 1000 and to 0, invoice 999 is dropped and 5000 kept.
                    if ((fromInvoiceNumber > 0 && ih.getInvoiceNumber() < fromInvoiceNumber) || (toInvoiceNumber > 0 && ih.getInvoiceNumber() > toInvoiceNumber)
                            || ih.getPreBilledAmount() <= 0) {
                        continue;
                    }
                    selected.add(ih);
                }
                // A unit with nothing left still advances the progress bar but writes no batch and
                // uses no batch number, so batch numbers stay consecutive.
                if (selected.isEmpty()) {
                    proxy.incrementBar();
                    continue;
                }
                batchNo++;
                String account = bu.getDefaultBankInstitution() == null ? "" : digits(bu.getDefaultBankInstitution().getLaundryBankAccount());
                // Right-aligned padding keeps the last 10 digits of a longer account and gives ten
                // zeros when the unit has no default bank institution; batch number 1 becomes
                // 0001.
                writer.write(record("0010B10" + pad(account, 10, '0', true) + pad(String.valueOf(batchNo), 4, '0', true) + "EUR"));
                writer.write(record("00301" + ddmmyy.format(processDate) + pad(bu.getDescription(), 35) + "P"));
                long totalCents = 0;
                long accountTotal = 0;
                for (Object o : selected) {
                    InvoiceHeader ih = (InvoiceHeader) o;
                    pdCustomer.loadInfo(trans, ih.getCustomer());
                    String payer = ih.getCustomer().getCustomerBillingInfo() == null ? "" : digits(ih.getCustomer().getCustomerBillingInfo().getBankAccount());
                    // Rounding rather than casting: 19.99 * 100 lands just below 1999 in double,
                    // so a cast would give 1998.
                    long cents = Math.round(ih.getPreBilledAmount() * 100);
                    totalCents += cents;
                    accountTotal += parseLong(payer) + parseLong(account);
                    writer.write(record("0100A1002" + pad(String.valueOf(cents), 12, '0', true) + pad(payer, 10, '0', true) + pad(account, 10, '0', true)));
                    writer.write(record("0110B" + pad(ih.getCustomer().getName(), 35)));
                    writer.write(record("0150A" + pad(String.valueOf(ih.getInvoiceNumber()), 16)));
                    writer.write(record("0160A" + pad("INVOICE " + ih.getInvoiceNumber(), 32)));
                    // The flag is written through the caller's Transaction as each invoice goes
                    // out; this method never commits it.
                    pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EXPORTEDYN", ih.getID(), "Y");
                    written++;
                }
                // Batch trailer: total cents in 18 digits, the sum of payer and unit account
                // numbers reduced modulo 10^10 to its last ten digits, and the transaction count
                // in 7 digits; a sum of 12345678901 becomes 2345678901.
                writer.write(record("9990A" + pad(String.valueOf(totalCents), 18, '0', true) + pad(String.valueOf(accountTotal % 10000000000L), 10, '0', true)
                        + pad(String.valueOf(selected.size()), 7, '0', true)));
                proxy.incrementBar();
            }
            writer.write(record("9999A"));
        } finally {
            writer.close();
        }
        proxy.setMessage(written + " collections written to " + file.getPath());
    }

    /**
     * Every line is exactly 50 characters plus CRLF: shorter content is filled with spaces, longer
     * content is cut at 50.
     */
    private static String record(String content) {
        return pad(content, 50) + CRLF;
    }

    private static String pad(String value, int length) {
        return pad(value, length, ' ', false);
    }

    /** The value cut or filled to the length, right-aligned (numbers) or left-aligned. */
    private static String pad(String value, int length, char fill, boolean right) {
        // Null counts as empty, so it becomes a field of fill characters only. Examples: pad("12",
        // 4, '0', true) gives 0012, pad("12345", 4, '0', true) gives 2345, pad("ABCDEF", 4, ' ',
        // false) gives ABCD.
        String v = value == null ? "" : value;
        if (v.length() > length) {
            return right ? v.substring(v.length() - length) : v.substring(0, length);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = v.length(); i < length; i++) {
            sb.append(fill);
        }
        return right ? sb + v : v + sb;
    }

    private static String digits(String value) {
        // Strips everything but 0 to 9, so "12-34 56" gives 123456; null gives an empty string.
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    private static long parseLong(String value) {
        try {
            // Only the last 18 digits are parsed so the value fits in a long; null, empty or
            // unparsable text gives 0.
            return value == null || value.length() == 0 ? 0 : Long.parseLong(value.length() > 18 ? value.substring(value.length() - 18) : value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
