/*
 * Edits one stop of a route inside the stops table's dialog and keeps the result in memory.
 * Nothing is saved here. load takes the stop selected in that table, create builds a new stop for
 * the route passed to setRedisplayFields, and store only updates the record's database flag.
 * Customer and delivery point are linked: choosing a customer reloads the delivery points.
 * fillDefaultValues gives a new stop today's date as its start and the maximum date as its end.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One stop of a route, edited in the dialog of the stops table: customer and delivery point, stop
 * number, service and travel minutes, container number, soil tickets printed for the stop, active
 * period and the instructions for the route list. The route is only shown; the stops are saved
 * together by the route stops form.
 */
public class JRouteStop extends JABSPresentationObject {

  ABSResourceBundle res;

  /**
   * Set by setRedisplayFields. create uses it as both the route and the return route of a new
   * stop, so it must be set before create.
   */
  private Route route;

  private JLabel lblRoute;
  private JABSRedisplayField txtRoute;
  private JLabel lblCustomer;
  private JABSCustomerSearchField srfCustomer;
  private JLabel lblDeliveryPoint;
  private DeliveryPointComboBox cmbDeliveryPoint;
  private JLabel lblStopNumber;
  private JABSNumberTextField txtStopNumber;
  private JLabel lblServiceMinutes;
  private JABSNumberTextField txtServiceMinutes;
  private JLabel lblTravelMinutes;
  private JABSNumberTextField txtTravelMinutes;
  private JLabel lblContainerNumber;
  private JABSStringTextField txtContainerNumber;
  private JLabel lblSoilTickets;
  private JABSNumberTextField txtSoilTickets;
  private JLabel lblActiveDate;
  private JABSDateField dfActiveDate;
  private JLabel lblInactiveDate;
  private JABSDateField dfInactiveDate;
  private JABSCheckBox cbActive;
  private JLabel lblInstructions;
  private JABSTextArea txtInstructions;

  public JRouteStop() {
    super();
  }

  public void setRedisplayFields(Route route) {
    this.route = route;
    // Shown as "number | description"; null gives an empty field.
    txtRoute.setText(route == null ? "" : route.getRouteNumber() + " | " + route.getDescription());
  }

  /**
   * The stop chosen in the stops table: the stops are edited there and stored with the route, so
   * the stop (a new one too) is the table's own object.
   */
  public PersistentObject load(long id) throws Exception {
    // The id is ignored: the stop comes from the selection of the dialog's table panel. Null is
    // returned when the parent is not a JDataEntryDialog or the selection is not a RouteStop.
    JABSTablePanel table = getParentDataEntryForm() instanceof JDataEntryDialog ? ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel() : null;
    Object selected = table == null ? null : table.getSelectedObject();
    return selected instanceof RouteStop ? (RouteStop) selected : null;
  }

  public void create() throws Exception {
    RouteStop rs = new RouteStop();
    rs.setRoute(route);
    // A new stop uses the same route as its route and its return route.
    rs.setReturnRoute(route);
    mapScreenToObject(rs);
    // 'I' marks the stop as an insert.
    rs.setDbFlag('I');
    setCurrentObject(rs);
  }

  public void store() throws Exception {
    RouteStop rs = (RouteStop) getCurrentObject();
    // An edited stop is marked 'U', but a stop still marked 'I' keeps that flag. So a stop added
    // and then changed before saving is still inserted, not updated.
    if (rs != null && rs.getDbFlag() != 'I') {
      rs.setDbFlag('U');
    }
  }

  /** A new stop is active from today on (in the new record shown, else on the screen). */
  public void fillDefaultValues() {
    super.fillDefaultValues();
    // Active date is today and inactive date is ABSUtil.getABSMaxDate, so the new stop has no end
    // in practice.
    dfActiveDate.setDate(new java.sql.Date(System.currentTimeMillis()));
    dfInactiveDate.setDate(ABSUtil.getABSMaxDate());
    cbActive.setSelected(true);
    // The same defaults are written into the current stop, so the record matches the screen even
    // if mapScreenToObject is not called afterwards.
    if (getCurrentObject() instanceof RouteStop) {
      RouteStop rs = (RouteStop) getCurrentObject();
      rs.setActiveDate(dfActiveDate.getSQLDate());
      rs.setInactiveDate(dfInactiveDate.getSQLDate());
      rs.setActive(true);
    }
  }

