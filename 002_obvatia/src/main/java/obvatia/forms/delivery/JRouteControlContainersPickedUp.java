/*
 * Collects one picked-up-containers entry for the route control set as this form's parent object.
 * Opening the record loads that route control's customers from the server and resets the other
 * inputs. Choosing a customer refills the department list by the customer's id, and choosing a
 * department refills the distribution-point list by the department's id. Saving copies the
 * selections into the record and asks the server for the customer's first stop in that route
 * control to use as the record's stop. Validation rejects a negative quantity before the inherited
 * checks run.
 */
package obvatia.forms.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.CustomerComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Class represents GUI for picked up containers
 *
 */
public class JRouteControlContainersPickedUp extends JABSPresentationObjectGeneric<PickedUpContainers> {


    private ABSResourceBundle res;

    private JLabel lblCustomer;
    private JLabel lblDepartment;
    private JLabel lblConsumptionPoint;
    private JLabel lblContainerType;
    private JLabel lblQuantity;

    private CustomerComboBox cmbCustomers;
    private DepartmentComboBox cmbDepartment;
    private DistributionPointComboBox cmbDistributionPoint;
    private ContainerTypeComboBox cmbContainerType;

    private JABSNumberTextField txtQuantity;

    /**
     * A fresh PickedUpContainers is the current object from construction on, so mapping and
     * validation start from a record rather than null.
     */
    public JRouteControlContainersPickedUp(){
        setCurrentObject(new PickedUpContainers());
    }

    @Override
    protected void jbInit() {
        // Loaded first because every label below reads from it, and validateObject reads its
        // message texts too, so jbInit must have run before validation.
        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

        ABSGridBagPanel containerPanel = new ABSGridBagPanel();
        int row = 1;

        lblCustomer = new JLabel(res.getString("lblCustomer"));
        lblDepartment = new JLabel(res.getString("lblDepartment"));
        lblConsumptionPoint = new JLabel(res.getString("lblConsumptionPoint"));
        lblContainerType = new JLabel(res.getString("lblContainerType"));
        lblQuantity = new JLabel(res.getString("lblQuantity"));

        cmbCustomers = new CustomerComboBox();
        cmbCustomers.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbCustomers.addActionListener(ev -> actionCustomerSelected());
        cmbCustomers.setNotNull(true);
        lblCustomer.setLabelFor(cmbCustomers);

        cmbDepartment = DepartmentComboBox.createComboBox();
        cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbDepartment.addActionListener(ev -> actionDepartmentSelected());
        cmbDepartment.setNotNull(true);
        lblDepartment.setLabelFor(cmbDepartment);

        cmbDistributionPoint = DistributionPointComboBox.createComboBox();
        cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbDistributionPoint.setNotNull(true);
        lblConsumptionPoint.setLabelFor(cmbDistributionPoint);

        cmbContainerType = ContainerTypeComboBox.createComboBox();
        cmbContainerType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbContainerType.setNotNull(true);
        lblContainerType.setLabelFor(cmbContainerType);

        txtQuantity = new JABSNumberTextField();
        txtQuantity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtQuantity.setNotNull(true);
        lblQuantity.setLabelFor(txtQuantity);


        // Each label goes in column 1 and its input in column 2; row only advances on the input's
        // call, so customer, department, distribution point, container type and quantity land on
        // rows 1 to 5.
        containerPanel.addComponent(lblCustomer, row, 1, 1, 1);
        containerPanel.addComponent(cmbCustomers, row++, 2, 1, 1);

        containerPanel.addComponent(lblDepartment, row, 1, 1, 1);
        containerPanel.addComponent(cmbDepartment, row++, 2, 1, 1);

        containerPanel.addComponent(lblConsumptionPoint, row, 1, 1, 1);
        containerPanel.addComponent(cmbDistributionPoint, row++, 2, 1, 1);

        containerPanel.addComponent(lblContainerType, row, 1, 1, 1);
        containerPanel.addComponent(cmbContainerType, row++, 2, 1, 1);

        containerPanel.addComponent(lblQuantity, row, 1, 1, 1);
        containerPanel.addComponent(txtQuantity, row++, 2, 1, 1);

        setLayout(new BorderLayout());
        add(containerPanel, BorderLayout.CENTER);
    }

