/*
 * Combo box listing MarketSegment objects as code and a description in the current user language.
 * It is created empty through createEmptyComboBox and filled by the caller. The inner model
 * returns String values for two columns.
 */
package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.MarketSegment;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;


/**
 * Combo box of the market segments: code and description.
 */
public class MarketSegmentComboBox extends JABSComboBox {

    private MarketSegmentComboModel cmbModel;

    private MarketSegmentComboBox(MarketSegmentComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static MarketSegmentComboBox createEmptyComboBox() {
        // The constructor is private, so this factory is the only way to get a box, always with a
        // fresh empty model.
        return new MarketSegmentComboBox(new MarketSegmentComboModel());
    }

    /** Rows of the box. */
    static class MarketSegmentComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            MarketSegment obj = (MarketSegment) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                // the description in the user's language (its _DESC row)
                DescriptionObject description = obj.getDescription(ABSSettings.getCurrentLanguage());
                // A segment with no description in the current language shows an empty cell; no
                // other language is tried.
                return description == null ? null : description.getDescription();
            default:
                // Columns beyond 1 are not shown and yield null.
                return null;
            }
        }
    }
}
