/*
 * Shows activities in a two-column combo box. Every activity is loaded from the product manager
 * when the box is created and again on refreshAll, and each load replaces all rows.
 */
package obvatia.forms.product;

import obvatia.bl.product.Activity;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the activities: code and description.
 */
public class ActivityComboBox extends JABSComboBox {

    private ActivityComboModel cmbModel;

    private ActivityComboBox(ActivityComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box holding every Activity; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static ActivityComboBox createComboBox() {
        ActivityComboBox cmb = new ActivityComboBox(new ActivityComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Loads every Activity again. */
    public void refreshAll() {
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Activity.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // A failed reload after a successful one also drops the earlier rows, so the box never
            // mixes old data with a failed load.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class ActivityComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        /**
         * Column 0 gives the code, column 1 the description and any other index null; a null row
         * object also gives null instead of failing.
         */
        public Object getValueAt(int row, int column) {
            Activity obj = (Activity) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getDescription();
            default:
                return null;
            }
        }
    }
}
