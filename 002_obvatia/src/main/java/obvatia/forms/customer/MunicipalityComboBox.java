/*
 * Wraps a one-column table model in a JABSComboBox, so each municipality row is shown as its key
 * turned to text. The box is always built empty through the factory and is filled later by the
 * caller.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Municipality;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box of the municipalities. The customer screen fills it (setModelData) with the list the
 * server gives for it (CustomerMgr.getComboFixedInfo position 18). The entity holds only its key, so the key is what a row
 * shows.
 */
public class MunicipalityComboBox extends JABSComboBox {

    private MunicipalityComboBox(MunicipalityComboModel cmbModel) {
        super(cmbModel);
    }

    /** An empty box; the caller fills it (setModelData). */
    public static MunicipalityComboBox createEmptyComboBox() {
        return new MunicipalityComboBox(new MunicipalityComboModel());
    }

    /** Rows of the box: the key of the entry. */
    static class MunicipalityComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Municipality obj = (Municipality) getObjectAt(row);
            // A null row yields null rather than text; otherwise a key of 12 shows as "12".
            return obj == null ? null : String.valueOf(obj.getID());
        }
    }
}