  protected void mapObjectToScreen(PersistentObject po) {
    RouteStop rs = (RouteStop) po;
    // With no stop, the screen simply gets the defaults.
    if (rs == null) {
      fillDefaultValues();
      return;
    }
    srfCustomer.setPersistentObject(rs.getCustomer());
    // The delivery point list is reloaded for the stop's customer before selection, so the stop's
    // delivery point can be found in the list.
    if (rs.getCustomer() != null) {
      cmbDeliveryPoint.refresh(rs.getCustomer().getID());
    }
    cmbDeliveryPoint.setSelectedItem(rs.getDeliveryPoint());
    txtStopNumber.setValue(rs.getStopNumber());
    txtServiceMinutes.setValue(rs.getServiceMinutes());
    txtTravelMinutes.setValue(rs.getTravelMinutes());
    txtContainerNumber.setText(rs.getContainerNumber());
    txtSoilTickets.setValue(rs.getSoilTickets());
    dfActiveDate.setDate(rs.getActiveDate());
    dfInactiveDate.setDate(rs.getInactiveDate());
    cbActive.setSelected(rs.isActive());
    txtInstructions.setText(rs.getRoutListInstructions());
    // a new stop (the dialog's Add on a new record) starts with the default values
    if (rs.getID() <= 0 && rs.getActiveDate() == null) {
      fillDefaultValues();
    }
  }

  protected void mapScreenToObject(PersistentObject po) {
    RouteStop rs = (RouteStop) po;
    rs.setCustomer((Customer) srfCustomer.getPersistentObject());
    rs.setDeliveryPoint((DeliveryPoint) cmbDeliveryPoint.getSelectedItem());
    // The number fields' values are narrowed to int with a cast.
    rs.setStopNumber((int) txtStopNumber.getValue());
    rs.setServiceMinutes((int) txtServiceMinutes.getValue());
    rs.setTravelMinutes((int) txtTravelMinutes.getValue());
    rs.setContainerNumber(txtContainerNumber.getText());
    rs.setSoilTickets((int) txtSoilTickets.getValue());
    rs.setActiveDate(dfActiveDate.getSQLDate());
    rs.setInactiveDate(dfInactiveDate.getSQLDate());
    rs.setActive(cbActive.isSelected());
    rs.setRoutListInstructions(txtInstructions.getText());
    // the route list instructions hold as long as the stop unless a period of their own was stored
    if (rs.getInstructionsStartDate() == null) {
      rs.setInstructionsStartDate(rs.getActiveDate());
    }
    if (rs.getInstructionsEndDate() == null) {
      rs.setInstructionsEndDate(rs.getInactiveDate());
    }
  }

