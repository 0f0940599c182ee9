/*
 * Writes lines to a text file that is opened lazily: the first addMessageLine opens it and creates
 * its folder, and later lines go through the same PrintWriter until end closes it. A file that is
 * never written is never created. The heading and lines of the invoice list take their labels from
 * the InvoiceGenerator_Res bundle in the owner session's language. The static _access$000,
 * _access$100 and _access$200 methods give same-package callers the private open, writeHeading and
 * writeInvoiceLine.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

/**
 * A text file that the bookkeeping exports of BookkeepingSystem write: an export file in a given
 * folder, or a process log (named after the process and the time it started) in the log folder.
 * BookkeepingSystem opens it (_access$000), writes the heading of the invoice list (_access$100)
 * and a line per invoice (_access$200), then its own lines, and ends it.
 */
public class ProcessLogFile {
    private static final Logger logger = Logger.getLogger(ProcessLogFile.class);

    /**
     * Read only for its session's language; it may be null, and then the default locale is used.
     */
    private final BookkeepingSystem owner;
    private final File file;
    /**
     * Null until the first write or an explicit open, and null again after end.
     */
    private PrintWriter writer;

    /**
     * An export file: fileName in the folder dirName.
     */
    public ProcessLogFile(BookkeepingSystem owner, String dirName, String fileName) {
        this.owner = owner;
        this.file = new File(dirName, fileName);
    }

    /**
     * A process log in the log folder, named after the process and the time it is made.
     */
    public ProcessLogFile(BookkeepingSystem owner, String processName) {
        this.owner = owner;
        String folder = ABSFolders.getInstance().getLogFolder();
        String name = processName + "_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".log";
        // An empty log folder puts the log in the working directory.
        this.file = (folder.length() > 0) ? new File(folder, name) : new File(name);
    }

    /**
     * Opens the file for writing, making its folder when missing.
     */
    private void open() throws ServerArchipelException {
        try {
            // A bare file name has no parent, so there is no folder to make.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // FileWriter without append starts the file empty, so a write after end reopens it and
            // overwrites the earlier lines.
            writer = new PrintWriter(new FileWriter(file));
        } catch (IOException ex) {
            throw new ServerArchipelException("The file " + file.getAbsolutePath() + " can not be opened: " + ex.getMessage());
        }
    }

    /**
     * The heading of the invoice list: invoice, date, customer, gross, VAT and net amount.
     */
    private void writeHeading() throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle();
        addMessageLine(ABSUtil.LeftPad(res.getString("Invoice"), 12) + ABSUtil.LeftPad(res.getString("Date"), 12)
                + ABSUtil.LeftPad(res.getString("Customer_1"), 12) + ABSUtil.LeftPad(res.getString("Gross_Amount"), 12)
                + ABSUtil.LeftPad(res.getString("VAT_Amount"), 12) + ABSUtil.LeftPad(res.getString("Net_amount"), 12));
        addMessageLine("----------------------------------------------------------------------");
    }

    /**
     * A line of the invoice list, in the columns of the heading.
     */
    private void writeInvoiceLine(long invoiceNumber, Date date, long customerNumber, double gross, double vat, double net)
            throws ServerArchipelException {
        // String.valueOf prints a java.sql.Date as yyyy-mm-dd and a null date as "null"; the
        // columns use the same width 12 as writeHeading, so a width change must be made in both.
        addMessageLine(ABSUtil.LeftPad(invoiceNumber + "", 12) + ABSUtil.LeftPad(String.valueOf(date), 12)
                + ABSUtil.LeftPad(customerNumber + "", 12) + ABSUtil.LeftPad(ABSUtil.round(gross, 2) + "", 12)
                + ABSUtil.LeftPad(ABSUtil.round(vat, 2) + "", 12) + ABSUtil.LeftPad(ABSUtil.round(net, 2) + "", 12));
    }

    private ABSResourceBundle getResourceBundle() {
        Locale locale = Locale.getDefault();
        // Example: language code FR with a default country of BE gives the locale fr_BE; without
        // an owner, session or language the JVM default locale is used.
        if (owner != null && owner.session != null && owner.session.getCurrentLanguage() != null) {
            locale = new Locale(owner.session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry());
        }
        return ABSResourceBundle.getBundle("InvoiceGenerator_Res", locale);
    }

    public void addMessageLine(String line) throws ServerArchipelException {
        if (writer == null) {
            open();
        }
        writer.println(line);
        // PrintWriter swallows IOExceptions, so checkError, which also flushes, is what turns a
        // failed write into an exception.
        if (writer.checkError()) {
            throw new ServerArchipelException("The file " + file.getAbsolutePath() + " can not be written");
        }
    }

    /**
     * Closes the file; a file never written is left as it is.
     */
    public void end() {
        // Calling end twice or on a file never opened does nothing, and the log line appears only
        // when a file was actually closed.
        if (writer != null) {
            writer.close();
            writer = null;
            logger.info("Written: " + file.getAbsolutePath());
        }
    }

    /**
     * Creates the file at once, even when no line follows.
     */
    static void _access$000(ProcessLogFile f) throws ServerArchipelException {
        f.open();
    }

    static void _access$100(ProcessLogFile f) throws ServerArchipelException {
        f.writeHeading();
    }

    static void _access$200(ProcessLogFile f, long invoiceNumber, Date date, long customerNumber, double gross, double vat, double net)
            throws ServerArchipelException {
        f.writeInvoiceLine(invoiceNumber, date, customerNumber, gross, vat, net);
    }
}
