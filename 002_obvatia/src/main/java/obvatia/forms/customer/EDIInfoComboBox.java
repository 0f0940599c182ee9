/*
 * Combo box of every EDIInfo from the customer manager, shown by its four identifiers.
 * createComboBox loads at creation, and refresh or refreshAll loads again, replacing the rows.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.EDIInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the EDI identifications of the customers: their four identifiers.
 */
public class EDIInfoComboBox extends JABSComboBox {

    private EDIInfoComboModel cmbModel;

    private EDIInfoComboBox(EDIInfoComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box holding every EDIInfo; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static EDIInfoComboBox createComboBox() {
        EDIInfoComboBox cmb = new EDIInfoComboBox(new EDIInfoComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Loads every EDIInfo again. */
    public void refreshAll() {
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, EDIInfo.class));
        } catch (Exception ex) {
            // The error is reported, then the box is emptied so no older rows remain after a
            // failed reload.
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Loads the EDI identifications again. */
    public void refresh() {
        // Same load as refreshAll, with no filter applied.
        refreshAll();
    }

    /** Rows of the box. */
    static class EDIInfoComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 4;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            EDIInfo obj = (EDIInfo) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Columns 0 to 3 map to identifiers 1 to 4; any other column gives null.
            switch (column) {
            case 0:
                return obj.getIdentifier1();
            case 1:
                return obj.getIdentifier2();
            case 2:
                return obj.getIdentifier3();
            case 3:
                return obj.getIdentifier4();
            default:
                return null;
            }
        }
    }
}