    private void actionDepartmentSelected() {

        Department department = (Department) cmbDepartment.getSelectedItem() ;

        // With no department selected the distribution-point list keeps whatever it held.
        if (department == null ){
            return;
        }

        populateDistributionPointComboBox(department);
    }

    private void actionCustomerSelected() {

        Customer customer = (Customer) cmbCustomers.getSelectedItem();

        // With no customer selected the department list is left untouched, and so is the
        // distribution-point list below it.
        if (customer == null){
            return;
        }

        populateDepartmentsCombobox(customer);
    }

    @Override
    protected void mapObjectToScreen(PickedUpContainers po) {

        RouteControl routeControl = (RouteControl) getParentObject();

        // Without a parent route control nothing is filled and the quantity is not reset.
        if ( routeControl == null){
            return;
        }

        // Loaded before the resets below, so those resets apply last even if loading customers
        // fires the selection handlers.
        populateCustomersComboBox(routeControl);
        cmbContainerType.refreshForActive();

        // Quantity starts at 0, which validateObject accepts; only values below zero are rejected.
        txtQuantity.setText("0");

        // Both dependent lists are refreshed with id -1 instead of a selected customer's or
        // department's id. They are refilled only when the user picks a customer and then a
        // department.
        cmbDepartment.refresh(-1L);
        cmbDistributionPoint.refresh(-1L);
    }

    @Override
    protected void mapScreenToObject(PickedUpContainers po) {

        Customer customer = (Customer)cmbCustomers.getSelectedItem();

        // The stop is looked up before the other fields are set. If that server call throws
        // ServerArchipelException, the error is reported, setStop is never reached so the stop
        // keeps its earlier value, and the remaining fields are still copied.
        setStopForSelectedContainerPickedUps(po, customer);

        po.setDistributionPoint( (DistributionPoint) cmbDistributionPoint.getSelectedItem() );
        po.setContainerType( (ContainerType) cmbContainerType.getSelectedItem());
        // The field's value is narrowed to int by the cast.
        po.setPickedUpQuantity((int)txtQuantity.getValue());
    }

    private void populateCustomersComboBox(RouteControl routeControl) {

        try {

            List<Customer> customers = ProxyAppServer.getInstance().getDeliveryMgr().findAllCustomersForRouteControl(routeControl);
            // The server's list is collected into a new ArrayList for the combo box; on a server
            // error the error is reported and the combo keeps its previous entries.
            cmbCustomers.refresh(customers.stream().collect(Collectors.toCollection(ArrayList::new)));

        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    private void populateDepartmentsCombobox(Customer customer) {
        cmbDepartment.refresh(customer.getID());
    }

    private void populateDistributionPointComboBox(Department department) {
        cmbDistributionPoint.refresh(department.getID(), true);
    }

    private void setStopForSelectedContainerPickedUps(PickedUpContainers pickedUpContainers, Customer customer) {

        try {
            RouteControl routeControl = (RouteControl) getParentObject();
            // Asks the server for the selected customer's first stop within the parent route
            // control; the parent is read again here rather than passed in.
            pickedUpContainers.setStop(ProxyAppServer.getInstance().getDeliveryMgr().getFirstStopForCustomerInRouteControl(routeControl, customer));
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    @Override
    protected boolean validateObject() {

        // Zero is allowed; a negative quantity shows an error dialog and returns before the
        // inherited checks.
        if ( txtQuantity.getValue() < 0 ){
            JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgPickedUpQuantity"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return super.validateObject();
    }

}
