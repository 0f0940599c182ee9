/*
 * Provides an empty single-column combo box whose rows, AcquisitionCode objects set by the caller,
 * are shown by their description.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.AcquisitionCode;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the acquisition codes: their description.
 */
public class AcquisitionCodeComboBox extends JABSComboBox {

    private AcquisitionCodeComboModel cmbModel;

    private AcquisitionCodeComboBox(AcquisitionCodeComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static AcquisitionCodeComboBox createEmptyComboBox() {
        return new AcquisitionCodeComboBox(new AcquisitionCodeComboModel());
    }

    /** Rows of the box. */
    static class AcquisitionCodeComboModel extends ABSPOTableModel {

        /**
         * One column, so the box shows only the description and neither code nor id.
         */
        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            AcquisitionCode obj = (AcquisitionCode) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Only column 0 is defined; any other column gives null, as does a null row object.
            switch (column) {
            case 0:
                return obj.getDescription();
            default:
                return null;
            }
        }
    }
}
