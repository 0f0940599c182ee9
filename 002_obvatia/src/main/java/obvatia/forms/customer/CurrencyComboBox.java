/*
 * A combo box of every currency from the customer manager, with code and description. It is loaded
 * at most once, in the factory, and only when withPopulate is set. The box has no refresh method,
 * so later changes need the caller to set the data.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Currency;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the currencies: code and description.
 */
public class CurrencyComboBox extends JABSComboBox {

    private CurrencyComboModel cmbModel;

    private CurrencyComboBox(CurrencyComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /**
     * Without populate the box starts empty and the caller fills it (setModelData). A failed load
     * also leaves it empty, the error having gone to ExceptionHandler.
     */
    public static CurrencyComboBox createComboBox(boolean withPopulate) {
        CurrencyComboModel cmbModel = new CurrencyComboModel();
        if (withPopulate) {
            try {
                // Null criteria are passed, so no filter is applied to the currencies requested.
                ArrayList dataArray = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Currency.class);
                cmbModel.setDataArray(dataArray);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        return new CurrencyComboBox(cmbModel);
    }

    /** Rows of the box: code and description. */
    static class CurrencyComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Currency obj = (Currency) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 shows the code; every other column shows the description.
            return column == 0 ? obj.getCode() : obj.getDescription();
        }
    }
}
