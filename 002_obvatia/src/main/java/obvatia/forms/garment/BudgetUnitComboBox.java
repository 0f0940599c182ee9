/*
 * Combo box whose rows are the budget units of one customer, read from the garment manager with a
 * CUSTOMER_ID condition. Each row shows the budget unit's id as text.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.BudgetUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the budget units (BudgetUnit). The box starts empty; refreshForCustomerBudgetUnits
 * loads the budget units of the customer given.
 */
public class BudgetUnitComboBox extends JABSComboBox {

    private BudgetUnitComboModel cmbModel;

    private BudgetUnitComboBox(BudgetUnitComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box. */
    public static BudgetUnitComboBox createEmptyComboBox() {
        return new BudgetUnitComboBox(new BudgetUnitComboModel());
    }

    /** Loads the budget units of the customer; a customer id of -1 or less empties the box. */
    public void refreshForCustomerBudgetUnits(long customerID) {
        ArrayList units = new ArrayList();
        // An id of 0 or less skips the query; a failed or null read also leaves the empty list, so
        // the box is emptied in those cases too.
        if (customerID > 0) {
            try {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
                ArrayList all = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, BudgetUnit.class);
                if (all != null) {
                    units = all;
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        // The model always gets a list, never null.
        cmbModel.setDataArray(units);
    }

    /** Rows of the box: the budget unit. */
    static class BudgetUnitComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            BudgetUnit obj = (BudgetUnit) getObjectAt(row);
            // The row text is the id, so unit 42 shows "42"; an empty row shows nothing.
            return obj == null ? null : String.valueOf(obj.getID());
        }
    }
}
