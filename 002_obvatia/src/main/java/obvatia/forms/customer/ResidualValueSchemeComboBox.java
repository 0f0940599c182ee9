/*
 * A combo box of residual value schemes that shows each scheme's code and description from a
 * two-column ABSPOTableModel. createEmptyComboBox leaves filling to the caller. createComboBox
 * calls refreshAll, which fetches every scheme through the contract manager's genericGetAll with
 * null criteria and sets the result on the model.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the residual value schemes: code and description.
 */
public class ResidualValueSchemeComboBox extends JABSComboBox {

    /**
     * Kept so that refreshAll can replace the data of the model passed to the superclass.
     */
    private ResidualValueSchemeComboModel cmbModel;

    private ResidualValueSchemeComboBox(ResidualValueSchemeComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static ResidualValueSchemeComboBox createEmptyComboBox() {
        return new ResidualValueSchemeComboBox(new ResidualValueSchemeComboModel());
    }

    /** A box holding every ResidualValueScheme; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static ResidualValueSchemeComboBox createComboBox() {
        ResidualValueSchemeComboBox cmb = new ResidualValueSchemeComboBox(new ResidualValueSchemeComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Loads every ResidualValueScheme again. */
    public void refreshAll() {
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getContractMgr().genericGetAll(null, ResidualValueScheme.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // After a failure the box is emptied, so it never keeps showing the rows of an earlier
            // load.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class ResidualValueSchemeComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            ResidualValueScheme obj = (ResidualValueScheme) getObjectAt(row);
            // A row without an object gives null in every column.
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getDescription();
            // Any column past 1 gives null.
            default:
                return null;
            }
        }
    }
}
