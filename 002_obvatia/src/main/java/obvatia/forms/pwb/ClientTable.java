/*
 * Lists the clients of one customer, all of them or those of one department, and opens
 * ClientDialog to add, change and show them. actionCustomerSelected, actionDepartmentSelected and
 * actionCustomerIsNull set the customer and department fields, and getCollection builds the server
 * query from them on every populate. getDepartmentCondition, loadClients and newClient are
 * protected, so a subclass can list another kind of client through the same table.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.models.pwb.ClientTableModelForSearch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The active residents (clients living in the rooms of the departments) of the customer chosen in
 * the client screen, all of them or those of one department. Each client is made, changed and
 * removed in the window of ClientDialog, once a customer is chosen.
 */
public class ClientTable extends JABSTablePanel {

    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

    protected Frame parentFrame;
    /**
     * The chosen customer; while it is null the table has no rows and adding is disabled.
     */
    protected Customer customer;
    protected Department department;

    public ClientTable(Frame parentFrame) {
        super(true, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        this.parentFrame = parentFrame;
        setTitle(res.getString("Clients"));
    }

    /** The condition that restricts the clients to the department. */
    protected String getDepartmentCondition() {
        return "crdepartment";
    }

    /** The active clients of the customer that match the conditions. */
    protected ArrayList loadClients(SelectionCriteria sc) throws Exception {
        return ProxyAppServer.getInstance().getPWBMgr().getAllClientResidents(sc, true);
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // Without a customer no query is made and an empty list is returned.
        if (customer == null) {
            return new ArrayList();
        }
        SelectionCriteria sc = new SelectionCriteria();
        // The customer condition is always set; the department condition, named by
        // getDepartmentCondition, is added only when a department is chosen.
        sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
        if (department != null) {
            sc.addCondition(getDepartmentCondition(), 1, Long.valueOf(department.getID()), 9);
        }
        ArrayList clients = loadClients(sc);
        // the query loads the customer's ID only: the rows are the chosen customer's
        for (int i = 0; clients != null && i < clients.size(); i++) {
            ((Client) clients.get(i)).setCustomer(customer);
        }
        return clients;
    }

    public PersistentObject getParentObject() {
        return customer;
    }

    /** No customer: the table is emptied. */
    public void actionCustomerIsNull() {
        customer = null;
        department = null;
        clearTable();
    }

    /** Shows the clients of the customer (of every department). */
    public void actionCustomerSelected(Customer customer) {
        this.customer = customer;
        // A newly chosen customer always starts with every department, even if a department was
        // chosen for the previous one.
        this.department = null;
        populate((SelectionCriteria) null);
    }

    /** Shows the clients of the department when onlyDepartment, else those of every department. */
    public void actionDepartmentSelected(Department department, boolean onlyDepartment) {
        // With onlyDepartment false the department is dropped. Without a customer it is only
        // stored, and the next actionCustomerSelected clears it.
        this.department = onlyDepartment ? department : null;
        if (customer != null) {
            populate((SelectionCriteria) null);
        }
    }

    /** A new client of the kind the table lists. */
    protected Client newClient() {
        return new ClientResident();
    }

    /** A client is added only for a chosen customer. */
    protected void enableDisableToolbarButtons() {
        super.enableDisableToolbarButtons();
        // The base settings stay for the other buttons; add needs both a chosen customer and
        // access level 0.
        setEnabledAddButton(customer != null && getAccessLevel() == 0);
    }

    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getPWBMgr().deleteClient(id);
    }

    protected IABSTableModel initTableModel() {
        return new ClientTableModelForSearch();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Every dialog gets a fresh client from newClient, so the kind of client follows the table
        // class.
        return new ClientDialog(getAccessLevel(), tableModel, newClient());
    }
}
