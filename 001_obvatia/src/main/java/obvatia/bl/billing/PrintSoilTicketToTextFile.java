/*
 * Writes soil tickets to one UTF-8 text file, loading each ticket and its lines by ID inside a
 * single transaction. printSoilTicket drives the loop and the progress reporting, soilTicketPrefix
 * names the file and formatSoilTicket builds each ticket's text, so subclasses change the file or
 * the layout by overriding those two. The pdSoilTicket and pdSoilTicketLine fields are used
 * without a null check, so they must be set before printSoilTicket runs. The file, the transaction
 * and the progress listener are always released in the finally block.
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
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints soil tickets (by their IDs) to a text file in the plant's print directory: per ticket its
 * number, the invoice, the customer and the lines (invoice line, inventory, soil quantity, loss),
 * tickets separated by a form feed.
 */
public class PrintSoilTicketToTextFile extends PrintInvoiceToTextFile {
    protected transient IPDSoilTicket pdSoilTicket;
    protected transient IPDSoilTicketLine pdSoilTicketLine;

    public PrintSoilTicketToTextFile(Session session) {
        super(session, "SOILTICKETS");
    }

    protected PrintSoilTicketToTextFile(Session session, String filePrefix) {
        super(session, filePrefix);
    }

    /**
     * pl may be null, in which case no progress is reported; an empty ID list still creates a
     * file, because the file is made before the loop.
     */
    public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode) throws Exception {
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        Transaction trans = null;
        Writer writer = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            if (proxyPL != null) {
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(soilTicketIDList.size());
            }
            // The file is opened before any ticket is loaded, so a failure on a later ticket
            // leaves the tickets written so far in the file once it is closed.
            File file = newFile(soilTicketPrefix(), dialogCode);
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : soilTicketIDList) {
                // Each entry must be a Number; any other type throws ClassCastException.
                SoilTicket st = new SoilTicket(((Number) o).longValue());
                // The header is loaded into st first, then its lines are loaded separately by the
                // ticket's ID and attached, which is what formatSoilTicket reads.
                pdSoilTicket.load(trans, st);
                st.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(trans, st.getID()));
                writer.write(formatSoilTicket(st));
                // A form feed follows every ticket, the last one included.
                writer.write(FORM_FEED);
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
            if (proxyPL != null) {
                // The file path is reported only once all tickets are written; on failure no
                // message is set.
                proxyPL.setMessage(file.getPath());
            }
        } finally {
            // The writer is closed before the transaction is released and the progress ends, each
            // only if it was reached.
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

    /** The file name prefix of the soil tickets. */
    protected String soilTicketPrefix() {
        return "SOILTICKETS";
    }

    protected String formatSoilTicket(SoilTicket st) {
        StringBuilder sb = new StringBuilder();
        // Header line, for example for ticket 12 of invoice 345: "SOIL TICKET 12  INVOICE 345  "
        // followed by the invoice date from ABSUtil.formatSimpleDate.
        sb.append("SOIL TICKET ").append(st.getSoilTicketNumber()).append("  INVOICE ").append(st.getInvoiceNumber()).append("  ")
                .append(ABSUtil.formatSimpleDate(st.getInvoiceDate())).append(CRLF);
        // Without a customer the customer line is left out; a null name goes through nvl.
        if (st.getCustomer() != null) {
            sb.append(st.getCustomer().getNumber()).append(' ').append(nvl(st.getCustomer().getName())).append(CRLF);
        }
        sb.append(CRLF);
        // A null line list prints only the header and the blank line.
        if (st.getAllSoilTicketsLines() != null) {
            for (Object o : st.getAllSoilTicketsLines()) {
                SoilTicketLine line = (SoilTicketLine) o;
                // Each line gives four columns passed to ABSUtil.LeftPad with a space fill and
                // widths 4, 8, 8 and 8 (invoice line number, inventory, auto soil quantity, loss),
                // one space between them.
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getInvoiceLineNumber()), 4, ' ')).append(' ');
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getInventory()), 8, ' ')).append(' ');
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getAutoSoilQuantity()), 8, ' ')).append(' ');
                sb.append(ABSUtil.LeftPad(String.valueOf(line.getCountLoss()), 8, ' ')).append(CRLF);
            }
        }
        return sb.toString();
    }
}
