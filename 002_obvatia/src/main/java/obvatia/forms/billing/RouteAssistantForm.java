/*
 * Shows one driver's route controls in an upper table and, in a lower table, the hand-held
 * transactions of the selected route control, both loaded from the billing manager. selectEmployee
 * sets the driver, label and frame title but loads nothing; refreshTables must be called
 * afterwards to fill the upper table. The row selection there then drives refreshTransactions,
 * which fills the lower one. Each table model holds the fetched objects and turns them into
 * columns. actionDestroy drops the driver and empties both tables.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Employee;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The route assistant of a driver: the route controls the driver drives and, for the route control
 * chosen, the transactions the driver's hand-held sent for it (new products, changed quantities,
 * quitted products, stop changes).
 */
public class RouteAssistantForm extends JPanel {

  private ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

  private JFrame frame;
  private int accessLevel;
  private Employee employee;

  private JLabel lblEmployee;
  private RouteControlsModel routeControlsModel = new RouteControlsModel();
  private TransactionsModel transactionsModel = new TransactionsModel();
  private JTable routeControlsTable;

  public RouteAssistantForm(JFrame frame) {
    this.frame = frame;
    lblEmployee = new JLabel();
    routeControlsTable = new JTable(routeControlsModel);
    // Single selection keeps exactly one route control driving the lower table.
    routeControlsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    routeControlsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Waits for the selection to settle, so a drag or a multi-step change runs one server
        // query rather than one per intermediate event.
        if (!e.getValueIsAdjusting()) {
          refreshTransactions();
        }
      }
    });
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(routeControlsTable), new JScrollPane(new JTable(transactionsModel)));
    // When the split pane grows or shrinks, the upper table gets 40% of the extra height and the
    // lower table 60%.
    split.setResizeWeight(0.4);
    setLayout(new BorderLayout());
    add(lblEmployee, BorderLayout.NORTH);
    add(split, BorderLayout.CENTER);
  }

  public String getTitle() {
    return res.getString("titleRouteAssistant");
  }

  public void setAccessLevel(int accessLevel) {
    this.accessLevel = accessLevel;
  }

  public int getAccessLevel() {
    return accessLevel;
  }

  /** The driver whose route controls are shown (none for null). */
  public void selectEmployee(Employee employee) {
    this.employee = employee;
    // A null driver clears the label and leaves the frame title as just getTitle(), with no " -
    // name" suffix.
    lblEmployee.setText(employee == null ? "" : employee.getName());
    if (frame != null) {
      frame.setTitle(getTitle() + (employee == null ? "" : " - " + employee.getName()));
    }
  }

  /** Loads the route controls of the driver and the transactions of the one chosen. */
  public void refreshTables() {
    // Without a driver, both tables are emptied and no server call is made.
    if (employee == null) {
      routeControlsModel.setDataArray(new ArrayList());
      transactionsModel.setDataArray(new ArrayList());
      return;
    }
    try {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("DRIVER_ID", 1, Long.valueOf(employee.getID()), 9);
      ArrayList rcs = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, RouteControl.class);
      // A null result is treated as no route controls.
      routeControlsModel.setDataArray(rcs != null ? rcs : new ArrayList());
      if (routeControlsModel.getRowCount() > 0) {
        // Selecting the first row makes its transactions show at once through the selection
        // listener.
        routeControlsTable.setRowSelectionInterval(0, 0);
      }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
      // After a failure the upper table is emptied, so rows of a previous driver do not remain.
      routeControlsModel.setDataArray(new ArrayList());
    }
    // Also called directly, because no selection event fires when the list is empty or row 0 was
    // already selected; without this call the lower table could keep stale rows.
    refreshTransactions();
  }

  private void refreshTransactions() {
    int row = routeControlsTable.getSelectedRow();
    // A negative row means nothing is selected; otherwise the row is used directly as the model
    // index.
    RouteControl rc = row < 0 ? null : (RouteControl) routeControlsModel.getObjectAt(row);
    if (rc == null) {
      transactionsModel.setDataArray(new ArrayList());
      return;
    }
    try {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(rc.getID()), 9);
      ArrayList transactions = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, RouteAssistantTransaction.class);
      transactionsModel.setDataArray(transactions != null ? transactions : new ArrayList());
    } catch (Exception e) {
      ExceptionHandler.handle(e);
      // A failed load empties the lower table rather than keeping the previous route control's
      // transactions.
      transactionsModel.setDataArray(new ArrayList());
    }
  }

  /** Releases the form. */
  public void actionDestroy() {
    // With the driver cleared, a later refreshTables loads nothing until selectEmployee is called
    // again.
    employee = null;
    routeControlsModel.setDataArray(new ArrayList());
    transactionsModel.setDataArray(new ArrayList());
  }

  /**
   * Columns are driving date, route number and route description; the first two have typed
   * classes, so the table renders them as a date and a number.
   */
  class RouteControlsModel extends ABSPOTableModel {

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int column) {
      // Any column other than 0 or 1 falls through to the description key.
      return res.getString(column == 0 ? "colDrivingDate" : column == 1 ? "colRouteNumber" : "colRouteDescription");
    }

    public Class getColumnClass(int column) {
      return column == 0 ? Date.class : column == 1 ? Integer.class : String.class;
    }

    public Object getValueAt(int row, int column) {
      RouteControl rc = (RouteControl) getObjectAt(row);
      if (rc == null) {
        return null;
      }
      switch (column) {
      case 0:
        return rc.getDrivingDate();
      case 1:
        // A route control without a route shows empty number and description cells.
        return rc.getRoute() == null ? null : Integer.valueOf(rc.getRoute().getRouteNumber());
      default:
        return rc.getRoute() == null ? null : rc.getRoute().getDescription();
      }
    }
  }

  class TransactionsModel extends ABSPOTableModel {

    /**
     * The key order must match getColumnClass and getValueAt: index 4 is the price and index 5 the
     * new stop number.
     */
    private final String[] keys = {"colCustomerName", "colProductCode", "colDateActive", "colQuitDate", "colPrice", "colNewStopNumber"};

    public int getColumnCount() {
      return keys.length;
    }

    public String getColumnName(int column) {
      return res.getString(keys[column]);
    }

    public Class getColumnClass(int column) {
      switch (column) {
      case 2:
      case 3:
        return Date.class;
      case 4:
        return Double.class;
      case 5:
        return Integer.class;
      default:
        return String.class;
      }
    }

    public Object getValueAt(int row, int column) {
      RouteAssistantTransaction rat = (RouteAssistantTransaction) getObjectAt(row);
      if (rat == null) {
        return null;
      }
      switch (column) {
      case 0:
        return rat.getCustomerLink() == null ? null : rat.getCustomerLink().getName();
      case 1:
        return rat.getProduct() == null ? null : rat.getProduct().getCode();
      case 2:
        return rat.getDateActive();
      case 3:
        return rat.getQuitDate();
      case 4:
        // Price and stop number are primitives, boxed here to match the Double and Integer column
        // classes.
        return Double.valueOf(rat.getPrice());
      case 5:
        return Integer.valueOf(rat.getNewStopNumber());
      default:
        // Unknown columns show nothing.
        return null;
      }
    }
  }
}
