/*
 * Loads each route control by ID inside one transaction, optionally sorts them by driving date,
 * then writes one block of fixed labels per control to a new UTF-8 text file, ending each block
 * with a form feed. All controls are loaded before the file is created, so a failing load leaves
 * no file behind. The writer, the transaction and the progress process are closed in a finally
 * block whether or not writing succeeds.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints the settlement of route controls (by their IDs) to a text file in the plant's print
 * directory: the route and driving date, the COD and charge totals, cash collected, overage and
 * vouchers; in driving date order with sortingType, else as given.
 */
public class RouteSettlementReportGenerator extends PrintInvoiceToTextFile {
    private transient IPDRouteControl pdRouteControl;

    public RouteSettlementReportGenerator(Session session) {
        super(session, "ROUTESETTLEMENT");
    }

    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType, String dialogCode) throws Exception {
        // Progress is reported only when a callback object is given, and every later progress call
        // checks for null.
        ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
        Transaction trans = null;
        Writer writer = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            ArrayList routeControls = new ArrayList();
            for (Object o : routeControlIDList) {
                // IDs may be any Number, such as Integer or Long, and are narrowed with longValue;
                // an element of another type throws ClassCastException.
                RouteControl rc = new RouteControl(((Number) o).longValue());
                pdRouteControl.loadInfo(trans, rc);
                routeControls.add(rc);
            }
            if (sortingType) {
                // Collections.sort is stable, so controls with equal driving dates keep the order
                // of the given ID list.
                Collections.sort(routeControls, (a, b) -> ABSUtil.compareSQLDates(((RouteControl) a).getDrivingDate(), ((RouteControl) b).getDrivingDate()));
            }
            if (proxyPL != null) {
                proxyPL.startProcess();
                // There is one bar unit per control, advanced once after each block is written.
                proxyPL.setNoOfUnitsBar(routeControls.size());
            }
            File file = newFile("ROUTESETTLEMENT", dialogCode);
            // The encoding is set explicitly rather than taken from the platform default.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (Object o : routeControls) {
                RouteControl rc = (RouteControl) o;
                StringBuilder sb = new StringBuilder();
                // A control with no route prints an empty route number after the label.
                sb.append("ROUTE ").append(rc.getRoute() == null ? "" : String.valueOf(rc.getRoute().getRouteNumber())).append("  ")
                        .append(ABSUtil.formatSimpleDate(rc.getDrivingDate())).append(CRLF);
                sb.append("COD PAY THIS AMOUNT   ").append(rc.getTotalCodPayThisAmnt()).append(CRLF);
                sb.append("COD DELAYED           ").append(rc.getTotalCodDelayed()).append(CRLF);
                sb.append("CHARGE PAY THIS AMOUNT").append(rc.getTotalChargePayThisAmnt()).append(CRLF);
                sb.append("CHARGE COLLECTIONS    ").append(rc.getTotalChargeCollections()).append(CRLF);
                sb.append("CASH COLLECTED        ").append(rc.getTotalCashCollected()).append(CRLF);
                sb.append("OVERAGE               ").append(rc.getOverageAmount()).append(CRLF);
                sb.append("VOUCHERS              ").append(rc.getVoucherAmount()).append(CRLF);
                writer.write(sb.toString());
                // The form feed after each block puts each control on its own page when printed.
                writer.write(FORM_FEED);
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
        } finally {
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
