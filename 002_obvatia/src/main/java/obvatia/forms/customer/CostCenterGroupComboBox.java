/*
 * Offers the cost center groups of one customer, as the customer manager lists them, with code and
 * description. refresh replaces the rows of the model kept from the factory. Zero or negative ids,
 * a null list and a failed call all leave the box empty.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CostCenterGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the cost center groups of a customer's cost centers: code and description.
 * The box starts empty.
 */
public class CostCenterGroupComboBox extends JABSComboBox {

    private CostCenterGroupComboModel cmbModel;

    private CostCenterGroupComboBox(CostCenterGroupComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    public static CostCenterGroupComboBox createComboBox() {
        return new CostCenterGroupComboBox(new CostCenterGroupComboModel());
    }

    /** Loads the groups of the customer's cost centers; none for an id of -1 or less. */
    public void refresh(long customerID) {
        // No server call is made for an id of zero or less.
        if (customerID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            ArrayList groups = ProxyAppServer.getInstance().getCustomerMgr().getAllCostCenterGroupsPerCustomer(customerID);
            cmbModel.setDataArray(groups == null ? new ArrayList() : groups);
        } catch (Exception ex) {
            // Removing the rows keeps the groups of an earlier customer from staying in the box
            // after a failed load.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: code and description of a cost center group. */
    static class CostCenterGroupComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CostCenterGroup group = (CostCenterGroup) getObjectAt(row);
            if (group == null) {
                return null;
            }
            // Column 0 shows the code; every other column shows the description.
            return column == 0 ? group.getCode() : group.getDescription();
        }
    }
}
