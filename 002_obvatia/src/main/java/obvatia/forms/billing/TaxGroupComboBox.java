/*
 * Builds a two-column combo box of tax groups from the billing manager, either all of them or
 * those of one country. It also offers two billing lookups that forms use alongside it. Every load
 * goes through load, which replaces the model's rows with the server answer, or with an empty list
 * when the answer is null or the call fails. refresh(TaxGroup) falls back to a single row holding
 * the group itself when the group has no country.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the tax groups: code and description.
 */
public class TaxGroupComboBox extends JABSComboBox {

    private TaxGroupComboModel cmbModel;

    private TaxGroupComboBox(TaxGroupComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box with every tax group. */
    public static TaxGroupComboBox createComboBox() {
        TaxGroupComboBox cmb = new TaxGroupComboBox(new TaxGroupComboModel());
        // Passes a null criteria object for every tax group, unlike refresh(Country) with a null
        // country, which passes an empty criteria object.
        cmb.load(null);
        return cmb;
    }

    /** Loads the tax groups of the country. */
    public void refresh(Country country) {
        SelectionCriteria sc = new SelectionCriteria();
        if (country != null) {
            sc.addCondition("COUNTRY_ID", 1, Long.valueOf(country.getID()), 9);
        }
        load(sc);
    }

    /** Loads the tax groups of the country of the given group (the group itself among them). */
    public void refresh(TaxGroup taxGroup) {
        // Without a country there is nothing to query by, so the box is given only this group.
        if (taxGroup.getCountry() != null) {
            refresh(taxGroup.getCountry());
        } else {
            ArrayList list = new ArrayList();
            list.add(taxGroup);
            cmbModel.setDataArray(list);
        }
    }

    private void load(SelectionCriteria sc) {
        try {
            ArrayList list = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, TaxGroup.class);
            cmbModel.setDataArray(list != null ? list : new ArrayList());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** True when the system setting TAXDEFINITION is "EU". */
    public boolean hasTaxDefinitionEU() {
        // Comparing from the literal side gives false, not an exception, when the setting is
        // missing and comes back null.
        return "EU".equals(ProxyAppServer.getInstance().getStringSettingValue("TAXDEFINITION"));
    }

    /** The tax group that miscellaneous lines of the invoice line type get by default (null if none). */
    public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) {
        try {
            return ProxyAppServer.getInstance().getBillingMgr().getDefaultMiscTaxGroup(invLineTypeID);
        } catch (Exception ex) {
            // Callers get null both when no default exists and when the lookup failed; in the
            // second case the error has already gone to ExceptionHandler.
            ExceptionHandler.handle(ex);
            return null;
        }
    }

    /** Rows of the box. */
    static class TaxGroupComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            TaxGroup obj = (TaxGroup) getObjectAt(row);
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
