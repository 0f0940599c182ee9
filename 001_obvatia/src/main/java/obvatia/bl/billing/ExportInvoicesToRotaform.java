/*
 * Writes invoices to one timestamped UTF-8 text file in the plant's ROTAFORMEXPORTDIR and sets
 * EXPORTEDYN to 'Y' on each invoice written. Two entry points gather the invoices. One queries by
 * business unit, status and an invoice date window and reports progress. The other takes a plain
 * list of IDs and reports none. Both pass the invoices to the private export method, which loads
 * each invoice, writes its header and lines and updates the flag. Each entry point gets its own
 * transaction, commits only after the whole file is written, and always releases the transaction.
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
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;

/**
 * Exports final invoices for the Rotaform print service, in the directory of plant setting
 * ROTAFORMEXPORTDIR: per invoice a header line ("H;invoice;date;customer;name;amount excl. VAT;amount")
 * and its lines ("L;line;code;description;quantity;price;amount"); the invoices are marked exported.
 * The invoices are those of an invoice date period or given by ID.
 */
public class ExportInvoicesToRotaform extends MethodObject {
    private static final Logger logger = Logger.getLogger(ExportInvoicesToRotaform.class);
    private static final String CRLF = "\r\n";

    private final Session session;

    private transient IPDInvoiceHeader pdInvoiceHeader;

    public ExportInvoicesToRotaform(Session session) {
        super();
        this.session = session;
    }

    /** The final invoices of the session's business unit dated in the period. */
    public void exportInvoices(CallbackObject pl, Date minDate, Date maxDate) throws Exception {
        // The proxy wraps the client callback; endProcess runs in finally, so the client is told
        // the process ended even after a failure.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(session);
            SelectionCriteria sc = new SelectionCriteria();
            // Only invoices of the session's current business unit are selected; a null date bound
            // leaves that side of the period open.
            sc.addCondition("invoicebusinessunit_id", 1, Long.valueOf(session.getCurrentBusinessUnit().getID()), 9);
            sc.addCondition("status_id", 1, Long.valueOf(AppServer.getInstance().getStatusID("IN", "2", session.getLocale())), 9);
            if (minDate != null) {
                sc.addCondition("invoicedate", 4, minDate, 9);
            }
            if (maxDate != null) {
                sc.addCondition("invoicedate", 5, maxDate, 9);
            }
            ArrayList invoices = pdInvoiceHeader.getCollection(trans, sc);
            proxyPL.setNoOfUnitsBar(invoices.size());
            export(trans, invoices, proxyPL, true);
            // The commit follows the closed file, so the EXPORTEDYN updates only become permanent
            // once every invoice was written.
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** The invoices with the IDs; with createLog the file written is logged. */
    public void exportInvoices(ArrayList invoiceIDs, boolean createLog, boolean createPdfFilesForDocuware) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            // Only IDs are known here, so each InvoiceHeader starts empty and is filled by the
            // load inside export; the IDs may be any Number, such as Long or Integer.
            ArrayList invoices = new ArrayList();
            for (Object o : invoiceIDs) {
                invoices.add(new InvoiceHeader(((Number) o).longValue()));
            }
            // This path has no progress listener, so export gets null and skips the bar updates.
            File file = export(trans, invoices, null, false);
            trans.commit();
            if (createLog) {
                logger.info(invoices.size() + " invoices exported to " + file.getPath());
            }
        } catch (ServerArchipelException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    private File export(Transaction trans, ArrayList invoices, ProxyCallbackProgressListener proxyPL, boolean loaded) throws Exception {
        // The directory comes from the plant of the session's business unit, not from the
        // invoices; the name carries only a timestamp to the second.
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROTAFORMEXPORTDIR");
        File file = new File(dir, "ROTAFORM_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Object o : invoices) {
                InvoiceHeader ih = (InvoiceHeader) o;
                pdInvoiceHeader.load(trans, ih);
                // With no customer, the customer part becomes a single ';', so the header still
                // has seven fields, e.g. H;1001;<date>;;;100.0;121.0.
                writer.write("H;" + ih.getInvoiceNumber() + ";" + ABSUtil.formatSimpleDate(ih.getInvoiceDate()) + ";"
                        + (ih.getCustomer() == null ? ";" : ih.getCustomer().getNumber() + ";" + ih.getCustomer().getName()) + ";"
                        + ih.getTotalAmountExclVAT() + ";" + ih.getPreBilledAmount() + CRLF);
                if (ih.getInvoiceLines() != null) {
                    for (Object l : ih.getInvoiceLines()) {
                        InvoiceLine line = (InvoiceLine) l;
                        // Unlike the header line, each invoice line carries its line number as the
                        // second field.
                        writer.write("L;" + line.getLineNumber() + ";" + (line.getCode() == null ? "" : line.getCode()) + ";"
                                + (line.getDescription() == null ? "" : line.getDescription()) + ";" + line.getBilledQty() + ";" + line.getPrice() + ";"
                                + line.getAmount() + CRLF);
                    }
                }
                // The flag is set right after the invoice's lines are written and in the same
                // transaction, so it only becomes permanent when the calling method commits after
                // the loop.
                pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EXPORTEDYN", ih.getID(), "Y");
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
        } finally {
            // The writer is closed even on failure; callers receive the File only after a
            // successful close.
            writer.close();
        }
        return file;
    }
}
