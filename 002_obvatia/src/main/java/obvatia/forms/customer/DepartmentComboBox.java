/*
 * Combo box of a customer's departments, loaded through the customer manager with criteria on
 * customer, active flag and plant department. Every refresh variant goes through loadDepartments,
 * which never returns null. The model shows each department's number and description. customerID
 * records the last customer asked for, even when nothing was found.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of the departments of one customer: number and description. The box starts empty;
 * refresh loads the departments of the customer given.
 */
public class DepartmentComboBox extends JABSComboBox {

    private DepartmentComboModel cmbModel;

    /** The customer whose departments are shown; -1 when none. */
    private long customerID = -1;

    /** Whether refresh(customerID) loads only the active departments. */
    private boolean onlyActive;

    private DepartmentComboBox(DepartmentComboModel cmbModel, boolean onlyActive) {
        super(cmbModel);
        this.cmbModel = cmbModel;
        this.onlyActive = onlyActive;
    }

    public static DepartmentComboBox createComboBox() {
        return createComboBox(false);
    }

    /** @param onlyActive refresh(customerID) then loads only the active departments */
    public static DepartmentComboBox createComboBox(boolean onlyActive) {
        return new DepartmentComboBox(new DepartmentComboModel(), onlyActive);
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void refresh(long customerID) {
        // A plant department of -1 means no plant filter, since loadDepartments adds that
        // condition only for ids above zero.
        refresh(customerID, onlyActive, -1);
    }

    public void refresh(long customerID, boolean onlyActive) {
        refresh(customerID, onlyActive, -1);
    }

    /**
     * Loads the departments of the customer, only the active ones if asked, and only those of
     * the plant department given when it is above zero. A customer id of -1 or less empties the
     * box.
     */
    public void refresh(long customerID, boolean onlyActive, long plantDepartmentID) {
        // Set before loading, so getCustomerID reports the customer asked for even if the load
        // fails.
        this.customerID = customerID;
        cmbModel.setDataArray(loadDepartments(customerID, onlyActive, plantDepartmentID));
    }

    /**
     * As refresh, but for a customer who allocates per department (allocation method not 0) the
     * bulk delivery departments are left out unless includeBulkDepartments is set.
     */
    public void refreshConsiderAllocationMethod(long customerID, boolean onlyActive, boolean includeBulkDepartments,
            boolean considerAllocationMethod) {
        this.customerID = customerID;
        ArrayList departments = loadDepartments(customerID, onlyActive, -1);
        // The customer is loaded only when bulk departments might be dropped and the id can exist.
        if (considerAllocationMethod && !includeBulkDepartments && customerID > 0) {
            try {
                Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(customerID, Customer.class);
                if (cust != null && cust.getAllocationMethod() != 0) {
                    // Removal goes through the iterator so the list can change while it is walked.
                    // Example: departments A, B and bulk C for a customer with allocation method 1
                    // leave A and B; with method 0 all three stay.
                    for (Iterator it = departments.iterator(); it.hasNext();) {
                        if (((Department) it.next()).isBulkDeliveries()) {
                            it.remove();
                        }
                    }
                }
            } catch (Exception ex) {
                // If the customer cannot be loaded, the error is reported and the unfiltered
                // departments are still shown.
                ExceptionHandler.handle(ex);
            }
        }
        cmbModel.setDataArray(departments);
    }

    private ArrayList loadDepartments(long customerID, boolean onlyActive, long plantDepartmentID) {
        // Zero and negative ids give an empty list without a server call.
        if (customerID <= 0) {
            return new ArrayList();
        }
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
            if (onlyActive) {
                sc.addCondition("ACTIVE", 1, "Y", 9);
            }
            if (plantDepartmentID > 0) {
                sc.addCondition("PLANTDEPARTMENT_ID", 1, Long.valueOf(plantDepartmentID), 9);
            }
            ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Department.class);
            return list == null ? new ArrayList() : list;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // A failed load is reported and gives an empty list, so the calling refresh empties
            // the box.
            return new ArrayList();
        }
    }

    /** Rows of the box: number and description of a department. */
    static class DepartmentComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Department dep = (Department) getObjectAt(row);
            if (dep == null) {
                return null;
            }
            // The number is turned into a String so the column matches getColumnClass.
            return column == 0 ? String.valueOf(dep.getNumber()) : dep.getDescription();
        }
    }
}
