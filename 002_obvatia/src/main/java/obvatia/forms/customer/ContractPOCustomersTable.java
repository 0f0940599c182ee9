/*
 * Table of ContractPOCustomer links that a purchase order form keeps in memory: populate fills it,
 * and delete only removes rows from the model. After a delete the model and the parent
 * JContractPurchaseOrder are marked as changed, so the change is saved with the order. The inner
 * model shows the customer's number and name, the PO number, the link's period (falling back to
 * the contract customer's period) and the invoiced amount.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPOCustomer;
import obvatia.bl.customer.Customer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.button.JABSButton;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

/**
 * The customers a contract purchase order is in use by: customer number and name and the period
 * of the link. The rows are kept with the purchase order and saved with it; delete removes a
 * link from the order.
 */
public class ContractPOCustomersTable extends JABSTablePanel {

    private transient ABSResourceBundle resCPO = ABSResourceBundle.getBundle("Contract_Res");

    private final JContractPurchaseOrder parentForm;

    public ContractPOCustomersTable(JContractPurchaseOrder parentForm) {
        // There are no add or modify buttons; links are made elsewhere, and createDataEntryDialog
        // returns null.
        super(false, BTN_DELETE | BTN_SHOW_COLUMNS | BTN_PRINT);
        this.parentForm = parentForm;
        // Deleted rows leave only the model; nothing is removed from the database here.
        setDelFromDatabase(false);
        setTitle(resCPO.getString("ContractInUseBy"));
    }

    /**
     * These getters give callers outside the panel the inherited buttons.
     */
    public JABSButton getDeleteButton() {
        return btnDelete;
    }

    public JABSButton getShowColumnsButton() {
        return btnShowColumns;
    }

    /** Shows the customer links of the purchase order. */
    public void populate(ArrayList rows) {
        // Null gives an empty table, and the shallow copy keeps model changes from altering the
        // caller's list.
        populateRows(rows == null ? new ArrayList() : new ArrayList(rows));
    }

    protected void actionsAfterDelete() {
        ((ABSPOTableModel) tableModel).setIsAnythingEdited(true);
        if (parentForm != null) {
            parentForm.setSomethingChanged(true);
        }
    }

    protected IABSTableModel initTableModel() {
        return new ContractPOCustomersTableModel();
    }

    /** The links are made on the contract customer screen, not here. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    class ContractPOCustomersTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resCPO = ABSResourceBundle.getBundle("Contract_Res");

        /**
         * A column's index picks its bundle key, and getColumnCount is the array length, so a new
         * column also needs a case in getColumnClass and in getValueAt.
         */
        private final String[] keys = {"colCustomerNumber", "colCustomerName", "colPONumber", "colStartDate", "colEndDate",
                "colInvoicedAmount"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resCPO.getString(keys[column]);
        }

        /**
         * Column 1 (name), column 2 (PO number) and any other column not listed fall through to
         * String.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
                return Long.class;
            case 3:
            case 4:
                return java.sql.Date.class;
            case 5:
                return Double.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            ContractPOCustomer link = (ContractPOCustomer) getObjectAt(row);
            if (link == null) {
                return null;
            }
            ContractCustomer cc = link.getContractCustomer();
            // A link without a contract customer, or a contract customer without a customer, gives
            // null in the customer columns.
            Customer customer = cc == null ? null : cc.getCustomer();
            switch (column) {
            case 0:
                return customer == null ? null : Long.valueOf(customer.getNumber());
            case 1:
                return customer == null ? null : customer.getName();
            case 2:
                return link.getPurchaseOrderNumber();
            case 3:
                // The link's own date wins; when it is null the contract customer's date is shown.
                // For example, a link with no start date shows the contract customer's start date.
                return link.getStartDateContractPOCustomer() != null ? link.getStartDateContractPOCustomer()
                        : cc == null ? null : cc.getStartDateCustomerContract();
            case 4:
                return link.getEndDateContractPOCustomer() != null ? link.getEndDateContractPOCustomer()
                        : cc == null ? null : cc.getEndDateCustomerContract();
            default:
                // Column 5, like any index above 4, lands here and gives the boxed invoiced
                // amount.
                return Double.valueOf(link.getInvoicedAmount());
            }
        }
    }
}
