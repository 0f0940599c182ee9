/*
 * A combo box of sales areas that shows each area's code and its description in the current
 * language, from a two-column ABSPOTableModel. Only an empty box can be created here, and the
 * caller fills it.
 */
package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.SalesArea;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the sales areas: code and description.
 */
public class SalesAreaComboBox extends JABSComboBox {

    private SalesAreaComboModel cmbModel;

    private SalesAreaComboBox(SalesAreaComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static SalesAreaComboBox createEmptyComboBox() {
        // The box starts with no rows.
        return new SalesAreaComboBox(new SalesAreaComboModel());
    }

    /** Rows of the box. */
    static class SalesAreaComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        /**
         * A row without an object gives null in every column.
         */
        public Object getValueAt(int row, int column) {
            SalesArea obj = (SalesArea) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                // the description in the user's language (its _DESC row)
                DescriptionObject description = obj.getDescription(ABSSettings.getCurrentLanguage());
                // An area with no description in the current language shows null.
                return description == null ? null : description.getDescription();
            default:
                // Any column past 1 gives null.
                return null;
            }
        }
    }
}
