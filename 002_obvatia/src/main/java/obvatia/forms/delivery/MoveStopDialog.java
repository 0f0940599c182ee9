/*
 * Moves one stop of a route to another route and stop number from a non-modal dialog. The
 * constructor stores the customer, stop and table, builds the fields in jbInit and shows the
 * dialog; after that, everything is driven by the day combo box and the OK button. actionOK sends
 * the move to the delivery manager and reads back the stop now on the new route. It then hands the
 * old and new stop to the RouteStopsTable so the table can update its rows.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.customer.DayComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Moves a stop of a route to another route (of any driving day) and stop number: the stop on the
 * new route is active from the move date on, the old one ends on the end date. The stops table is
 * told of the move afterwards.
 */
public class MoveStopDialog extends ABSSimpleDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Route_Res");

  private Customer customer;
  private RouteStop routeStop;
  private RouteStopsTable routeStopsTable;

  private JLabel lblCustomer;
  private JABSRedisplayField txtCustomer;
  private JLabel lblRoute;
  private JABSRedisplayField txtRoute;
  private JLabel lblStopNumber;
  private JABSRedisplayField txtStopNumber;
  private JLabel lblNewDay;
  private DayComboBox cmbNewDay;
  private JLabel lblNewRoute;
  private RouteComboBox cmbNewRoute;
  private JLabel lblNewStopNumber;
  private JABSNumberTextField txtNewStopNumber;
  private JLabel lblMoveDate;
  private JABSDateField dfMoveDate;
  private JLabel lblEndDate;
  private JABSDateField dfEndDate;
  private JABSOKButton btnOK = new JABSOKButton();

  public MoveStopDialog(Frame owner, Customer customer, RouteStop routeStop, RouteStopsTable routeStopsTable) throws Exception {
    super(owner);
    // These fields must be set before jbInit, which reads customer and routeStop to fill the
    // read-only fields.
    this.customer = customer;
    this.routeStop = routeStop;
    this.routeStopsTable = routeStopsTable;
    setTitleDialog(res.getString("titleMoveStop"));
    setModal(false);
    jbInit();
    pack();
    centerDialog();
    setVisible(true);
  }

  public void jbInit() throws Exception {
    super.jbInit();
    lblCustomer = new JLabel(res.getString("lblCustomer_Text"));
    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtCustomer.setText(customer == null ? "" : customer.getNumber() + " | " + customer.getName());
    lblCustomer.setLabelFor(txtCustomer);

    lblRoute = new JLabel(res.getString("lblRoute_Text1"));
    txtRoute = new JABSRedisplayField();
    txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // routeStop must not be null. Its route may be null, and then the route field stays empty and
    // no day is preselected.
    Route route = routeStop.getRoute();
    txtRoute.setText(route == null ? "" : route.getRouteNumber() + " | " + route.getDescription());
    lblRoute.setLabelFor(txtRoute);

    lblStopNumber = new JLabel(res.getString("lblStopNumber_Text"));
    txtStopNumber = new JABSRedisplayField();
    txtStopNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtStopNumber.setText(String.valueOf(routeStop.getStopNumber()));
    lblStopNumber.setLabelFor(txtStopNumber);

    lblNewDay = new JLabel(res.getString("lblNewDay_Text"));
    cmbNewDay = DayComboBox.createComboBox();
    cmbNewDay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    // The day defaults to the stop's current driving day, so the route list starts on that same
    // day.
    if (route != null && route.getDrivingDay() != null) {
      cmbNewDay.setSelectedItem(route.getDrivingDay());
    }
    lblNewDay.setLabelFor(cmbNewDay);
    // Changing the day reloads that day's routes and clears the selection, so a route from the
    // previous day can never stay selected.
    cmbNewDay.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cmbNewRoute.refresh((Day) cmbNewDay.getSelectedItem());
        cmbNewRoute.setSelectedItem(null);
      }
    });

    lblNewRoute = new JLabel(res.getString("lblNewRoute_Text"));
    cmbNewRoute = RouteComboBox.createComboBox();
    cmbNewRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // The listener above reacts only to later changes, so the route list for the preselected day
    // is loaded here. No route is selected, so OK refuses to move until the user picks one.
    cmbNewRoute.refresh((Day) cmbNewDay.getSelectedItem());
    cmbNewRoute.setSelectedItem(null);
    lblNewRoute.setLabelFor(cmbNewRoute);

    lblNewStopNumber = new JLabel(res.getString("lblNewStopNumber_Text"));
    txtNewStopNumber = new JABSNumberTextField();
    txtNewStopNumber.setPositive(true);
    txtNewStopNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // The new stop number starts at the current one and only accepts positive values.
    txtNewStopNumber.setValue(routeStop.getStopNumber());
    lblNewStopNumber.setLabelFor(txtNewStopNumber);

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    lblMoveDate = new JLabel(res.getString("lblMoveDate_Text"));
    dfMoveDate = new JABSDateField();
    dfMoveDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    dfMoveDate.setDate(today);
    lblMoveDate.setLabelFor(dfMoveDate);

    lblEndDate = new JLabel(res.getString("lblEndDate_Text"));
    dfEndDate = new JABSDateField();
    dfEndDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    // The end date defaults to today minus one day while the move date is today, so the old stop
    // ends the day before the new one starts.
    dfEndDate.setDate(ABSUtil.getDatePlusDays(today, -1));
    lblEndDate.setLabelFor(dfEndDate);

    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionOK();
      }
    });
    // Index 0 puts OK in front of the buttons the base dialog already added.
    buttonPanel.add(btnOK, 0);

    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    myPanel.addComponent(lblCustomer, 1, 1);
    myPanel.addComponent(txtCustomer, 1, 2);
    myPanel.addComponent(lblRoute, 2, 1);
    myPanel.addComponent(txtRoute, 2, 2);
    myPanel.addComponent(lblStopNumber, 3, 1);
    myPanel.addComponent(txtStopNumber, 3, 2);
    myPanel.addComponent(lblNewDay, 4, 1);
    myPanel.addComponent(cmbNewDay, 4, 2);
    myPanel.addComponent(lblNewRoute, 5, 1);
    myPanel.addComponent(cmbNewRoute, 5, 2);
    myPanel.addComponent(lblNewStopNumber, 6, 1);
    myPanel.addComponent(txtNewStopNumber, 6, 2);
    myPanel.addComponent(lblMoveDate, 7, 1);
    myPanel.addComponent(dfMoveDate, 7, 2);
    myPanel.addComponent(lblEndDate, 8, 1);
    myPanel.addComponent(dfEndDate, 8, 2);
    getContentPane().add(myPanel, BorderLayout.CENTER);
  }

  private void actionOK() {
    Route newRoute = (Route) cmbNewRoute.getSelectedItem();
    // The route and both dates are checked here; the stop number is not.
    if (newRoute == null || !dfMoveDate.isFilled() || !dfEndDate.isFilled()) {
      JOptionPane.showMessageDialog(this, res.getString("msgFillAllFields"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The field's value is cast to int, so any fractional part is dropped.
    int newStopNumber = (int) txtNewStopNumber.getValue();
    try {
      // The move is done on the server by IDs, with both dates converted to long values by
      // ABSUtil.fromDateToLong.
      ProxyAppServer.getInstance().getDeliveryMgr().moveRouteStop(null, routeStop.getID(), newRoute.getID(), newStopNumber,
          ABSUtil.fromDateToLong(dfMoveDate.getSQLDate()), ABSUtil.fromDateToLong(dfEndDate.getSQLDate()));
      // The new stop is fetched afterwards by customer, new route and delivery point, with -1 sent
      // when the old stop has no delivery point.
      RouteStop movedStop = ProxyAppServer.getInstance().getDeliveryMgr().getRouteStopForCustRouteDelPoint(customer.getID(), newRoute.getID(),
          routeStop.getDeliveryPoint() == null ? -1 : routeStop.getDeliveryPoint().getID());
      if (movedStop != null) {
        // The fetched stop is given the same Route object the user picked before the table is told
        // about the move.
        movedStop.setRoute(newRoute);
        routeStopsTable.refreshAfterMove(routeStop, movedStop);
      }
      // The dialog closes after a move that raised no exception, even when the new stop was not
      // found. An exception keeps it open and shows an error dialog.
      actionClose();
    } catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
    }
  }
}
