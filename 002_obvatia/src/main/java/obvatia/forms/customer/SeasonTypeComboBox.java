/*
 * A combo box of season types that shows each type's code and description from a two-column
 * ABSPOTableModel. Only an empty box can be created, and the caller fills it.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.SeasonType;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the season types: code and description.
 */
public class SeasonTypeComboBox extends JABSComboBox {

    private SeasonTypeComboModel cmbModel;

    private SeasonTypeComboBox(SeasonTypeComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static SeasonTypeComboBox createEmptyComboBox() {
        // The box starts with no rows.
        return new SeasonTypeComboBox(new SeasonTypeComboModel());
    }

    /** Rows of the box. */
    static class SeasonTypeComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            SeasonType obj = (SeasonType) getObjectAt(row);
            // A row without an object gives null in every column.
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getDescription();
            default:
                // Any column past 1 gives null.
                return null;
            }
        }
    }
}
