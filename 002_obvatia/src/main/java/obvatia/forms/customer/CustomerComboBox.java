/*
 * Shows a list of customers that the caller supplies, one row per customer with its number and
 * name, and never loads data itself. Each refresh call replaces the rows of the box.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;

import java.util.ArrayList;

/**
 * Combo box of a list of customers given by the caller: number and name.
 */
public class CustomerComboBox extends JABSComboBox {

    private CustomerComboModel cmbModel;

    /**
     * Takes the model as a parameter so that the same instance reaches both super and the field,
     * which a field initializer could not do before the super call.
     */
    private CustomerComboBox(CustomerComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    public CustomerComboBox() {
        this(new CustomerComboModel());
    }

    /** Shows the customers given. */
    public void refresh(ArrayList customers) {
        // A null list empties the box instead of keeping the old rows.
        cmbModel.setDataArray(customers == null ? new ArrayList() : customers);
    }

    /** Rows of the box. */
    static class CustomerComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Customer obj = (Customer) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                // The number is turned into text so that both columns match the String column
                // class.
                return String.valueOf(obj.getNumber());
            case 1:
                return obj.getName();
            default:
                return null;
            }
        }
    }
}
