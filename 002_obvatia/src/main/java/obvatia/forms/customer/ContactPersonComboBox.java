/*
 * Fills a two-column combo box (contact person number, name) with the persons of one customer,
 * either fetched from the customer manager on the app server or filtered from a list the caller
 * holds. Both refresh routes end in setDataArray on the shared model, so the box shows only the
 * last list given. Server errors leave the box empty and are passed to ExceptionHandler.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContactPerson;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the contact persons of one customer: number and name. The box starts empty;
 * refresh loads the persons of a customer or takes a list.
 */
public class ContactPersonComboBox extends JABSComboBox {

    /**
     * Kept so the refresh methods can replace the rows without casting the box's model.
     */
    private ContactPersonComboModel cmbModel;

    private ContactPersonComboBox(ContactPersonComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    public static ContactPersonComboBox createComboBox() {
        return createComboBox(true);
    }

    /** @param nullAllowed whether no person may be chosen */
    public static ContactPersonComboBox createComboBox(boolean nullAllowed) {
        ContactPersonComboModel cmbModel = new ContactPersonComboModel();
        cmbModel.setNullAllowed(nullAllowed);
        return new ContactPersonComboBox(cmbModel);
    }

    /** Loads every contact person of the customer. */
    public void refresh(long customerID) {
        refresh(customerID, false);
    }

    /** Loads the contact persons of the customer, only the active ones if asked; none for -1. */
    public void refresh(long customerID, boolean onlyActive) {
        // Any ID of zero or below, not only -1, empties the box without asking the server.
        if (customerID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(customerID, onlyActive);
            // A null answer from the server becomes an empty list, so the model never holds null.
            cmbModel.setDataArray(list == null ? new ArrayList() : list);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Shows the persons of the list (e.g. those of a customer not saved yet). */
    public void refresh(ArrayList contactPersons) {
        refresh(contactPersons, false);
    }

    public void refresh(ArrayList contactPersons, boolean onlyActive) {
        ArrayList list = new ArrayList();
        // A null list ends the loop at once and gives an empty box; with onlyActive set, a person
        // whose isActive is false is skipped.
        for (int i = 0; contactPersons != null && i < contactPersons.size(); i++) {
            ContactPerson cp = (ContactPerson) contactPersons.get(i);
            if (!onlyActive || cp.isActive()) {
                list.add(cp);
            }
        }
        cmbModel.setDataArray(list);
    }

    /** Rows of the box: number and name of a contact person. */
    static class ContactPersonComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            ContactPerson cp = (ContactPerson) getObjectAt(row);
            if (cp == null) {
                return null;
            }
            // Column 0 turns the number into text to match the String class declared for every
            // column.
            return column == 0 ? String.valueOf(cp.getContactPersonNumber()) : cp.getName();
        }
    }
}
