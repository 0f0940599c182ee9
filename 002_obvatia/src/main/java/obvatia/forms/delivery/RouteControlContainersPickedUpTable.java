/*
 * Lists the containers picked up on one route control, with a header showing the route number, the
 * driving date and a customer filter. displayTableHeaderInfo must be called first: it stores the
 * route control, makes it the parent object, fills the header fields and loads the customers
 * served on it. getCollection then returns every pick-up for the route control when the
 * all-customers box is ticked or no customer is chosen, and only the chosen customer's otherwise.
 * Ticking the box disables and clears the customer combo and reloads; choosing a customer reloads
 * too. New entries are edited in RouteControlContainersPickedUpDetailDialog, which is given this
 * panel's table model.
 */
package obvatia.forms.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.CustomerComboBox;
import obvatia.models.delivery.RouteControlContainersPickedUpTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RouteControlContainersPickedUpTable extends JABSTablePanel {

    /**
     * Field initializers like this one only run after the superclass constructor returns;
     * createHeaderPanel fetches the bundle itself so it does not rely on this one.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

    private JLabel lblRouteDate;
    private JLabel lblCustomer;

    private JABSRedisplayField txtRoute;
    private JABSRedisplayField txtDate;

    private CustomerComboBox cmbCustomers;
    private JABSCheckBox cbAllCustomers;

    private RouteControl routeControl;

    public RouteControlContainersPickedUpTable() {

        super(true, 97, true, false);

        setTitle(res.getString("titleContainers"));
        // Ticking the box triggers cbAllCustomersSelectionChanged through its change listener, so
        // the customer combo starts disabled and cleared. The reload it asks for finds no route
        // control yet, for which getCollection returns null.
        cbAllCustomers.setSelected(true);
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return new RouteControlContainersPickedUpDetailDialog(getAccessLevel(), tableModel);
    }

    protected IABSTableModel initTableModel() {
        return new RouteControlContainersPickedUpTableModel();
    }

    @Override
    public Collection<?> getCollection(SelectionCriteria conditions) throws Exception {

        // Null until displayTableHeaderInfo supplies a route control.
        if ( routeControl == null ){
            return null;
        }

        Customer customer = (Customer) cmbCustomers.getSelectedItem();

        // A ticked box wins over a selected customer, and an empty selection with the box cleared
        // also falls back to all customers.
        if ( cbAllCustomers.isSelected() || customer == null){
            return ProxyAppServer.getInstance().getDeliveryMgr().findPickedUpContainersForRouteControl(routeControl);
        } else {
            return ProxyAppServer.getInstance().getDeliveryMgr().findPickedUpContainersForCustomer(routeControl, customer);
        }
    }

    @Override
    public void deleteRecord(long id) throws Exception {

    }

    @Override
    protected TableColumnModel initTableColumnModel() {

        TableColumnModel tcm = new DefaultTableColumnModel();

        // Five columns bound to model indexes 0 to 4, with widths of 150, 200, 200, 200 and 100.
        tcm.addColumn(new TableColumn(0, 150));
        tcm.addColumn(new TableColumn(1, 200));
        tcm.addColumn(new TableColumn(2, 200));
        tcm.addColumn(new TableColumn(3, 200));
        tcm.addColumn(new TableColumn(4, 100));

        return tcm;
    }

    @Override
    protected void createHeaderPanel() {

        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        int row = 1;

        ABSGridBagPanel containerPanel = new ABSGridBagPanel();

        headerPanel = new JPanel(new BorderLayout());

        lblRouteDate = new JLabel(res.getString("lblRouteDate"));

        txtRoute = new JABSRedisplayField();
        txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        txtDate = new JABSRedisplayField();
        txtDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblCustomer = new JLabel(res.getString("lblCustomer"));

        cmbCustomers = new CustomerComboBox();
        cmbCustomers.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Starts disabled; cbAllCustomersSelectionChanged enables it only while the all-customers
        // box is cleared.
        cmbCustomers.setEnabled(false);
        cmbCustomers.addActionListener( ev -> customerChanged() );

        cbAllCustomers = new JABSCheckBox(res.getString("cbAll"));
        cbAllCustomers.addChangeListener(ev -> cbAllCustomersSelectionChanged());

        // The route and date fields share the first row with the route/date label; the customer
        // combo and the all-customers box share the second.
        containerPanel.addComponent(lblRouteDate, row, 1, 1, 1);
        containerPanel.addComponent(txtRoute, row, 2, 1, 1);
        containerPanel.addComponent(txtDate, row++, 3, 1, 1);

        containerPanel.addComponent(lblCustomer, row, 1, 1, 1);
        containerPanel.addComponent(cmbCustomers, row, 2, 1, 1);
        containerPanel.addComponent(cbAllCustomers, row++, 3, 1, 1);

        headerPanel.add(containerPanel, BorderLayout.WEST);

    }

    private void customerChanged() {
        populate();
    }

    private void cbAllCustomersSelectionChanged() {

        // Clearing the box only enables the combo; the table is reloaded once a customer is
        // picked, through customerChanged.
        cmbCustomers.setEnabled(!cbAllCustomers.isSelected());

        if (cbAllCustomers.isSelected()){
            cmbCustomers.clearField();
            populate();
        }
    }

    public void displayTableHeaderInfo(RouteControl routeControl) {

        this.routeControl = routeControl;
        // Kept both in the field, which getCollection reads, and as the parent object.
        setParentObject(routeControl);

        fillRouteField(routeControl);
        fillDateField(routeControl);

        populateCustomersComboBox(routeControl);
    }

    private void populateCustomersComboBox(RouteControl routeControl) {

        try {

            List<Customer> customers = ProxyAppServer.getInstance().getDeliveryMgr().findAllCustomersForRouteControl(routeControl);
            // The server's list is copied into an ArrayList for the combo; a server error is
            // reported and the combo keeps its earlier entries.
            cmbCustomers.refresh(customers.stream().collect(Collectors.toCollection(ArrayList::new)));

        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    private void fillDateField(RouteControl routeControl) {
        // Formats as two-digit day, two-digit month and four-digit year separated by dots.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        try {
            // Any exception while reading or formatting the date leaves the field empty instead of
            // failing the header.
            txtDate.setText( formatter.format(routeControl.getDrivingDate()));
        } catch (Exception e){
            txtDate.setText("");
        }
    }

    private void fillRouteField(RouteControl routeControl) {

        // When both sources are present, the route number from getRoute wins because it is written
        // last; when neither is present, the field keeps its earlier text.
        if (routeControl.getDTORoute() != null) {
            txtRoute.setText(String.valueOf(routeControl.getDTORoute().getNumber()));
        }
        if (routeControl.getRoute() != null) {
            txtRoute.setText(String.valueOf(routeControl.getRoute().getRouteNumber()));
        }
    }
}
