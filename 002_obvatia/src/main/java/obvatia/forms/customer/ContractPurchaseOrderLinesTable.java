/*
 * A table panel that edits the lines of a contract purchase order in place, with no entry dialog:
 * createDataEntryDialog returns null and actionsBeforeAdd appends the new line itself. Each line
 * carries a db flag, 'I' for new and 'U' for edited. Deleting does not touch the database, so the
 * lines are saved with the parent JContractPurchaseOrder. Every add, delete or cell edit passes
 * through rowsChanged, which marks the model edited, flags the parent form changed and updates the
 * row counter. The fourth column, the line amount, is computed from quantity and price and cannot
 * be edited.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.button.JABSButton;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

/**
 * The lines of a contract purchase order: line number, quantity and price, edited in the table.
 * Add appends a line with the next line number. The rows are kept with the purchase order and
 * saved with it.
 */
public class ContractPurchaseOrderLinesTable extends JABSTablePanel {

    private transient ABSResourceBundle resCPO = ABSResourceBundle.getBundle("Contract_Res");

    /**
     * May be null; rowsChanged then only updates the model and counter.
     */
    private final JContractPurchaseOrder parentForm;

    public ContractPurchaseOrderLinesTable(JContractPurchaseOrder parentForm) {
        super(false, BTN_ADD | BTN_DELETE | BTN_SHOW_COLUMNS | BTN_PRINT);
        this.parentForm = parentForm;
        setDelFromDatabase(false);
        setTitle(resCPO.getString("tabContractPurchaseOrderLines"));
    }

    public JABSButton getAddButton() {
        return btnAdd;
    }

    public JABSButton getDeleteButton() {
        return btnDelete;
    }

    public JABSButton getShowColumnsButton() {
        return btnShowColumns;
    }

    /** Shows the lines of the purchase order. */
    public void populate(ArrayList rows) {
        // The table is given a copy of the list, so adding or deleting rows leaves the caller's
        // list unchanged. A null list gives an empty table.
        populateRows(rows == null ? new ArrayList() : new ArrayList(rows));
    }

    /** Add appends a line with the next line number; no dialog is opened. */
    protected boolean actionsBeforeAdd() throws Exception {
        int next = 1;
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            ContractPurchaseOrderLine line = (ContractPurchaseOrderLine) tableModel.getObjectAt(row);
            if (line != null && line.getLineNumber() >= next) {
                next = line.getLineNumber() + 1;
            }
        }
        ContractPurchaseOrderLine line = new ContractPurchaseOrderLine();
        line.setLineNumber(next);
        // 'I' marks the line as new, so later edits in setValueAt keep the 'I' instead of
        // switching it to 'U'.
        line.setDbFlag('I');
        tableModel.addObject(line);
        rowsChanged();
        // The new line is the last row of the model and is selected so the user can type into it
        // at once.
        int row = tableModel.getRowCount() - 1;
        setSelectedModelIndex(row);
        return false;
    }

    protected void actionsAfterDelete() {
        // Deletion goes through the same bookkeeping as add and edit, so the parent form learns of
        // it.
        rowsChanged();
    }

    private void rowsChanged() {
        ((ABSPOTableModel) tableModel).setIsAnythingEdited(true);
        if (parentForm != null) {
            parentForm.setSomethingChanged(true);
        }
        displayCounter();
    }

    protected IABSTableModel initTableModel() {
        return new LinesTableModel();
    }

    /** The lines are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    class LinesTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resCPO = ABSResourceBundle.getBundle("Contract_Res");

        /**
         * Resource keys of the four columns; their count is the column count, and the index picks
         * the header text.
         */
        private final String[] keys = {"colLineNumber", "colQuantity", "colPrice", "colLineAmount"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resCPO.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Line number and quantity are Integer; price and line amount are Double.
            return column < 2 ? Integer.class : Double.class;
        }

        public boolean isCellEditable(int row, int column) {
            // Only the first three columns are editable, and only at access level 0 while the add
            // button exists and is enabled. Disabling Add therefore also makes the cells read
            // only.
            return column < 3 && getAccessLevel() == 0 && btnAdd != null && btnAdd.isEnabled();
        }

        public Object getValueAt(int row, int column) {
            ContractPurchaseOrderLine line = (ContractPurchaseOrderLine) getObjectAt(row);
            if (line == null) {
                return null;
            }
            switch (column) {
            case 0:
                return Integer.valueOf(line.getLineNumber());
            case 1:
                return Integer.valueOf(line.getQuantity());
            case 2:
                return Double.valueOf(line.getPrice());
            default:
                // Line amount is quantity times price, for example 3 × 2.5 = 7.5. It is computed
                // on each read and never stored on the line.
                return Double.valueOf(line.getQuantity() * line.getPrice());
            }
        }

        public void setValueAt(Object value, int row, int column) {
            ContractPurchaseOrderLine line = (ContractPurchaseOrderLine) getObjectAt(row);
            // Non-numeric input is ignored; the row stays unchanged and keeps its flag.
            if (line == null || !(value instanceof Number)) {
                return;
            }
            Number n = (Number) value;
            switch (column) {
            case 0:
                line.setLineNumber(n.intValue());
                break;
            case 1:
                line.setQuantity(n.intValue());
                break;
            case 2:
                line.setPrice(n.doubleValue());
                break;
            // The computed column returns before flagging, so nothing is marked changed.
            default:
                return;
            }
            // A new line keeps 'I' so it is still inserted; any other edited line becomes 'U'.
            if (line.getDbFlag() != 'I') {
                line.setDbFlag('U');
            }
            rowsChanged();
            // Repainting the edited row also refreshes its computed line amount.
            fireTableRowsUpdated(row, row);
        }
    }
}
