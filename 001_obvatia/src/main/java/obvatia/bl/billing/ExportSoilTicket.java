/*
 * Exports the soil tickets of route controls. For each route control, the ticket IDs are fetched,
 * and each ticket and its lines are loaded. Each ticket line becomes one semicolon-separated line
 * in a timestamped UTF-8 text file named after the route control, and each ticket's EXPORTDATE is
 * set to today. The list entry point opens its own transaction and commits after each route
 * control, so earlier ones stay exported if a later one fails. The single-route-control method
 * runs inside the caller's transaction, never commits, and reports the file to an optional
 * schedule log and listener.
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
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports the soil tickets of route controls to a file in the directory of plant setting
 * SOILTICKETEXPORTDIR ("ticket;invoice;customer;invoice line;inventory;soil quantity;loss" lines)
 * and records the export date on each ticket.
 */
public class ExportSoilTicket extends MethodObject {
    private static final String CRLF = "\r\n";

    private final Session session;

    private transient IPDSoilTicket pdSoilTicket;
    private transient IPDSoilTicketLine pdSoilTicketLine;
    private transient IPDRouteControl pdRouteControl;

    public ExportSoilTicket(Session session) {
        super();
        this.session = session;
    }

    /** Exports the soil tickets of the route controls (IDs), in ascending or descending route control order. */
    public void exportSoilTicketsFromRouteControlList(CallbackObject pl, ArrayList routeControlIDs, boolean asc, String dialogCode) throws Exception {
        // The proxy wraps the client callback; endProcess in finally reports the end even after a
        // failure.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        Transaction trans = null;
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(routeControlIDs.size());
            trans = TransactionManager.getInstance().getTransaction(session);
            // The reversal works on a copy, so the caller's list keeps its order; descending means
            // only the reverse of the given order, e.g. IDs [5, 9, 2] are processed as 2, 9, 5.
            ArrayList ids = new ArrayList(routeControlIDs);
            if (!asc) {
                java.util.Collections.reverse(ids);
            }
            for (Object o : ids) {
                RouteControl rc = new RouteControl(((Number) o).longValue());
                // The route control is filled before export, which uses its ID in the file name.
                pdRouteControl.loadInfo(trans, rc);
                // The listener is passed on, so each route control's file path is set as its
                // message; this path has no schedule log.
                exportSoilTicketsFromRouteControl(proxyPL, null, trans, rc);
                // Committing per route control makes each file's export dates permanent as soon as
                // that file is written.
                trans.commit();
                proxyPL.incrementBar();
            }
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            proxyPL.endProcess(session);
        }
    }

    /** Exports the soil tickets of the route control, in the caller's transaction. */
    public void exportSoilTicketsFromRouteControl(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            RouteControl routeControl) throws ServerArchipelException {
        ArrayList rcs = new ArrayList();
        rcs.add(routeControl);
        // When a route control has no tickets, the method returns before reading the setting, so
        // no empty file is created.
        ArrayList ticketIDs = pdSoilTicket.getSoilTicketNumbersForRouteControls(trans, rcs, true);
        if (ticketIDs == null || ticketIDs.isEmpty()) {
            return;
        }
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "SOILTICKETEXPORTDIR");
        // Example: route control 88 gives SOILTICKETS_88_<yyyyMMddHHmmss>.TXT, one file per route
        // control.
        File file = new File(dir, "SOILTICKETS_" + routeControl.getID() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        // One date, computed before the loop, is used for all tickets of this file.
        Date today = new Date(System.currentTimeMillis());
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : ticketIDs) {
                SoilTicket st = new SoilTicket(((Number) o).longValue());
                pdSoilTicket.load(trans, st);
                // A ticket with no lines still gets its export date, although it contributes no
                // line.
                ArrayList lines = pdSoilTicketLine.loadAll(trans, st.getID());
                for (Object l : lines) {
                    SoilTicketLine line = (SoilTicketLine) l;
                    // Fields: ticket number, invoice number, customer number (empty without a
                    // customer), invoice line number, inventory, automatic soil quantity and count
                    // loss.
                    writer.write(st.getSoilTicketNumber() + ";" + st.getInvoiceNumber() + ";"
                            + (st.getCustomer() == null ? "" : String.valueOf(st.getCustomer().getNumber())) + ";" + line.getInvoiceLineNumber() + ";"
                            + line.getInventory() + ";" + line.getAutoSoilQuantity() + ";" + line.getCountLoss() + CRLF);
                }
                // The date is set after the ticket's lines are written, in the caller's
                // transaction, which this method never commits.
                pdSoilTicket.updateColumn(trans, "SOILTICKET", "EXPORTDATE", st.getID(), today);
            }
        } catch (java.io.IOException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (java.io.IOException e) {
                // A failure to close is only logged with the file path, so it neither hides an
                // earlier exception nor stops the export.
                ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
            }
        }
        // The message counts tickets, not lines, e.g. 3 tickets with 10 lines report 3.
        if (logProcessing != null) {
            logProcessing.addMessageLine(ticketIDs.size() + " soil tickets exported to " + file.getPath());
        }
        if (proxyPL != null) {
            proxyPL.setMessage(file.getPath());
        }
    }
}
