/*
 * Lists this year's stops at a standard delivery's consumption point for a customer, one row per
 * stop. setDistributionPointAndStandardDelivery stores both objects and repopulates the table. The
 * panel then calls getCollection, which asks the contract manager for the stops. The inner model
 * reads the driving date, the original driving date, the status and the route-stop flag from each
 * stop.
 */
package obvatia.forms.customer;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * The visits of a consumption point this year: a row per stop of a route at the consumption point,
 * with its driving date, the date it was planned for, its status and whether it follows from the
 * route (a route stop) or was added.
 */
public class VisitsTable extends JABSTablePanel {

    private transient ABSResourceBundle resV = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private StandardDelivery standardDelivery;
    private Customer customer;

    public VisitsTable() {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        setDelFromDatabase(false);
        setTitle(resV.getString("Visits"));
    }

    /** Shows the visits of the consumption point of the standard delivery. */
    public void setDistributionPointAndStandardDelivery(StandardDelivery standardDelivery, Customer customer) {
        this.standardDelivery = standardDelivery;
        this.customer = customer;
        // Repopulating makes the panel call getCollection with the objects just set.
        populate((SelectionCriteria) null);
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // Without a consumption point or a customer the table is empty, and the server is not
        // called.
        if (standardDelivery == null || standardDelivery.getDistributionPoint() == null || customer == null) {
            return new ArrayList();
        }
        // The year comes from the client's clock, so the rows change at the turn of the year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return ProxyAppServer.getInstance().getContractMgr().getStatusFromStopsForDateField(
                standardDelivery.getDistributionPoint().getID(), customer.getID(), year, -1L);
    }

    protected IABSTableModel initTableModel() {
        return new VisitsTableModel();
    }

    /**
     * No entry form is offered for a visit.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    class VisitsTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resV = ABSResourceBundle.getBundle("StandardDelivery_Res");

        /**
         * The order of the keys fixes the column indexes that getColumnClass and getValueAt switch
         * on.
         */
        private final String[] keys = {"colDrivingDate", "colOriginalDrivingDate", "colStopStatus", "colRouteStop"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resV.getString(keys[column]);
        }

        /**
         * Columns 0 and 1 are dates, 2 is the numeric stop status, and every later index is the
         * route-stop flag.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
            case 1:
                return java.sql.Date.class;
            case 2:
                return Integer.class;
            default:
                return Boolean.class;
            }
        }

        public Object getValueAt(int row, int column) {
            Stop stop = (Stop) getObjectAt(row);
            if (stop == null) {
                return null;
            }
            switch (column) {
            case 0:
                // A stop without route control shows empty date cells.
                return stop.getRouteControl() == null ? null : stop.getRouteControl().getDrivingDate();
            case 1:
                return stop.getRouteControl() == null ? null : stop.getRouteControl().getOriginalDrivingDate();
            case 2:
                return Integer.valueOf(stop.getStatus());
            default:
                // True when the stop belongs to a route stop, false when it was added.
                return Boolean.valueOf(stop.getRouteStop() != null);
            }
        }
    }
}
