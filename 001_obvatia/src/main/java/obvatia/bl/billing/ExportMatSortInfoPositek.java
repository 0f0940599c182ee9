/*
 * For each given route, fetches its stops from pdRouteStop and writes one comma-separated line per
 * stop into a timestamped UTF-8 text file in the plant's MATSORTEXPORTDIR. The bar advances once
 * per route and finally shows the file path. Routes may be passed as Route objects or as numeric
 * IDs, and the caller supplies the transaction and listener. Apart from the comma separator, the
 * output matches the semicolon variant of this export.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports the sort information of the mats of the routes for the mat sorting system, in the directory
 * of plant setting MATSORTEXPORTDIR: per route stop the route number, stop number and customer
 * ("route,stop,customer number,customer name").
 */
public class ExportMatSortInfoPositek extends MethodObject {
    private static final String CRLF = "\r\n";

    private final Session session;

    private transient IPDRouteStop pdRouteStop;

    public ExportMatSortInfoPositek(Session session) {
        super();
        this.session = session;
    }

    public void exportMatSortInfoPositek(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList routes) throws Exception {
        // The bar counts routes, not stops, so each route advances it once however many stops it
        // has.
        proxyPL.setNoOfUnitsBar(routes.size());
        String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "MATSORTEXPORTDIR");
        File file = new File(dir, "MATSORT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".TXT");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Object o : routes) {
                // An entry that is not a Route must be a Number holding a route ID; the Route is
                // then created from that ID without being loaded here.
                Route route = (o instanceof Route) ? (Route) o : new Route(((Number) o).longValue());
                ArrayList<RouteStop> stops = pdRouteStop.getRouteStopsForRouteControlCreation(trans, route.getID());
                // A null stop list writes nothing for the route, but the bar still advances.
                if (stops != null) {
                    for (RouteStop rs : stops) {
                        // With no customer, the customer part is a single ',', keeping four
                        // fields, e.g. 12,3,, for route 12, stop 3.
                        writer.write(route.getRouteNumber() + "," + rs.getStopNumber() + ","
                                + (rs.getCustomer() == null ? "," : rs.getCustomer().getNumber() + "," + rs.getCustomer().getName()) + CRLF);
                    }
                }
                proxyPL.incrementBar();
            }
        } finally {
            // The file is closed even on failure; the path is set as the message only after a
            // successful close.
            writer.close();
        }
        proxyPL.setMessage(file.getPath());
    }
}
