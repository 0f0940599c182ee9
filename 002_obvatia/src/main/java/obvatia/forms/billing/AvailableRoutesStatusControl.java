/*
 * Dialog that offers the active routes with no route control yet on a chosen driving date, and
 * creates a control for each route moved to the selected list. The header holds the driving date,
 * which defaults to today. Leaving that field with a different date rebuilds the lists through
 * initialSettings. The available list comes from asking the billing manager, route by route, for
 * an existing control on that date. Saving sends all new controls in one call and refreshes the
 * route status control table.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSDateField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Adds route controls to the route status control: the active routes that have no route control
 * on the driving date chosen are offered; saving makes a route control for each route chosen.
 */
public class AvailableRoutesStatusControl extends JABSAvailableOptions {

    /**
     * Has no initializer, so a value assigned by methods the superclass constructor calls is not
     * reset afterwards; the constructor body reads it right after super.
     */
    ABSResourceBundle res;

    private RouteStatusControlTable routeStatusControlTable;
    private JABSDateField dfDrivingDate;
    /**
     * The date the available list was last built for; the focus listener compares against it so
     * that an unchanged date causes no reload.
     */
    private Date shownDate;

    public AvailableRoutesStatusControl(int level, RouteStatusControlTable routeStatusControlTable) {
        super(level, routeStatusControlTable);
        this.routeStatusControlTable = routeStatusControlTable;
        setTitleForm(res.getString("titleAddRouteControls"));
        setTitleAvailable(res.getString("lblAvailableRoutes"));
        setTitleSelected(res.getString("lblSelectedRoutes"));
    }

    protected void createHeaderPanel() {
        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        dfDrivingDate = new JABSDateField();
        dfDrivingDate.setNotNull(true);
        dfDrivingDate.setDate(new Date(System.currentTimeMillis()));
        dfDrivingDate.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Reloads only when the field holds a date that differs from the listed one; a
                // null date keeps the current lists.
                if (dfDrivingDate.getSQLDate() != null && !dfDrivingDate.getSQLDate().equals(shownDate)) {
                    initialSettings();
                }
            }
        });
        headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        headerPanel.add(new JLabel(res.getString("colDrivingDate")));
        headerPanel.add(dfDrivingDate);
    }

    public void fillHeaderPanelControls() {
    }

    protected IABSTableModel initTableModel() {
        // the grids are made before the header panel: the column names need the bundle now
        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        return new RouteModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 80));
        tcm.addColumn(new TableColumn(1, 200));
        return tcm;
    }

    /** The active routes without a route control on the driving date. */
    public ArrayList getInitialCollectionAvailable() {
        ArrayList available = new ArrayList();
        // Recorded before the null check, so an empty field also resets shownDate to null.
        shownDate = dfDrivingDate.getSQLDate();
        if (shownDate == null) {
            return available;
        }
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("ACTIVE", 1, "Y", 9);
            ArrayList routes = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, Route.class);
            if (routes != null) {
                for (Iterator it = routes.iterator(); it.hasNext();) {
                    Route route = (Route) it.next();
                    // One server call per active route; a route is offered only when the billing
                    // manager returns null for that route on that date.
                    if (ProxyAppServer.getInstance().getBillingMgr().getRouteControlForRouteAndDate(route.getID(), ABSUtil.fromDateToLong(shownDate)) == null) {
                        available.add(route);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the error is reported and the routes collected so far are still returned.
            ExceptionHandler.handle(e);
        }
        return available;
    }

    /**
     * The selected side always starts empty; only routes moved over in this dialog become
     * controls.
     */
    public ArrayList getCollectionSelected() {
        return new ArrayList();
    }

    public PersistentObject selectedObject2TableObject(PersistentObject po) {
        return po;
    }

    /** Makes a route control on the driving date for each route chosen. */
    protected boolean saveSelectedItems() {
        // With nothing changed, the save counts as done without any server call.
        if (!isSomethingChanged()) {
            return true;
        }
        Date drivingDate = dfDrivingDate.getSQLDate();
        if (drivingDate == null) {
            return false;
        }
        ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
        // Each row of model1 becomes one new control whose driving date and original driving date
        // are both the chosen date.
        for (Iterator it = model1.getDataArray().iterator(); it.hasNext();) {
            RouteControl rc = new RouteControl();
            rc.setRoute((Route) it.next());
            rc.setDrivingDate(drivingDate);
            rc.setOriginalDrivingDate(drivingDate);
            // every status starts at 1 (normal), as the server's own route controls do
            rc.setPackingstatus(1);
            rc.setSettlementstatus(1);
            rc.setSoilcountstatus(1);
            rc.setInvoicesGenStatus(1);
            routeControls.add(rc);
        }
        try {
            // An empty selection skips the server call but still clears the change flag and
            // refreshes the table.
            if (!routeControls.isEmpty()) {
                ProxyAppServer.getInstance().getBillingMgr().addRouteControl(routeControls);
            }
            setSomethingChanged(false);
            routeStatusControlTable.refreshAll();
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            // The change flag stays set on failure, so the selection still counts as unsaved.
            return false;
        }
    }

    /** Route number and description. */
    class RouteModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return res.getString(column == 0 ? "colRouteNumber" : "colRouteDescription");
        }

        public Class getColumnClass(int column) {
            // Column 0 is typed Integer to match the boxed route number that getValueAt returns.
            return column == 0 ? Integer.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            Route route = (Route) getObjectAt(row);
            if (route == null) {
                return null;
            }
            return column == 0 ? (Object) Integer.valueOf(route.getRouteNumber()) : route.getDescription();
        }
    }
}
