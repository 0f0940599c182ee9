/*
 * Wraps a two-column model of customer Chain objects in a combo box; refresh fills it with every
 * chain from the customer manager. The factories decide whether that first refresh happens, and
 * later refresh calls replace the rows.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Chain;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the customer chains: code and name.
 */
public class ChainComboBox extends JABSComboBox {

    private ChainComboModel cmbModel;

    private ChainComboBox(ChainComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Creates a box holding every chain. */
    public static ChainComboBox createComboBox() {
        return createComboBox(true);
    }

    /**
     * Without populate the box starts empty; the caller fills it (setModelData). A failed load
     * also leaves it empty, the error having gone to ExceptionHandler.
     */
    public static ChainComboBox createComboBox(boolean withPopulate) {
        ChainComboBox cmb = new ChainComboBox(new ChainComboModel());
        // Without populate, construction makes no server call.
        if (withPopulate) {
            cmb.refresh();
        }
        return cmb;
    }

    /** Loads every chain again; a failed load leaves the rows as they were. */
    public void refresh() {
        try {
            ArrayList dataArray = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Chain.class);
            // Passes the answer on as it stands, even a null one; only an exception keeps the old
            // rows, because setDataArray is then never reached.
            cmbModel.setDataArray(dataArray);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: code and name of a chain. */
    static class ChainComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Chain chain = (Chain) getObjectAt(row);
            if (chain == null) {
                return null;
            }
            // Column 0 gives the code; any other index gives the name.
            return column == 0 ? chain.getCode() : chain.getName();
        }
    }
}
