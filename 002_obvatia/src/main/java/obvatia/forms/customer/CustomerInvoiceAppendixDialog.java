/*
 * Lets the user list, add, edit and remove a customer's invoice appendixes in a non-modal dialog
 * over the customer screen. The constructor fills the AppendixTable from the server when the
 * customer has an ID above 0, and otherwise from the list handed in; isSaved makes the same split
 * in every action. For a saved customer, adds and deletes go to the customer manager at once, and
 * rows the table model flagged 'U' are stored by actionClose. For an unsaved customer, new rows
 * are flagged 'I', and actionClose hands the whole row list to the parent's invoiceAppendixes
 * field. Every change marks the parent screen changed.
 */
package obvatia.forms.customer;

import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The invoice appendixes printed with the invoices of a customer: code, description, how often it
 * is printed (every n-th invoice) and when it was printed last. Add offers the appendix definitions
 * (with a direct invoice frequency the appendixes of direct invoices). The appendixes of a saved
 * customer are read and stored here at once; those of a customer not saved yet are kept in the list
 * the customer screen passes and are stored with the customer.
 */
public class CustomerInvoiceAppendixDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerInvoiceAppendix_Res");

    private Customer customer;
    private JCustomerAction parent;
    /**
     * Chooses which list actionAdd offers: direct invoice appendix types, or the customer codes of
     * the definitions.
     */
    private boolean directInvoice;
    private AppendixTable table;

    public CustomerInvoiceAppendixDialog(Frame owner, Customer customer, JCustomerAction parent, ArrayList invoiceAppendixes,
            boolean directInvoice) {
        super(owner, false);
        this.customer = customer;
        this.parent = parent;
        this.directInvoice = directInvoice;
        setTitle(res.getString("titleInvoiceAppendixes"));

        table = new AppendixTable();
        // Parent mode 3 forces access level 1; otherwise the parent's level is used. Only level 0
        // enables Add, Delete and cell editing.
        table.setAccessLevel(parent.getMode() == 3 ? 1 : parent.getAccessLevel());
        if (isSaved()) {
            try {
                // A load failure is only reported, and the table is then not populated.
                table.populateRows(ProxyAppServer.getInstance().getCustomerMgr().genericLoadAll(customer.getID(),
                        CustomerInvoiceAppendix.class));
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        } else {
            // The parent's list fills the table, or an empty list when that one is null.
            table.populateRows(invoiceAppendixes == null ? new ArrayList() : invoiceAppendixes);
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        // Close stores the rows first and then only hides the dialog, so the same dialog can be
        // shown again with its rows.
        btnClose.addActionListener(e -> {
            actionClose();
            setVisible(false);
        });
        boolean editable = table.getAccessLevel() == 0;
        btnAdd.setEnabled(editable);
        btnDelete.setEnabled(editable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnDelete);
        buttons.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(650, 300));
        pack();
        setLocationRelativeTo(owner);

        // Closing through the window frame also runs actionClose, and the dialog's default close
        // operation then hides it.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionClose();
            }
        });
    }

    private boolean isSaved() {
        return customer != null && customer.getID() > 0;
    }

    /** The appendixes that may be added: the codes of the definitions or of the direct invoice appendixes. */
    private ArrayList getChoices() throws Exception {
        // With directInvoice each choice is an Integer appendix type, otherwise a String customer
        // code; actionAdd tells the two apart by their class. A null list from the server gives no
        // choices.
        ArrayList choices = new ArrayList();
        if (directInvoice) {
            ArrayList all = ProxyAppServer.getInstance().getBillingMgr().getCollectionForDirectInvoiceAppendixes(new SelectionCriteria());
            for (Iterator it = all == null ? new ArrayList().iterator() : all.iterator(); it.hasNext();) {
                InvoiceAppendix ia = (InvoiceAppendix) it.next();
                choices.add(Integer.valueOf(ia.getInvoiceAppendixType()));
            }
        } else {
            ArrayList all = ProxyAppServer.getInstance().getBillingMgr().getAllInvoiceAppendixDefinitions(new SelectionCriteria());
            for (Iterator it = all == null ? new ArrayList().iterator() : all.iterator(); it.hasNext();) {
                InvoiceAppendixDefinition def = (InvoiceAppendixDefinition) it.next();
                choices.add(def.getCustomerCode());
            }
        }
        return choices;
    }

    protected void actionAdd() {
        try {
            ArrayList choices = getChoices();
            if (choices.isEmpty()) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoAppendixes"), res.getString("msgWarning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            Object choice = JOptionPane.showInputDialog(this, res.getString("lblAppendix"), getTitle(),
                    JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
            // Null means the user cancelled the input dialog.
            if (choice == null) {
                return;
            }
            CustomerInvoiceAppendix cia = new CustomerInvoiceAppendix();
            // An Integer choice sets both the type and a code made of its digits, so type 5 gets
            // code "5". A String choice sets only the code.
            if (choice instanceof Integer) {
                cia.setInvoiceAppendixType(((Integer) choice).intValue());
                cia.setCode(choice.toString());
            } else {
                cia.setCode((String) choice);
            }
            // New rows start with frequency 1, and the customer ID is -1 when there is no
            // customer.
            cia.setFrequency(1);
            cia.setCustomerID(customer == null ? -1 : customer.getID());
            // A saved customer's row is created on the server now and takes the returned ID. An
            // unsaved customer's row is only flagged 'I', and setValueAt keeps that flag while the
            // row is edited.
            if (isSaved()) {
                cia.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(cia));
            } else {
                cia.setDbFlag('I');
            }
            table.getTableModel().addObject(cia);
            parent.setSomethingChanged(true);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    protected void actionDelete() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, res.getString("msgConfirmDelete"), getTitle(),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        CustomerInvoiceAppendix cia = (CustomerInvoiceAppendix) table.getTableModel().getObjectAt(row);
        try {
            // The server delete runs only for rows that have an ID, so rows never created there
            // are only removed from the table. If the server call throws, the row stays in the
            // table.
            if (isSaved() && cia.getID() > 0) {
                ProxyAppServer.getInstance().getCustomerMgr().deleteCustomerInvoiceAppendix(customer.getID(), cia.getID());
            }
            table.getTableModel().removeRow(row);
            parent.setSomethingChanged(true);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Stores the changed rows of a saved customer; for a customer not saved yet the rows become the
     * screen's list of appendixes.
     */
    protected void actionClose() {
        // A cell still being edited is committed first, so its value reaches setValueAt and flags
        // the row before the rows are read.
        if (table.isEditing()) {
            table.stopEditing();
        }
        ArrayList rows = table.getTableModel().getDataArray();
        if (isSaved()) {
            try {
                // Only rows flagged 'U' are updated, and each is reset to ' ' after its update. An
                // exception ends the loop, and the rows not yet reached keep their flag.
                for (Iterator it = rows.iterator(); it.hasNext();) {
                    CustomerInvoiceAppendix cia = (CustomerInvoiceAppendix) it.next();
                    if (cia.getDbFlag() == 'U') {
                        ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(cia);
                        cia.setDbFlag(' ');
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        } else {
            // Nothing goes to the server here; the parent's field now refers to the table's row
            // list, new rows still flagged 'I'.
            parent.invoiceAppendixes = rows;
        }
    }

    /** Empties the table (a new customer is shown). */
    public void removeAllRows() {
        table.getTableModel().removeAllRows();
    }

    public void actionDestroy() {
        if (table != null) {
            table.actionDestroy();
        }
    }

    class AppendixTable extends JABSTablePanel {

        AppendixTable() {
            super(false, 0);
            // Rows are deleted from the database by actionDelete, not by the table panel.
            setDelFromDatabase(false);
        }

        boolean isEditing() {
            return table.isEditing();
        }

        void stopEditing() {
            if (table.getCellEditor() != null) {
                table.getCellEditor().stopCellEditing();
            }
        }

        protected IABSTableModel initTableModel() {
            return new AppendixTableModel();
        }

        /** The rows are edited in the table itself. */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class AppendixTableModel extends ABSPOTableModel {

        /**
         * Resource keys of the column headers in column order; getValueAt and setValueAt use the
         * same indexes.
         */
        private final String[] keys = {"colCode", "colDescription", "colFrequency", "colLastPrintedDate"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        /**
         * Column 2 is typed Integer so the frequency is edited as a number, which setValueAt then
         * casts to Number.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 2:
                return Integer.class;
            case 3:
                return java.sql.Date.class;
            default:
                return String.class;
            }
        }

        public boolean isCellEditable(int row, int column) {
            // Only description and frequency can be edited, and only at access level 0; code and
            // last printed date are always read only.
            return (column == 1 || column == 2) && table.getAccessLevel() == 0;
        }

        public Object getValueAt(int row, int column) {
            CustomerInvoiceAppendix cia = (CustomerInvoiceAppendix) getObjectAt(row);
            if (cia == null) {
                return null;
            }
            switch (column) {
            case 0:
                return cia.getCode();
            case 1:
                return cia.getDescription();
            case 2:
                return Integer.valueOf(cia.getFrequency());
            case 3:
                return cia.getLastPrintedDate();
            default:
                return null;
            }
        }

        public void setValueAt(Object value, int row, int column) {
            CustomerInvoiceAppendix cia = (CustomerInvoiceAppendix) getObjectAt(row);
            if (cia == null) {
                return;
            }
            if (column == 1) {
                cia.setDescription(value == null ? null : value.toString());
            } else if (column == 2) {
                // A cleared frequency is stored as 0.
                cia.setFrequency(value == null ? 0 : ((Number) value).intValue());
            } else {
                return;
            }
            // A row flagged 'I' keeps that flag so it is still inserted with the customer. Any
            // other row becomes 'U' and is stored by actionClose, for example a loaded row with
            // flag ' ' whose description changes.
            if (cia.getDbFlag() != 'I') {
                cia.setDbFlag('U');
            }
            // The edit also marks the table and the parent screen changed and repaints just this
            // row.
            setIsAnythingEdited(true);
            parent.setSomethingChanged(true);
            fireTableRowsUpdated(row, row);
        }
    }
}
