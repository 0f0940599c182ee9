/*
 * Lists the stops of one route control in a read-only table, under a label showing the route and
 * the driving date. Loading reuses JRouteStatusControl.load, so both screens obtain the route
 * control the same way. mapObjectToScreen then queries the stops of that route control in a
 * separate call and hands them to the inner StopsModel, which turns each Stop into seven columns.
 * The class defines no mapping back to the object and no store.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.sql.Time;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The stops of a route control in stop order: the customer, the arrival and departure times, the
 * status and the cash collected at the stop.
 */
public class JRouteStops extends JABSPresentationObject {

  private ABSResourceBundle res;

  private JLabel lblRouteControl;
  private StopsModel stopsModel;

  protected void jbInit() {
    res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
    lblRouteControl = new JLabel();
    stopsModel = new StopsModel();
    setLayout(new BorderLayout());
    add(lblRouteControl, BorderLayout.NORTH);
    add(new JScrollPane(new JTable(stopsModel)), BorderLayout.CENTER);
  }

  public PersistentObject load(long id) throws Exception {
    // A new JRouteStatusControl is created only to reuse its load, so this view also receives null
    // when the ID is not found.
    return new JRouteStatusControl().load(id);
  }

  protected void mapObjectToScreen(PersistentObject po) {
    RouteControl rc = (RouteControl) po;
    if (rc == null) {
      lblRouteControl.setText("");
      // An empty list rather than null leaves the table model with zero rows.
      stopsModel.setDataArray(new ArrayList());
      return;
    }
    // The label text is the route number, a space, the description, two spaces and then the
    // driving date. Each part is empty when the route or the date is missing.
    lblRouteControl.setText((rc.getRoute() == null ? "" : rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription()) + "  "
        + (rc.getDrivingDate() == null ? "" : rc.getDrivingDate().toString()));
    try {
      SelectionCriteria sc = new SelectionCriteria();
      // Selects the stops whose routeControl attribute refers to this route control's ID.
      sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
      ArrayList stops = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, Stop.class);
      stopsModel.setDataArray(stops != null ? stops : new ArrayList());
    } catch (Exception e) {
      ExceptionHandler.handle(e);
      stopsModel.setDataArray(new ArrayList());
    }
  }

  class StopsModel extends ABSPOTableModel {

    /**
     * keys fixes both the column order and the resource keys of the headers. getColumnClass and
     * getValueAt switch on the same indexes, so a column added here must also be added to both
     * switches.
     */
    private final String[] keys = {"colStopNumber", "colCustomerNumber", "colCustomerName", "colArrivalTime", "colDepartureTime", "colStopStatus",
        "colCashCollected"};

    public int getColumnCount() {
      return keys.length;
    }

    public String getColumnName(int column) {
      return res.getString(keys[column]);
    }

    /**
     * The classes tell the table how to render and sort each column. Column 2, the customer name,
     * falls through to String.
     */
    public Class getColumnClass(int column) {
      switch (column) {
      case 0:
      case 5:
        return Integer.class;
      case 1:
        return Long.class;
      case 3:
      case 4:
        return Time.class;
      case 6:
        return Double.class;
      default:
        return String.class;
      }
    }

    public Object getValueAt(int row, int column) {
      Stop stop = (Stop) getObjectAt(row);
      // A row without a stop object gives an empty cell in every column instead of failing.
      if (stop == null) {
        return null;
      }
      switch (column) {
      case 0:
        return Integer.valueOf(stop.getStopNumber());
      case 1:
        // A stop without a customer shows empty customer number and name cells.
        return stop.getCustomer() == null ? null : Long.valueOf(stop.getCustomer().getNumber());
      case 2:
        return stop.getCustomer() == null ? null : stop.getCustomer().getName();
      case 3:
        return stop.getArrivalTime();
      case 4:
        return stop.getDepartureTime();
      case 5:
        return Integer.valueOf(stop.getStatus());
      case 6:
        return Double.valueOf(stop.getCashCollected());
      default:
        return null;
      }
    }
  }
}
