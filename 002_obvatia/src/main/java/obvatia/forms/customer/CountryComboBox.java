/*
 * A combo box of countries from the customer manager, with code and description. The box is filled
 * only at creation: when withPopulate is set, the factory loads once through genericGetAll with
 * the given selection criteria, and the box has no refresh of its own. A failed load leaves the
 * box empty and reports through ExceptionHandler.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Country;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the countries: code and description.
 */
public class CountryComboBox extends JABSComboBox {

    private CountryComboModel cmbModel;

    private CountryComboBox(CountryComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Creates a box holding every country. */
    public static CountryComboBox createComboBox() {
        // The criteria are null, passed on to genericGetAll as they are.
        return createComboBox(null, true);
    }

    /**
     * Loads the countries the criteria select (null: all) when withPopulate is set; otherwise the
     * box starts empty and the caller fills it (setModelData).
     */
    public static CountryComboBox createComboBox(SelectionCriteria sc, boolean withPopulate) {
        CountryComboModel cmbModel = new CountryComboModel();
        if (withPopulate) {
            try {
                // The model is filled before the box is built, so the box shows the countries from
                // its first display.
                cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Country.class));
            } catch (Exception ex) {
                // The box is still created, just without rows.
                ExceptionHandler.handle(ex);
            }
        }
        return new CountryComboBox(cmbModel);
    }

    /** Rows of the box: code and description. */
    static class CountryComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Country obj = (Country) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            // Column 0 shows the code; every other column shows the description.
            return column == 0 ? obj.getCode() : obj.getDescription();
        }
    }
}
