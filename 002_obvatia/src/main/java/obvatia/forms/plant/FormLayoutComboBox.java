/*
 * Shows form layouts in a one-column combo box by code and picks out the layout marked as default.
 * The box is built empty. Once rows are set on its model, getDefaultFormLayout scans them and
 * setDefaultFormLayout selects the result.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.FormLayout;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the form layouts (invoices, delivery notes, statements): their code.
 */
public class FormLayoutComboBox extends JABSComboBox {

    private FormLayoutComboModel cmbModel;

    private FormLayoutComboBox(FormLayoutComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; the caller fills it with the layouts of the form kind (setModelData). */
    public static FormLayoutComboBox createComboBox() {
        return new FormLayoutComboBox(new FormLayoutComboModel());
    }

    /** The default layout among the rows; null when none is. */
    public FormLayout getDefaultFormLayout() {
        // Rows are scanned in model order and the first one marked default wins, so with two
        // defaults the earlier row is returned; with no rows loaded the result is null.
        if (cmbModel.getDataArray() != null) {
            for (Object o : cmbModel.getDataArray()) {
                if (((FormLayout) o).isDefaultLayout()) {
                    return (FormLayout) o;
                }
            }
        }
        return null;
    }

    /** Selects the default layout (nothing when there is none). */
    public void setDefaultFormLayout() {
        setSelectedItem(getDefaultFormLayout());
    }

    /** Rows of the box. */
    static class FormLayoutComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            FormLayout obj = (FormLayout) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Only column 0 exists, as getColumnCount returns 1.
            switch (column) {
            case 0:
                return obj.getCode();
            default:
                return null;
            }
        }
    }
}
