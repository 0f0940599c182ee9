/*
 * Combo box of bank institutions fetched through the billing manager, each row showing ID code and
 * description. createComboBox returns an empty box, and rows appear only after refresh. Each
 * refresh replaces the whole list.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.BankInstitution;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the bank institutions: ID code and description.
 */
public class BankInstitutionComboBox extends JABSComboBox {

    private BankInstitutionComboModel cmbModel;

    private BankInstitutionComboBox(BankInstitutionComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; the caller fills it (setModelData or refresh). */
    public static BankInstitutionComboBox createComboBox() {
        return new BankInstitutionComboBox(new BankInstitutionComboModel());
    }

    /** Loads the bank institutions; with onlyLaundryBanks only the banks of the laundry. A failed load clears the rows. */
    public void refresh(boolean onlyLaundryBanks) {
        SelectionCriteria sc = new SelectionCriteria();
        if (onlyLaundryBanks) {
            // Filters on the LAUNDRYBANK column with the value 1; without it, every bank
            // institution is loaded.
            sc.addCondition("LAUNDRYBANK", 1, Integer.valueOf(1), 9);
        }
        try {
            // Replaces all rows at once; nothing from an earlier load is kept.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, BankInstitution.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class BankInstitutionComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            BankInstitution obj = (BankInstitution) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 is the ID code and column 1 the description; any other index yields null.
            switch (column) {
            case 0:
                return obj.getIdCode();
            case 1:
                return obj.getDescription();
            default:
                return null;
            }
        }
    }
}
