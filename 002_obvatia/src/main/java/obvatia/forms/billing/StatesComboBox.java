/*
 * Fills a two-column combo box with the sales-tax states of one country, fetched from the billing
 * manager by country id. The private constructor builds the box and its model together. Each
 * refresh replaces all of the model's rows, so the rows always belong to the last country passed.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.States;
import obvatia.bl.customer.Country;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the states (of the sales tax) of a country: code and name.
 */
public class StatesComboBox extends JABSComboBox {

    /**
     * Kept beside the model handed to super, so refresh can call setNullAllowed and setDataArray
     * without a cast.
     */
    private StatesComboModel cmbModel;

    private StatesComboBox(StatesComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; setModelData or refresh loads them. */
    public static StatesComboBox createEmptyComboBox() {
        return new StatesComboBox(new StatesComboModel());
    }

    /**
     * Loads the states of the country (none without a country); nullAllowed lets the box stay
     * empty, selectFirst selects the first state.
     */
    public void refresh(Country country, boolean nullAllowed, boolean selectFirst) {
        cmbModel.setNullAllowed(nullAllowed);
        // Starts empty, so a null country, a null answer or a failed call clears the box instead
        // of keeping the previous country's states.
        ArrayList list = new ArrayList();
        if (country != null) {
            try {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("COUNTRY_ID", 1, Long.valueOf(country.getID()), 9);
                ArrayList states = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, States.class);
                if (states != null) {
                    list = states;
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        cmbModel.setDataArray(list);
        // With selectFirst and an empty list, this call selects nothing.
        if (selectFirst && !list.isEmpty()) {
            setSelectedItem(list.get(0));
        }
    }

    /** Rows of the box. */
    static class StatesComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            States obj = (States) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 gives the code; every other column gives the name.
            return column == 0 ? obj.getCode() : obj.getName();
        }
    }
}
