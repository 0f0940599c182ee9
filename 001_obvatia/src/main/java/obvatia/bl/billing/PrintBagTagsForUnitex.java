/*
 * Loads each given soil ticket and its lines and writes one tag per counted item into one new
 * file. Each tag is the customer line, the soil ticket and invoice line numbers and an "i/n"
 * counter, then a form feed. The soil ticket DAOs, newFile, nvl and the line endings are inherited
 * from PrintSoilTicketToTextFile. One transaction serves all loads and is released together with
 * the writer and the progress listener in a finally block.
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

/**
 * Prints a bag tag per soil ticket line (one per soiled item counted) to a text file for the label
 * printer: customer, soil ticket and invoice line, tags separated by a form feed.
 */
public class PrintBagTagsForUnitex extends PrintSoilTicketToTextFile {

    public PrintBagTagsForUnitex(Session session) {
        super(session, "BAGTAGS_UNI");
    }

    public void printBagTagsUnitext(CallbackObject pl, ArrayList soilTicketIDs, String dialogCode) throws Exception {
        // A null listener is allowed; every progress call below is then skipped.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        Transaction trans = null;
        Writer writer = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            if (proxyPL != null) {
                proxyPL.startProcess();
                // The bar counts tickets, not tags.
                proxyPL.setNoOfUnitsBar(soilTicketIDs.size());
            }
            // The dialog code is passed on to newFile with the BAGTAGS_UNI prefix.
            File file = newFile("BAGTAGS_UNI", dialogCode);
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : soilTicketIDs) {
                // Entries must be Numbers holding ticket IDs; the ticket is built from the ID and
                // then loaded.
                SoilTicket st = new SoilTicket(((Number) o).longValue());
                pdSoilTicket.load(trans, st);
                // The lines are fetched by the ticket's ID.
                ArrayList lines = pdSoilTicketLine.loadAll(trans, st.getID());
                for (Object l : lines) {
                    SoilTicketLine line = (SoilTicketLine) l;
                    // A line with auto soil quantity 3 prints three tags counted 1/3, 2/3 and 3/3;
                    // a quantity of 0 or less prints none.
                    for (int i = 1; i <= line.getAutoSoilQuantity(); i++) {
                        // Without a customer this first line of the tag is empty.
                        writer.write((st.getCustomer() == null ? "" : st.getCustomer().getNumber() + " " + nvl(st.getCustomer().getName())) + CRLF);
                        writer.write("SOIL TICKET " + st.getSoilTicketNumber() + "  LINE " + line.getInvoiceLineNumber() + CRLF);
                        writer.write(i + "/" + line.getAutoSoilQuantity() + CRLF + FORM_FEED);
                    }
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
