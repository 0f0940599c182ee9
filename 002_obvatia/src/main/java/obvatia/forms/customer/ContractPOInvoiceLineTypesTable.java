/*
 * Table of the InvoiceLineType rows that a contract purchase order is restricted to, held in
 * memory and saved with the order. Add fetches every invoice line type through the billing
 * manager, offers those whose ID is not yet listed in a choice dialog and appends the chosen one
 * to the model; delete removes rows from the model only. Both paths mark the model and the parent
 * form as changed, call setOnlyInvLineTypeBellowChecked(true) on the parent and refresh the row
 * counter.
 */
package obvatia.forms.customer;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.button.JABSButton;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * The invoice line types a contract purchase order is used for (when the order is restricted to
 * its own line types). The rows are kept with the purchase order and saved with it; add offers
 * the invoice line types not listed yet.
 */
public class ContractPOInvoiceLineTypesTable extends JABSTablePanel {

    private transient ABSResourceBundle resCPO = ABSResourceBundle.getBundle("Contract_Res");

    private final JContractPurchaseOrder parentForm;

    public ContractPOInvoiceLineTypesTable(JContractPurchaseOrder parentForm) {
        // Modify is not offered; rows are only added or removed.
        super(false, BTN_ADD | BTN_DELETE | BTN_SHOW_COLUMNS | BTN_PRINT);
        this.parentForm = parentForm;
        setDelFromDatabase(false);
        setTitle(resCPO.getString("tabInvoiceLineTypes"));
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

    /** Shows the line types of the purchase order. */
    public void populate(ArrayList rows) {
        // Null gives an empty table, and the copy keeps the caller's list apart from the model.
        populateRows(rows == null ? new ArrayList() : new ArrayList(rows));
    }

    /** Add picks an invoice line type not listed yet; no dialog is opened. */
    protected boolean actionsBeforeAdd() throws Exception {
        // Every add asks the server again for the full list of invoice line types.
        ArrayList all = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(null, InvoiceLineType.class);
        ArrayList offered = new ArrayList();
        // A null result from the server is handled like an empty list.
        for (Iterator it = all == null ? new ArrayList().iterator() : all.iterator(); it.hasNext();) {
            InvoiceLineType ilt = (InvoiceLineType) it.next();
            if (!isListed(ilt)) {
                offered.add(new Choice(ilt));
            }
        }
        // When every type is already listed, or none exist, nothing is asked and no row is added.
        if (offered.isEmpty()) {
            return false;
        }
        // The first unlisted type is preselected, and Cancel or closing the choice returns null.
        Object choice = JOptionPane.showInputDialog(this, resCPO.getString("colInvoiceLineType"), getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, offered.toArray(), offered.get(0));
        if (choice != null) {
            InvoiceLineType ilt = ((Choice) choice).invoiceLineType;
            ilt.setDbFlag('I');
            tableModel.addObject(ilt);
            rowsChanged();
        }
        // Returns false on every path; when a type was chosen, its row was already added above.
        return false;
    }

    protected void actionsAfterDelete() {
        rowsChanged();
    }

    private void rowsChanged() {
        ((ABSPOTableModel) tableModel).setIsAnythingEdited(true);
        if (parentForm != null) {
            parentForm.setSomethingChanged(true);
            parentForm.setOnlyInvLineTypeBellowChecked(true);
        }
        // The counter is refreshed because the number of rows has just changed.
        displayCounter();
    }

    private boolean isListed(InvoiceLineType ilt) {
        // Types are compared by getID, so a freshly fetched object with the same ID as a listed
        // row counts as listed.
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            InvoiceLineType listed = (InvoiceLineType) tableModel.getObjectAt(row);
            if (listed != null && listed.getID() == ilt.getID()) {
                return true;
            }
        }
        return false;
    }

    protected IABSTableModel initTableModel() {
        return new InvoiceLineTypesTableModel();
    }

    /** Rows are added from a choice, not a dialog. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    /** An invoice line type shown by type and description in the choice. */
    private static class Choice {
        final InvoiceLineType invoiceLineType;

        Choice(InvoiceLineType invoiceLineType) {
            this.invoiceLineType = invoiceLineType;
        }

        public String toString() {
            // A missing description leaves the type followed by a single space.
            return invoiceLineType.getType() + " " + (invoiceLineType.getDescription() == null ? "" : invoiceLineType.getDescription());
        }
    }

    class InvoiceLineTypesTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resCPO = ABSResourceBundle.getBundle("Contract_Res");

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return resCPO.getString(column == 0 ? "colInvoiceLineType" : "colDescription");
        }

        public Class getColumnClass(int column) {
            // Column 0 holds the numeric type and column 1 the description.
            return column == 0 ? Integer.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            InvoiceLineType ilt = (InvoiceLineType) getObjectAt(row);
            if (ilt == null) {
                return null;
            }
            return column == 0 ? (Object) Integer.valueOf(ilt.getType()) : ilt.getDescription();
        }
    }
}
