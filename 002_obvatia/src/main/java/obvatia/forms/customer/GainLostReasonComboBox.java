/*
 * Wraps a given list of GainLostReason objects in a one-column combo box whose row text is each
 * reason's toString. The factory only receives the list; nothing here loads reasons.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.GainLostReason;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;

import java.util.ArrayList;

/**
 * Combo box of the gain and lost reasons: their text.
 */
public class GainLostReasonComboBox extends JABSComboBox {

    private GainLostReasonComboModel cmbModel;

    private GainLostReasonComboBox(GainLostReasonComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Creates a box holding the gain and lost reasons of the list given (null: an empty box). */
    public static GainLostReasonComboBox createComboBox(ArrayList dataArray) {
        GainLostReasonComboModel cmbModel = new GainLostReasonComboModel();
        // A null list becomes an empty one so the model always holds a list.
        cmbModel.setDataArray(dataArray == null ? new ArrayList() : dataArray);
        return new GainLostReasonComboBox(cmbModel);
    }

    /** Rows of the box: their text. */
    static class GainLostReasonComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        /**
         * Rows hold the reason objects and only the shown text is a string; a null row shows
         * nothing.
         */
        public Object getValueAt(int row, int column) {
            GainLostReason obj = (GainLostReason) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            return obj.toString();
        }
    }
}
