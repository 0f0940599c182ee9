/*
 * Shows one route control for editing: the route, driving date and driver are display fields,
 * while the truck, loading dock, start and end mileage, fuel and food expenses and safety remarks
 * can be edited. jbInit builds and lays out the fields, and load fetches the route control by ID
 * from the billing manager. mapObjectToScreen fills every field, and mapScreenToObject copies only
 * the editable ones back into the same object. store sends whatever getCurrentObject holds to
 * updateRouteControl and reads no field itself, so edits reach the server only after
 * mapScreenToObject has put them into that object.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * One route control of the route status control: the route, the driving date and the driver are
 * shown; the truck, the loading dock, the mileage, the expenses and the safety remarks of the trip
 * are kept here.
 */
public class JRouteStatusControl extends JABSPresentationObject {

  private ABSResourceBundle res;

  private JABSRedisplayField txtRoute;
  private JABSRedisplayDate txtDrivingDate;
  private JABSRedisplayField txtDriver;
  private JABSStringTextField txtTruck;
  private JABSStringTextField txtLoadingDock;
  private JABSRealTextField txtStartMileage;
  private JABSRealTextField txtEndMileage;
  private JABSRealTextField txtExpenseFuel;
  private JABSRealTextField txtExpenseFood;
  private JABSTextArea txtSafetyRemarks;

  protected void jbInit() {
    // The labels come from the RouteStatusControl_Res bundle, the same bundle JRouteStops uses for
    // its column headers.
    res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
    txtRoute = new JABSRedisplayField();
    txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtDrivingDate = new JABSRedisplayDate();
    txtDrivingDate.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
    txtDriver = new JABSRedisplayField();
    txtDriver.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtTruck = new JABSStringTextField(20);
    txtTruck.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    txtLoadingDock = new JABSStringTextField(20);
    txtLoadingDock.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    txtStartMileage = new JABSRealTextField(10);
    txtStartMileage.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    txtEndMileage = new JABSRealTextField(10);
    txtEndMileage.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    txtExpenseFuel = new JABSRealTextField(10);
    txtExpenseFuel.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    txtExpenseFood = new JABSRealTextField(10);
    txtExpenseFood.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    txtSafetyRemarks = new JABSTextArea();
    txtSafetyRemarks.setRows(3);

    ABSGridBagPanel panel = new ABSGridBagPanel();
    // line is the grid row, and it is incremented only on the last component added to a row. A
    // lone label and field, or two label-field pairs, therefore share one row: route 1, date 2,
    // driver 3, truck and dock 4, mileages 5, expenses 6, remarks 7.
    int line = 1;
    panel.addComponent(new JLabel(res.getString("colRouteDescription")), line, 1);
    panel.addComponent(txtRoute, line++, 2, 3, 1);
    panel.addComponent(new JLabel(res.getString("colDrivingDate")), line, 1);
    panel.addComponent(txtDrivingDate, line++, 2);
    panel.addComponent(new JLabel(res.getString("colDriver")), line, 1);
    panel.addComponent(txtDriver, line++, 2, 3, 1);
    panel.addComponent(new JLabel(res.getString("colTruck")), line, 1);
    panel.addComponent(txtTruck, line, 2);
    panel.addComponent(new JLabel(res.getString("colLoadingDock")), line, 3);
    panel.addComponent(txtLoadingDock, line++, 4);
    panel.addComponent(new JLabel(res.getString("colStartMileage")), line, 1);
    panel.addComponent(txtStartMileage, line, 2);
    panel.addComponent(new JLabel(res.getString("colEndMileage")), line, 3);
    panel.addComponent(txtEndMileage, line++, 4);
    panel.addComponent(new JLabel(res.getString("colExpenseFuel")), line, 1);
    panel.addComponent(txtExpenseFuel, line, 2);
    panel.addComponent(new JLabel(res.getString("colExpenseFood")), line, 3);
    panel.addComponent(txtExpenseFood, line++, 4);
    panel.addComponent(new JLabel(res.getString("colSafetyRemarks")), line, 1);
    // The text area is wrapped in a scroll pane so that remarks longer than its three visible rows
    // can still be read.
    panel.addComponent(new JScrollPane(txtSafetyRemarks), line++, 2, 3, 1);
    setLayout(new BorderLayout());
    add(panel, BorderLayout.CENTER);
  }

  /**
   * getRouteControls takes a list of IDs, so the single ID is wrapped in a one-element list and
   * the first result is taken. A null or empty result gives null, which mapObjectToScreen turns
   * into cleared fields.
   */
  public PersistentObject load(long id) throws Exception {
    ArrayList ids = new ArrayList();
    ids.add(Long.valueOf(id));
    ArrayList rcs = ProxyAppServer.getInstance().getBillingMgr().getRouteControls(ids);
    return rcs == null || rcs.isEmpty() ? null : (PersistentObject) rcs.get(0);
  }

  protected void mapObjectToScreen(PersistentObject po) {
    RouteControl rc = (RouteControl) po;
    // A missing route control clears every field, so the values of the previously shown route
    // control do not stay on screen.
    if (rc == null) {
      clearAllFields();
      return;
    }
    // The route shows as its number and description joined by one space, for example 12 and North
    // give 12 North. Without a route it shows empty text, and without a driver the driver field is
    // empty too.
    txtRoute.setText(rc.getRoute() == null ? "" : rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription());
    txtDrivingDate.setDate(rc.getDrivingDate());
    txtDriver.setText(rc.getDriver() == null ? "" : rc.getDriver().getName());
    // The editable fields take the stored values as they are, with no substitution for missing
    // values.
    txtTruck.setText(rc.getTruckcode());
    txtLoadingDock.setText(rc.getLoadingDock());
    txtStartMileage.setValue(rc.getStartMileage());
    txtEndMileage.setValue(rc.getEndMileage());
    txtExpenseFuel.setValue(rc.getExpensefuel());
    txtExpenseFood.setValue(rc.getExpensefood());
    txtSafetyRemarks.setText(rc.getSafetyRemarks());
  }

  /**
   * Route, driving date and driver are display-only and are never written back. po must be a
   * non-null RouteControl, because it is cast and used without a check.
   */
  protected void mapScreenToObject(PersistentObject po) {
    RouteControl rc = (RouteControl) po;
    rc.setTruckcode(txtTruck.getText());
    rc.setLoadingDock(txtLoadingDock.getText());
    rc.setStartMileage(txtStartMileage.getValue());
    rc.setEndMileage(txtEndMileage.getValue());
    rc.setExpensefuel(txtExpenseFuel.getValue());
    rc.setExpensefood(txtExpenseFood.getValue());
    rc.setSafetyRemarks(txtSafetyRemarks.getText());
  }

  public void store() throws Exception {
    // The object saved is the current object of the base class, not a copy built from the fields.
    ProxyAppServer.getInstance().getBillingMgr().updateRouteControl((RouteControl) getCurrentObject());
  }
}
