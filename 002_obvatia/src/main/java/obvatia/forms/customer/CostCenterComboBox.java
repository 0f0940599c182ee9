/*
 * Offers the cost centers of one customer in a combo box, either all of them or only those of one
 * cost center group. Both refresh methods go through load. load fetches every cost center of the
 * customer from the customer manager and filters them on the client; the model's rows are replaced
 * on every call. An id of zero or less, a null list or a failed call all give an empty box.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CostCenter;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the cost centers of a customer: code and description. The box starts empty;
 * refresh loads the cost centers of a customer, refreshForCostCenterGroup those of one group.
 */
public class CostCenterComboBox extends JABSComboBox {

    private CostCenterComboModel cmbModel;

    private CostCenterComboBox(CostCenterComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    public static CostCenterComboBox createComboBox() {
        return new CostCenterComboBox(new CostCenterComboModel());
    }

    /** Loads the cost centers of the customer; none for an id of -1 or less. */
    public void refresh(long customerID) {
        // With ofGroup false the group id -1 is never compared, so every cost center of the
        // customer passes.
        cmbModel.setDataArray(load(customerID, -1L, false));
    }

    /** Loads the cost centers of the customer that belong to the cost center group. */
    public void refreshForCostCenterGroup(long customerID, long costCenterGroupID) {
        cmbModel.setDataArray(load(customerID, costCenterGroupID, true));
    }

    private ArrayList load(long customerID, long costCenterGroupID, boolean ofGroup) {
        ArrayList result = new ArrayList();
        // Zero and negative ids return the empty list without a server call.
        if (customerID <= 0) {
            return result;
        }
        try {
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().getAllCostCentersPerCustomer(customerID);
            // A null list from the manager ends the loop at once and leaves the result empty.
            for (int i = 0; all != null && i < all.size(); i++) {
                CostCenter cc = (CostCenter) all.get(i);
                // With ofGroup, a cost center passes only when it has a group and that group's id
                // matches, so cost centers without a group never appear in a group's list.
                if (!ofGroup || (cc.getCostCenterGroup() != null && cc.getCostCenterGroup().getID() == costCenterGroupID)) {
                    result.add(cc);
                }
            }
        } catch (Exception ex) {
            // Rows gathered before a failure are still returned, and the error goes to
            // ExceptionHandler.
            ExceptionHandler.handle(ex);
        }
        return result;
    }

    /** Rows of the box: code and description of a cost center. */
    static class CostCenterComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CostCenter cc = (CostCenter) getObjectAt(row);
            if (cc == null) {
                return null;
            }
            // Column 0 shows the code; every other column shows the description.
            return column == 0 ? cc.getCode() : cc.getDescription();
        }
    }
}
