/*
 * Combo box of Stay objects showing code and description. createComboBox and createEmptyComboBox
 * both return a box with an empty model. refresh uses the garment manager to load the stays whose
 * STAYTYPE matches the given type, replacing all rows.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Stay;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the stays: code and description. The refresh loads the stays of one stay type.
 */
public class StayComboBox extends JABSComboBox {

    private StayComboModel cmbModel;

    private StayComboBox(StayComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static StayComboBox createEmptyComboBox() {
        return new StayComboBox(new StayComboModel());
    }

    /** A box without rows; refresh(stayType) fills it. */
    public static StayComboBox createComboBox() {
        // Returns the same kind of box as createEmptyComboBox; the two factories differ only in
        // name.
        return createEmptyComboBox();
    }

    /** The stays of the stay type. A failed load clears the rows. */
    public void refresh(int stayType) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("STAYTYPE", 1, Integer.valueOf(stayType), 9);
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, Stay.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On failure the rows are replaced by an empty list, so no stays from an earlier type
            // remain.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class StayComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Stay obj = (Stay) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 gives the code and column 1 the description; any other column gives null.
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