  /** Initialization of components. */
  protected void initialize() {
    res = ABSResourceBundle.getBundle("Route_Res");

    lblRoute = new JLabel(res.getString("lblRoute_Text1"));
    txtRoute = new JABSRedisplayField();
    txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblRoute.setLabelFor(txtRoute);

    lblCustomer = new JLabel(res.getString("lblCustomer_Text"));
    srfCustomer = new JABSCustomerSearchField();
    srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // Customer and delivery point are marked as required.
    srfCustomer.setNotNull(true);
    lblCustomer.setLabelFor(srfCustomer);
    srfCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Customer c = (Customer) srfCustomer.getPersistentObject();
        // Clearing the customer refreshes with -1, which empties the delivery point choices for
        // that customer.
        cmbDeliveryPoint.refresh(c == null ? -1 : c.getID());
      }
    });

    lblDeliveryPoint = new JLabel(res.getString("lblDeliveryPoint_Text"));
    // The true argument is passed to the combo box's factory method.
    cmbDeliveryPoint = DeliveryPointComboBox.createComboBox(true);
    cmbDeliveryPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbDeliveryPoint.setNotNull(true);
    lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);

    lblStopNumber = new JLabel(res.getString("lblStopNumber_Text"));
    // Stop number, service and travel minutes, and soil tickets all come from createNumberField,
    // so they are short fields limited to positive values.
    txtStopNumber = createNumberField(lblStopNumber);
    lblServiceMinutes = new JLabel(res.getString("lblServiceMinutes_Text"));
    txtServiceMinutes = createNumberField(lblServiceMinutes);
    lblTravelMinutes = new JLabel(res.getString("lblTravelMinutes_Text"));
    txtTravelMinutes = createNumberField(lblTravelMinutes);

    lblContainerNumber = new JLabel(res.getString("lblContainerNumber_Text"));
    txtContainerNumber = new JABSStringTextField();
    txtContainerNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblContainerNumber.setLabelFor(txtContainerNumber);
    lblSoilTickets = new JLabel(res.getString("lblSoilTickets_Text"));
    txtSoilTickets = createNumberField(lblSoilTickets);

    lblActiveDate = new JLabel(res.getString("lblActiveDate_Text"));
    dfActiveDate = new JABSDateField();
    dfActiveDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblActiveDate.setLabelFor(dfActiveDate);
    lblInactiveDate = new JLabel(res.getString("lblInactiveDate_Text"));
    dfInactiveDate = new JABSDateField();
    dfInactiveDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblInactiveDate.setLabelFor(dfInactiveDate);

    cbActive = new JABSCheckBox(res.getString("cbActive_Text"));

    lblInstructions = new JLabel(res.getString("lblInstructions_Text"));
    txtInstructions = new JABSTextArea();
    // The four-row area is wrapped in a JScrollPane in jbInit, so longer instructions scroll.
    txtInstructions.setRows(4);
    lblInstructions.setLabelFor(txtInstructions);
  }

  private JABSNumberTextField createNumberField(JLabel label) {
    JABSNumberTextField field = new JABSNumberTextField();
    field.setPositive(true);
    field.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    label.setLabelFor(field);
    return field;
  }

  /** Initialization/position of components. */
  protected void jbInit() {
    initialize();
    // A single label/field column in rows 1–12. The active checkbox sits in column 2 of row 11
    // without a label, since its text serves as the label.
    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    myPanel.addComponent(lblRoute, 1, 1);
    myPanel.addComponent(txtRoute, 1, 2);
    myPanel.addComponent(lblCustomer, 2, 1);
    myPanel.addComponent(srfCustomer, 2, 2);
    myPanel.addComponent(lblDeliveryPoint, 3, 1);
    myPanel.addComponent(cmbDeliveryPoint, 3, 2);
    myPanel.addComponent(lblStopNumber, 4, 1);
    myPanel.addComponent(txtStopNumber, 4, 2);
    myPanel.addComponent(lblServiceMinutes, 5, 1);
    myPanel.addComponent(txtServiceMinutes, 5, 2);
    myPanel.addComponent(lblTravelMinutes, 6, 1);
    myPanel.addComponent(txtTravelMinutes, 6, 2);
    myPanel.addComponent(lblContainerNumber, 7, 1);
    myPanel.addComponent(txtContainerNumber, 7, 2);
    myPanel.addComponent(lblSoilTickets, 8, 1);
    myPanel.addComponent(txtSoilTickets, 8, 2);
    myPanel.addComponent(lblActiveDate, 9, 1);
    myPanel.addComponent(dfActiveDate, 9, 2);
    myPanel.addComponent(lblInactiveDate, 10, 1);
    myPanel.addComponent(dfInactiveDate, 10, 2);
    myPanel.addComponent(cbActive, 11, 2);
    myPanel.addComponent(lblInstructions, 12, 1);
    myPanel.addComponent(new JScrollPane(txtInstructions), 12, 2);
    setLayout(new BorderLayout());
    // Placing the grid WEST inside NORTH keeps the form at its preferred size in the top left
    // corner.
    JPanel dummyPanel = new JPanel();
    dummyPanel.setLayout(new BorderLayout());
    dummyPanel.add(myPanel, BorderLayout.WEST);
    add(dummyPanel, BorderLayout.NORTH);
  }
}
