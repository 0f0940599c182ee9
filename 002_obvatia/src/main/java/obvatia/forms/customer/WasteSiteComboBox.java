/*
 * A combo box of waste sites that starts empty; its model shows each entry by its ID as text.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.WasteSite;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box of the waste sites. The customer screen fills it (setModelData) with the list the
 * server gives for it (CustomerMgr.getComboFixedInfo position 17). The entity holds only its key, so the key is what a row
 * shows.
 */
public class WasteSiteComboBox extends JABSComboBox {

    /**
     * Private, so boxes are made only through createEmptyComboBox.
     */
    private WasteSiteComboBox(WasteSiteComboModel cmbModel) {
        super(cmbModel);
    }

    /** An empty box; the caller fills it (setModelData). */
    public static WasteSiteComboBox createEmptyComboBox() {
        return new WasteSiteComboBox(new WasteSiteComboModel());
    }

    /** Rows of the box: the key of the entry. */
    static class WasteSiteComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            WasteSite obj = (WasteSite) getObjectAt(row);
            // A waste site with ID 42 shows as "42"; an empty row gives null.
            return obj == null ? null : String.valueOf(obj.getID());
        }
    }
}
