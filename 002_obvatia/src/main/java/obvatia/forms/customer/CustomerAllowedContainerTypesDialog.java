/*
 * A non-modal dialog holding an in-memory table of the customer's allowed container types. The
 * customer is read from the parent presentation's current object, both when the table is set up
 * and when the dialog is disposed. The caller fills the table through populateTable. On dispose,
 * if the table was editable (access level 0), its rows are copied into a new list on the customer.
 * Deleting rows never touches the database, and Add opens AvailableCustomerContainerTypes with
 * this table.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.DescriptionObject;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JDialog;

/**
 * The container types the customer may use (none: every type). Add opens the choice of the
 * available types (AvailableCustomerContainerTypes); Delete drops a row. When the dialog is
 * closed the rows become the customer's allowed container types, saved with the customer.
 */
public class CustomerAllowedContainerTypesDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");

    private JABSPresentationObject parentPresentation;
    private AllowedContainerTypesTable table;

    public CustomerAllowedContainerTypesDialog(Frame owner, JABSPresentationObject parentPresentation) {
        super(owner, false);
        this.parentPresentation = parentPresentation;
        setTitle(res.getString("titleMaintain_ContainerTypes"));

        table = new AllowedContainerTypesTable();
        // In mode 3 the table gets access level 1 whatever the parent's level is. Because dispose
        // writes back only at level 0, nothing is written to the customer in that mode.
        table.setAccessLevel(parentPresentation.getMode() == 3 ? 1 : parentPresentation.getAccessLevel());
        // The parent object is the customer current when the dialog is built.
        table.setParentObject(getCustomer());
        table.setParentPresentationObject(parentPresentation);
        table.setDelFromDatabase(false);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
    }

    private Customer getCustomer() {
        return (Customer) parentPresentation.getCurrentObject();
    }

    /** Shows the allowed container types given (a copy of the customer's list). */
    public void populateTable(ArrayList<CustomerContainerType> containerTypes) {
        table.populateRows(containerTypes);
    }

    /** The rows shown become the customer's allowed container types. */
    public void dispose() {
        Customer customer = getCustomer();
        // Rows are copied only at access level 0, so a read-only view never replaces the
        // customer's list.
        if (customer != null && table != null && table.getAccessLevel() == 0) {
            // A new list is built so that later changes to the table model do not alter the
            // customer's list.
            customer.setCustomerContainerTypes(new ArrayList<CustomerContainerType>(table.getTableModel().getDataArray()));
        }
        // The write-back runs before the superclass disposes the dialog.
        super.dispose();
    }

    /**
     * Releases only the table; the write-back to the customer happens in dispose, not here.
     */
    public void actionDestroy() {
        if (table != null) {
            table.actionDestroy();
        }
    }

    /** The allowed container types: code and description. */
    class AllowedContainerTypesTable extends JABSTablePanel {

        AllowedContainerTypesTable() {
            super(false, BTN_ADD | BTN_DELETE);
        }

        protected IABSTableModel initTableModel() {
            return new AllowedContainerTypesTableModel();
        }

        /** The choice of the available container types. */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            // The choice dialog is given this table and its access level.
            return new AvailableCustomerContainerTypes(getAccessLevel(), this, false);
        }
    }

    static class AllowedContainerTypesTableModel extends ABSPOTableModel {

        /**
         * The model is a static nested class and cannot reach the dialog's res field, so it loads
         * its own bundle.
         */
        private transient ABSResourceBundle resCT = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? resCT.getString("colCode") : resCT.getString("colDescription");
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CustomerContainerType cct = (CustomerContainerType) getObjectAt(row);
            // A row without a container type shows blank cells.
            if (cct == null || cct.getContainerType() == null) {
                return null;
            }
            if (column == 0) {
                return cct.getContainerType().getCode();
            }
            DescriptionObject desc = cct.getContainerType().getDescription(ABSSettings.getCurrentLanguage());
            // Column 1 prefers the description in the current language. It falls back to the
            // container type's own description when none exists in that language or its text is
            // null.
            return desc != null && desc.getDescription() != null ? desc.getDescription() : cct.getContainerType().getDescription();
        }
    }
}
