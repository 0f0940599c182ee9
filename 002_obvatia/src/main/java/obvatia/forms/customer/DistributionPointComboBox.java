/*
 * Combo box of distribution points, with every load going through the customer manager. refresh
 * picks one department's points out of all points of that department's customer,
 * refreshForCustomer keeps all of them, and refreshDeliveryPoint keeps those of one delivery
 * point. departmentID remembers the department loaded, and the other loads clear it. With
 * highlightUnavailable set, setSelectedItem uses it so that a point of that department missing
 * from the list can still be shown.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of distribution points: number and description. The box starts empty; refresh loads
 * the points of a department, refreshForCustomer those of every department of a customer.
 */
public class DistributionPointComboBox extends JABSComboBox {

    private DistributionPointComboModel cmbModel;

    /** The department whose points are shown; -1 when none. */
    private long departmentID = -1;

    /** Whether refresh(departmentID) loads only the active points. */
    private boolean onlyActive;

    /** Whether a point of the department set on the box that is not loaded (inactive) is added to show it. */
    private boolean highlightUnavailable;

    private DistributionPointComboBox(DistributionPointComboModel cmbModel, boolean onlyActive) {
        super(cmbModel);
        this.cmbModel = cmbModel;
        this.onlyActive = onlyActive;
    }

    public static DistributionPointComboBox createComboBox() {
        return createComboBox(false);
    }

    /** @param onlyActive refresh(departmentID) then loads only the active points */
    public static DistributionPointComboBox createComboBox(boolean onlyActive) {
        return new DistributionPointComboBox(new DistributionPointComboModel(), onlyActive);
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public DistributionPointComboModel getDistributionPointModel() {
        return cmbModel;
    }

    public void refresh(long departmentID) {
        refresh(departmentID, onlyActive);
    }

    /** Loads the points of the department; none for an id of -1 or less. */
    public void refresh(long departmentID, boolean onlyActive) {
        // Recorded before the load, so setSelectedItem compares against the department asked for
        // even when nothing was found.
        this.departmentID = departmentID;
        // Zero and negative ids empty the box without a server call.
        if (departmentID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            Department dep = (Department) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(departmentID, Department.class);
            ArrayList result = new ArrayList();
            // A department that cannot be found, or that has no customer, gives an empty box.
            if (dep != null && dep.getCustomer() != null) {
                // The server is asked for all points of the customer, and the loop keeps those of
                // this department. Example: for a customer with points in departments 5 and 6,
                // refresh(5, true) keeps only the active points of department 5.
                ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(dep.getCustomer().getID(), onlyActive);
                for (int i = 0; all != null && i < all.size(); i++) {
                    DistributionPoint dp = (DistributionPoint) all.get(i);
                    // The active test is repeated here, so onlyActive holds for every row kept.
                    if (dp.getDepartment() != null && dp.getDepartment().getID() == departmentID && (!onlyActive || dp.isActive())) {
                        result.add(dp);
                    }
                }
            }
            cmbModel.setDataArray(result);
        } catch (Exception ex) {
            // Rows are removed before the error is reported, so the previous department's points
            // never stay after a failed load.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Loads the points of the department; nullAllowed: the box offers an empty choice. */
    public void refresh(long departmentID, boolean onlyActive, boolean nullAllowed) {
        // The empty choice is set on the model before the rows are loaded.
        cmbModel.setNullAllowed(nullAllowed);
        refresh(departmentID, onlyActive);
    }

    /**
     * Loads the points of the department; nullAllowed: the box offers an empty choice;
     * highlightUnavailable: a point of the department set on the box that is not among them (inactive) is added to show it.
     */
    public void refresh(long departmentID, boolean onlyActive, boolean nullAllowed, boolean highlightUnavailable) {
        setHighlightUnavailableObject(highlightUnavailable);
        // Kept in this field as well because setSelectedItem reads it.
        this.highlightUnavailable = highlightUnavailable;
        refresh(departmentID, onlyActive, nullAllowed);
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Only a point of the department currently loaded is passed to refreshExtraObject, which
        // lets it appear even when it is not among the loaded rows; points of other departments
        // are simply selected.
        if (highlightUnavailable && anObject instanceof DistributionPoint && ((DistributionPoint) anObject).getDepartment() != null
                && ((DistributionPoint) anObject).getDepartment().getID() == departmentID) {
            refreshExtraObject(anObject);
        }
        super.setSelectedItem(anObject);
    }

    /** Loads the points of the department of the point given and selects it. */
    public void refresh(DistributionPoint dp) {
        // A missing point or department empties the box through refresh(-1).
        if (dp == null || dp.getDepartment() == null) {
            refresh(-1L);
            return;
        }
        refresh(dp.getDepartment().getID());
        // The department's points are loaded first, so the point is selected among them and is
        // still shown if it is not one of them.
        refreshExtraObjectAndSelect(dp);
    }

    /** Loads the distribution points of every department of the customer. */
    public void refreshForCustomer(long customerID) {
        // Cleared because the box no longer holds the points of a single department.
        departmentID = -1;
        try {
            // Unlike refresh, this call passes no active flag, so the list is whatever the server
            // returns for the customer.
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(customerID);
            cmbModel.setDataArray(all == null ? new ArrayList() : all);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Loads the distribution points that belong to the delivery point. */
    public void refreshDeliveryPoint(long deliveryPointID) {
        departmentID = -1;
        try {
            // The delivery point is loaded only to find its customer; that customer's points are
            // then filtered by delivery point id.
            DeliveryPoint delPoint = (DeliveryPoint) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(deliveryPointID, DeliveryPoint.class);
            ArrayList result = new ArrayList();
            if (delPoint != null && delPoint.getCustomer() != null) {
                ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(delPoint.getCustomer().getID());
                for (int i = 0; all != null && i < all.size(); i++) {
                    DistributionPoint dp = (DistributionPoint) all.get(i);
                    if (dp.getDeliveryPoint() != null && dp.getDeliveryPoint().getID() == deliveryPointID) {
                        result.add(dp);
                    }
                }
            }
            cmbModel.setDataArray(result);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Selects the loaded point with the id given; nothing when none has it. */
    public void setSelectedItemByID(long distributionPointID) {
        // getIndexOf looks the point up by id. A negative index means no loaded point has that id,
        // and the current selection stays.
        int index = cmbModel.getIndexOf(distributionPointID);
        if (index >= 0) {
            setSelectedItem(cmbModel.getElementAt(index));
        }
    }

    /** Rows of the box: number and description of a distribution point. */
    public static class DistributionPointComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            DistributionPoint dp = (DistributionPoint) getObjectAt(row);
            if (dp == null) {
                return null;
            }
            // The number goes through String.valueOf so the column matches getColumnClass.
            return column == 0 ? String.valueOf(dp.getDistributionPointNumber()) : dp.getDescription();
        }
    }
}
