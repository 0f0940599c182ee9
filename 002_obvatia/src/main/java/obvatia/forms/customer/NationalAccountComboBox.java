/*
 * Combo box whose two-column model lists national accounts by code and name. The model is kept in
 * a field so that refresh can replace its rows. Refresh builds a selection criteria, adds a
 * country condition unless the id is -1, asks the customer manager on the app server for every
 * matching NationalAccount and puts the result in the model.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.NationalAccount;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the national accounts: code and name. The refresh loads those of a country (-1: every one).
 */
public class NationalAccountComboBox extends JABSComboBox {

    private NationalAccountComboModel cmbModel;

    private NationalAccountComboBox(NationalAccountComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static NationalAccountComboBox createEmptyComboBox() {
        return new NationalAccountComboBox(new NationalAccountComboModel());
    }

    /** The national accounts of the country; with -1 every national account. A failed load clears the rows. */
    public void refresh(long countryID) {
        SelectionCriteria sc = new SelectionCriteria();
        if (countryID != -1L) {
            sc.addCondition("COUNTRY_ID", 1, Long.valueOf(countryID), 9);
        }
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, NationalAccount.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class NationalAccountComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            NationalAccount obj = (NationalAccount) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getName();
            default:
                // Only columns 0 and 1 exist; any other index gives null.
                return null;
            }
        }
    }
}
