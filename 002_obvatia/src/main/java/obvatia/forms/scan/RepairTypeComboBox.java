/*
 * Offers every RepairType in a combo box whose rows show code and description. The constructor is
 * private, so createComboBox is the only way to get one, and it loads the list at once. refreshAll
 * can reload the list later, replacing the rows held in the model.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.RepairType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the repair types: code and description.
 */
public class RepairTypeComboBox extends JABSComboBox {

    private RepairTypeComboModel cmbModel;

    private RepairTypeComboBox(RepairTypeComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box holding every RepairType; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static RepairTypeComboBox createComboBox() {
        RepairTypeComboBox cmb = new RepairTypeComboBox(new RepairTypeComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Loads every RepairType again. */
    public void refreshAll() {
        try {
            // A null selection criterion asks for every repair type.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getScanMgr().genericGetAll(null, RepairType.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // After a failure the model is set to an empty list, so none of the earlier rows stay.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class RepairTypeComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            RepairType obj = (RepairType) getObjectAt(row);
            // A row with no object shows null in both columns. Any column other than 0 or 1 also
            // gives null.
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
