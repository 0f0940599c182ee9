/*
 * Fills a combo box with every loss grace scheme from the scan manager and shows each one as its
 * code and description. The box keeps its model in a field so that refreshAll can replace the rows
 * later. createComboBox loads the rows once, straight after construction, and refreshAll can be
 * called again at any time to reload them.
 */
package obvatia.forms.billing;

import obvatia.bl.scan.LossGraceScheme;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the loss grace schemes: code and description.
 */
public class LossGraceSchemeComboBox extends JABSComboBox {

    private LossGraceSchemeComboModel cmbModel;

    private LossGraceSchemeComboBox(LossGraceSchemeComboModel cmbModel) {
        super(cmbModel);
        // The model is kept here because refreshAll needs it and the constructor is the only place
        // it is handed in.
        this.cmbModel = cmbModel;
    }

    /** A box holding every LossGraceScheme; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static LossGraceSchemeComboBox createComboBox() {
        LossGraceSchemeComboBox cmb = new LossGraceSchemeComboBox(new LossGraceSchemeComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Loads every LossGraceScheme again. */
    public void refreshAll() {
        try {
            // null criteria means no condition is set, so every LossGraceScheme is returned.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getScanMgr().genericGetAll(null, LossGraceScheme.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On failure the rows are replaced by an empty list, so a failed refresh never leaves
            // the old schemes shown.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class LossGraceSchemeComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            LossGraceScheme obj = (LossGraceScheme) getObjectAt(row);
            // A missing row object gives empty cells.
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
