/*
 * Holds CommunicationMethod objects from the customer manager in a two-column combo box of code
 * and description. createComboBox fills it at once through refreshAll, while createEmptyComboBox
 * leaves filling to the caller. refreshAll can be called again to replace the rows.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CommunicationMethod;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the communication methods: code and description.
 */
public class CommunicationMethodComboBox extends JABSComboBox {

    private CommunicationMethodComboModel cmbModel;

    private CommunicationMethodComboBox(CommunicationMethodComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static CommunicationMethodComboBox createEmptyComboBox() {
        return new CommunicationMethodComboBox(new CommunicationMethodComboModel());
    }

    /** A box holding every CommunicationMethod; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static CommunicationMethodComboBox createComboBox() {
        CommunicationMethodComboBox cmb = new CommunicationMethodComboBox(new CommunicationMethodComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Loads every CommunicationMethod again. */
    public void refreshAll() {
        try {
            // Null criteria loads every method, and the answer replaces the rows as returned.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, CommunicationMethod.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On failure the box is emptied rather than left with its earlier rows.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class CommunicationMethodComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CommunicationMethod obj = (CommunicationMethod) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 gives the code, column 1 the description, and anything else null; a missing
            // row object also gives null.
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
