/*
 * Shows a route control read-only: the route, the driving date, the driver and six totals in two
 * columns of fields, with the route control's invoices in a status table below. mapObjectToScreen
 * hands the route control to the table before populating it, because the table's getCollection
 * filters on it. refreshComputedFields asks the billing manager to fill the totals from the
 * invoices. It then makes the returned object the current one and shows the new amounts, leaving
 * the table as it is.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * A route control (one route driven on one day) for its settlement: the route, the driving date,
 * the driver, the amounts of its invoices, and the invoices themselves. The amounts are computed
 * on the server from the invoices; refreshComputedFields computes them again after an invoice of
 * the route changed.
 */
public class JRouteControl extends JABSPresentationObject {

  private ABSResourceBundle res;

  private JABSRedisplayField txtRoute;
  private JABSRedisplayDate txtDrivingDate;
  private JABSRedisplayField txtDriver;
  private JABSRealRedisplayField txtTotalCashCollected;
  private JABSRealRedisplayField txtTotalChargeCollections;
  private JABSRealRedisplayField txtTotalChargePayThisAmnt;
  private JABSRealRedisplayField txtTotalChargePlusAdj;
  private JABSRealRedisplayField txtTotalChargeMinusAdj;
  private JABSRealRedisplayField txtTotalPending;
  private InvoiceHeaderTableForStatus invoicesTable;

  public JRouteControl() {
    super();
  }

  public JRouteControl(DataEntryFormIC parentDataEntryForm) {
    super(parentDataEntryForm);
  }

  protected void jbInit() {
    // This form takes its labels from its own bundle, while the invoice table reads
    // MaintainInvoices_Res.
    res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
    txtRoute = new JABSRedisplayField();
    txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtDrivingDate = new JABSRedisplayDate();
    txtDrivingDate.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
    txtDriver = new JABSRedisplayField();
    txtDriver.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtTotalCashCollected = amountField();
    txtTotalChargeCollections = amountField();
    txtTotalChargePayThisAmnt = amountField();
    txtTotalChargePlusAdj = amountField();
    txtTotalChargeMinusAdj = amountField();
    txtTotalPending = amountField();

    ABSGridBagPanel panel = new ABSGridBagPanel();
    // Labels go in columns 1 and 3 and fields in columns 2 and 4. line++ moves down after each
    // field, and resetting line to 1 starts the totals column at the top, beside the route.
    int line = 1;
    panel.addComponent(new JLabel(res.getString("colRouteDescription")), line, 1);
    panel.addComponent(txtRoute, line++, 2);
    panel.addComponent(new JLabel(res.getString("colDrivingDate")), line, 1);
    panel.addComponent(txtDrivingDate, line++, 2);
    panel.addComponent(new JLabel(res.getString("colDriver")), line, 1);
    panel.addComponent(txtDriver, line++, 2);
    line = 1;
    panel.addComponent(new JLabel(res.getString("colTotalCashCollected")), line, 3);
    panel.addComponent(txtTotalCashCollected, line++, 4);
    panel.addComponent(new JLabel(res.getString("colTotalChargeCollections")), line, 3);
    panel.addComponent(txtTotalChargeCollections, line++, 4);
    panel.addComponent(new JLabel(res.getString("colTotalChargePayThisAmnt")), line, 3);
    panel.addComponent(txtTotalChargePayThisAmnt, line++, 4);
    panel.addComponent(new JLabel(res.getString("colTotalChargePlusAdj")), line, 3);
    panel.addComponent(txtTotalChargePlusAdj, line++, 4);
    panel.addComponent(new JLabel(res.getString("colTotalChargeMinusAdj")), line, 3);
    panel.addComponent(txtTotalChargeMinusAdj, line++, 4);
    panel.addComponent(new JLabel(res.getString("colTotalPending")), line, 3);
    panel.addComponent(txtTotalPending, line++, 4);

    invoicesTable = new InvoiceHeaderTableForStatus(this, 32);
    setLayout(new BorderLayout());
    add(panel, BorderLayout.NORTH);
    add(invoicesTable, BorderLayout.CENTER);
  }

  /**
   * All six totals are made with the same arguments and width, so they line up in one column.
   */
  private static JABSRealRedisplayField amountField() {
    JABSRealRedisplayField f = new JABSRealRedisplayField(14, 2);
    f.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    return f;
  }

  public PersistentObject load(long oID) throws Exception {
    return ProxyAppServer.getInstance().getBillingMgr().genericLoad(oID, RouteControl.class);
  }

  protected void mapObjectToScreen(PersistentObject po) {
    RouteControl rc = (RouteControl) po;
    // The route control is set on the table even when it is null, so a later populate cannot fetch
    // the invoices of the previous route control.
    invoicesTable.setRouteControl(rc);
    if (rc == null) {
      clearAllFields();
      // The table is emptied directly, since populating it with no route control would only get a
      // null collection.
      invoicesTable.clearTable();
      return;
    }
    // A missing route or driver shows an empty field instead of failing.
    txtRoute.setText(rc.getRoute() == null ? "" : rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription());
    txtDrivingDate.setDate(rc.getDrivingDate());
    txtDriver.setText(rc.getDriver() == null ? "" : rc.getDriver().getName());
    showAmounts(rc);
    // Populated last, after setRouteControl above, because getCollection reads routeControl.
    invoicesTable.populate();
  }

  private void showAmounts(RouteControl rc) {
    // The totals are shown as the route control holds them; nothing is added up on the client.
    txtTotalCashCollected.setValue(rc.getTotalCashCollected());
    txtTotalChargeCollections.setValue(rc.getTotalChargeCollections());
    txtTotalChargePayThisAmnt.setValue(rc.getTotalChargePayThisAmnt());
    txtTotalChargePlusAdj.setValue(rc.getTotalChargePlusAdj());
    txtTotalChargeMinusAdj.setValue(rc.getTotalChargeMinusAdj());
    txtTotalPending.setValue(rc.getTotalPending());
  }

  /** Computes the amounts of the route control again from its invoices and shows them. */
  public void refreshComputedFields() {
    // With no route control shown there is nothing to compute.
    RouteControl rc = (RouteControl) getCurrentObject();
    if (rc == null) {
      return;
    }
    try {
      // The server returns the route control with its totals filled, and it becomes the current
      // object so later reads see the new amounts. Only the amounts are redrawn; the invoice table
      // and the route, date and driver fields keep what they showed.
      rc = ProxyAppServer.getInstance().getBillingMgr().fillRouteControlTotalAmountsFromInvoiceHeader(rc);
      setCurrentObject(rc);
      showAmounts(rc);
    } catch (Exception e) {
      // A failed call is reported and the fields keep their previous amounts.
      ExceptionHandler.handle(e);
    }
  }

  public JABSTablePanel getTableForCounter() {
    return invoicesTable;
  }
}
