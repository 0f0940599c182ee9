/*
 * Static helper, never instantiated, that fills the fields of a put-up documents screen from a
 * list of RouteControl objects in a single pass. The delivery date is the first non-null driving
 * date found, and later route controls with a different date are flagged in the route text.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTimeField;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;

/**
 * Helpers of the put-up documents screens.
 */
public class GeneratePutUpDocumentsManager {

    private GeneratePutUpDocumentsManager() {
    }

    /**
     * Fills the fields of the route controls the put-up documents are made for: the route numbers,
     * the delivery date (the driving date of the route controls) and, unless already filled, the
     * production date (the same day), the packing deadline (the earliest of the route controls)
     * and the redisplays of the dates. Skipping departments starts switched off. Route controls of
     * other days than the first are named in the route list with their date.
     */
    public static void fillRouteInformation(ProxyAppServer appServer, ArrayList routes, JABSRedisplayField txtSelectedRoutes, ABSResourceBundle res,
            JABSDateField dfDeliveryDate, JABSDateField dfProductionDate, JABSTimeField txtDeadline, JABSRedisplayDate txtRedisplayDeliveryDate,
            JABSRedisplayDate txtRedisplayProductionDate, JCheckBox cbSkipDepartments) {
        StringBuilder routeNumbers = new StringBuilder();
        Date deliveryDate = null;
        Time deadline = null;
        if (routes != null) {
            for (Iterator it = routes.iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                if (routeNumbers.length() > 0) {
                    routeNumbers.append(", ");
                }
                // A route control without a route still adds a separator, which gives an empty
                // entry, e.g. "12, , 14".
                routeNumbers.append(rc.getRoute() == null ? "" : String.valueOf(rc.getRoute().getRouteNumber()));
                // Example: driving dates D1, D1, D2 give "1, 2, 3 (D2)". A null driving date is
                // never flagged, and while no date has been seen the next route control's date
                // takes its place.
                if (deliveryDate == null) {
                    deliveryDate = rc.getDrivingDate();
                } else if (rc.getDrivingDate() != null && !rc.getDrivingDate().equals(deliveryDate)) {
                    routeNumbers.append(" (").append(rc.getDrivingDate()).append(")");
                }
                // Keeps the earliest non-null packing deadline; null deadlines are ignored.
                if (rc.getPackingDeadline() != null && (deadline == null || rc.getPackingDeadline().before(deadline))) {
                    deadline = rc.getPackingDeadline();
                }
            }
        }
        txtSelectedRoutes.setText(routeNumbers.toString());
        dfDeliveryDate.setDate(deliveryDate);
        // A production date already entered is kept; only an empty field takes the delivery date.
        if (dfProductionDate.getSQLDate() == null) {
            dfProductionDate.setDate(deliveryDate);
        }
        // Without any deadline the time field keeps its current value.
        if (deadline != null) {
            txtDeadline.setTime(deadline);
        }
        // The redisplays read back from the date fields, so they show what the fields accepted.
        txtRedisplayDeliveryDate.setDate(dfDeliveryDate.getSQLDate());
        txtRedisplayProductionDate.setDate(dfProductionDate.getSQLDate());
        cbSkipDepartments.setSelected(false);
    }
}
