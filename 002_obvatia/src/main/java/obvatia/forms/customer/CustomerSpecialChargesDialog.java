/*
 * Dialog listing one customer's special charges in a ChargesTable and editing them through its own
 * Add, Modify and Delete buttons, with a small option-pane form in edit. The saveAtOnce flag,
 * fixed at construction, decides the path of every change. When it is set, rows are read from and
 * written to the billing manager at once. When it is not, the rows live only in the table, flagged
 * 'I' or 'U', and dispose hands them to the parent screen. Access level and button state are also
 * fixed when the dialog is built.
 */
package obvatia.forms.customer;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The special charges of a customer (CustomerSpecialCharge): a general special charge taken
 * over for the customer with its own amount or percentage, minimum and maximum and start date.
 * Add copies a general special charge the customer does not have yet; Modify changes the new
 * amount or percentage, the limits and the start date (the current value becomes the old one).
 * For a saved customer each change is saved at once through the billing manager; for a customer
 * being added (or duplicated: its copied charges) the rows are kept on the customer screen and
 * saved with the customer as its charges.
 */
public class CustomerSpecialChargesDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerSpecialCharges_Res");

    private final JCustomerBasic parentScreen;
    private final Customer customer;
    /**
     * Chosen once in the constructor; every add, modify, delete and dispose branches on it.
     */
    private final boolean saveAtOnce;
    private final ChargesTable table;

    public CustomerSpecialChargesDialog(Frame owner, JCustomerBasic parentScreen, ArrayList customerSpecialCharges) {
        super(owner, false);
        this.parentScreen = parentScreen;
        this.customer = (Customer) parentScreen.getCurrentObject();
        // A customer with ID 0 or less, or a parent in mode 1, takes the local path with no server
        // writes.
        this.saveAtOnce = customer != null && customer.getID() > 0 && parentScreen.getMode() != 1;
        setTitle(res.getString("titleSpecialCharges") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        table = new ChargesTable();
        // Mode 3 forces access level 1; the buttons below are enabled only for level 0.
        table.setAccessLevel(parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        if (saveAtOnce) {
            // Rows come from getCollection, which reads the customer's charges from the billing
            // manager.
            table.populate((SelectionCriteria) null);
        } else {
            // a duplicated customer starts with the charges copied from the original
            ArrayList rows = customerSpecialCharges != null || customer == null ? customerSpecialCharges : customer.getAllSpecialCharges();
            // Copied into a new list, so removing rows does not change the given list; the charge
            // objects themselves are shared.
            table.populateRows(rows == null ? new ArrayList() : new ArrayList(rows));
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModify"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        // Close goes through dispose, which also hands the rows back to the parent.
        btnClose.addActionListener(e -> dispose());
        boolean writable = table.getAccessLevel() == 0;
        btnAdd.setEnabled(writable);
        btnModify.setEnabled(writable);
        btnDelete.setEnabled(writable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnModify);
        buttons.add(btnDelete);
        buttons.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(900, 420);
        setLocationRelativeTo(owner);
    }

    /** For a customer being added, the rows become the special charges saved with the customer. */
    public void dispose() {
        // Rows are handed back only when not saved at once and the table was writable; a read-only
        // view leaves the parent's list as it was.
        if (!saveAtOnce && table.getAccessLevel() == 0) {
            parentScreen.customerSpecialCharges = new ArrayList(table.getTableModel().getDataArray());
        }
        super.dispose();
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    private boolean hasCharge(SpecialCharge sc) {
        // Matches on the ID of the general charge behind each row; rows without one are skipped.
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            CustomerSpecialCharge csc = (CustomerSpecialCharge) table.getTableModel().getObjectAt(row);
            if (csc != null && csc.getSpecialCharge() != null && csc.getSpecialCharge().getID() == sc.getID()) {
                return true;
            }
        }
        return false;
    }

    private void actionAdd() {
        try {
            ArrayList all = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(null, SpecialCharge.class);
            ArrayList offered = new ArrayList();
            for (int i = 0; all != null && i < all.size(); i++) {
                SpecialCharge sc = (SpecialCharge) all.get(i);
                // CustomerSpecialCharge objects in the result are not offered, nor are charges the
                // table already has, so each general charge appears at most once per customer.
                if (!(sc instanceof CustomerSpecialCharge) && !hasCharge(sc)) {
                    offered.add(new Choice(sc));
                }
            }
            // When nothing is left to add, a message is shown instead of the choice dialog.
            if (offered.isEmpty()) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoMoreCharges"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Object choice = JOptionPane.showInputDialog(this, res.getString("colCode"), getTitle(), JOptionPane.QUESTION_MESSAGE, null,
                    offered.toArray(), offered.get(0));
            // Null when the user cancels the choice.
            if (choice == null) {
                return;
            }
            // The copy is added to the table only once edit returns true; a cancelled edit leaves
            // no row.
            CustomerSpecialCharge csc = copyOf(((Choice) choice).specialCharge);
            if (!edit(csc)) {
                return;
            }
            if (saveAtOnce) {
                // When saving at once, the new row takes the ID the server returns; otherwise it
                // is flagged 'I', a flag actionModify leaves in place.
                csc.setID(ProxyAppServer.getInstance().getBillingMgr().genericCreate(csc));
            } else {
                csc.setDbFlag('I');
            }
            table.getTableModel().addObject(csc);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** A customer charge with the values of the general charge. */
    private CustomerSpecialCharge copyOf(SpecialCharge sc) {
        CustomerSpecialCharge csc = new CustomerSpecialCharge();
        csc.setSpecialCharge(sc);
        csc.setCustomer(customer);
        csc.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
        csc.setCode(sc.getCode());
        csc.setAllDescriptions(sc.getAllDescriptions());
        csc.setFixedAmount(sc.isFixedAmount());
        csc.setFrequency(sc.getFrequency());
        csc.setHasMaxim(sc.isHasMaxim());
        csc.setHasMinim(sc.isHasMinim());
        csc.setIncludeInInvoiceMinimum(sc.isIncludeInInvoiceMinimum());
        csc.setMaxInvoiceAmount(sc.getMaxInvoiceAmount());
        csc.setMaximumAmount(sc.getMaximumAmount());
        csc.setMinInvoiceAmount(sc.getMinInvoiceAmount());
        csc.setMinimumAmount(sc.getMinimumAmount());
        csc.setNewAmount(sc.getActiveAmount(new java.util.Date()));
        csc.setNewPercentage(sc.getActivePercentage(new java.util.Date()));
        csc.setOldAmount(csc.getNewAmount());
        csc.setOldPercentage(csc.getNewPercentage());
        csc.setStartDate(new java.sql.Date(System.currentTimeMillis()));
        return csc;
    }

    private void actionModify() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        CustomerSpecialCharge csc = (CustomerSpecialCharge) table.getTableModel().getObjectAt(row);
        // Taken before edit, which changes the object in place.
        double oldAmount = csc.getNewAmount();
        double oldPercentage = csc.getNewPercentage();
        if (!edit(csc)) {
            return;
        }
        // The old values move only when amount or percentage changed: 10 edited to 12 gives old 10
        // and new 12, while a change of limits or start date alone keeps the old values.
        if (oldAmount != csc.getNewAmount() || oldPercentage != csc.getNewPercentage()) {
            csc.setOldAmount(oldAmount);
            csc.setOldPercentage(oldPercentage);
        }
        try {
            if (saveAtOnce) {
                ProxyAppServer.getInstance().getBillingMgr().genericUpdate(csc);
            } else if (csc.getDbFlag() != 'I') {
                csc.setDbFlag('U');
            }
            ((ABSPOTableModel) table.getTableModel()).fireTableRowsUpdated(row, row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionDelete() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteCharge"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        CustomerSpecialCharge csc = (CustomerSpecialCharge) table.getTableModel().getObjectAt(row);
        try {
            // Only a saved row (ID above 0) is deleted on the server; otherwise the row is just
            // dropped from the table, and for a new customer the parent gets the shorter list when
            // dispose hands over the rows.
            if (saveAtOnce && csc.getID() > 0) {
                ProxyAppServer.getInstance().getBillingMgr().deleteCustomerSpecialCharge(customer.getID(), csc.getID());
            }
            // Removed only after the server call succeeds; a failure leaves the row in place.
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** Edits amount or percentage, limits and start date; false when cancelled. */
    private boolean edit(CustomerSpecialCharge csc) {
        JABSRealTextField txtNew = new JABSRealTextField(9, 2);
        txtNew.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        // One field serves both: the amount for a fixed-amount charge, otherwise the percentage.
        txtNew.setValue(csc.isFixedAmount() ? csc.getNewAmount() : csc.getNewPercentage());
        JABSCheckBox cbHasMinim = new JABSCheckBox(res.getString("colMinimumAmount"));
        cbHasMinim.setSelected(csc.isHasMinim());
        JABSRealTextField txtMin = new JABSRealTextField(9, 2);
        txtMin.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtMin.setValue(csc.getMinimumAmount());
        JABSCheckBox cbHasMaxim = new JABSCheckBox(res.getString("colMaximumAmount"));
        cbHasMaxim.setSelected(csc.isHasMaxim());
        JABSRealTextField txtMax = new JABSRealTextField(9, 2);
        txtMax.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtMax.setValue(csc.getMaximumAmount());
        JABSDateField dfStart = new JABSDateField();
        dfStart.setDate(csc.getStartDate());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(csc.getCode() + " " + (csc.getDescription() == null ? "" : csc.getDescription())), 1, 1, 2, 1);
        panel.addComponent(new JLabel(res.getString(csc.isFixedAmount() ? "colNewAmount" : "colNewPercentage")), 2, 1);
        panel.addComponent(txtNew, 2, 2);
        panel.addComponent(cbHasMinim, 3, 1);
        panel.addComponent(txtMin, 3, 2);
        panel.addComponent(cbHasMaxim, 4, 1);
        panel.addComponent(txtMax, 4, 2);
        panel.addComponent(new JLabel(res.getString("colStartDate")), 5, 1);
        panel.addComponent(dfStart, 5, 2);
        // The same panel is shown again after an error, so the typed values stay in it; the loop
        // ends only on OK with valid limits or on cancel.
        while (true) {
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            // The check runs only when both limits are ticked: minimum 50 with maximum 20 gives
            // the message and another round, while minimum 50 with no maximum is accepted.
            if (cbHasMinim.isSelected() && cbHasMaxim.isSelected() && txtMin.getValue() > txtMax.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgMinAboveMax"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // Nothing is written to the charge before this point, so a cancel leaves it unchanged.
            if (csc.isFixedAmount()) {
                csc.setNewAmount(txtNew.getValue());
            } else {
                csc.setNewPercentage(txtNew.getValue());
            }
            csc.setHasMinim(cbHasMinim.isSelected());
            // The amounts are stored even when their box is unticked; the table shows them only
            // when ticked.
            csc.setMinimumAmount(txtMin.getValue());
            csc.setHasMaxim(cbHasMaxim.isSelected());
            csc.setMaximumAmount(txtMax.getValue());
            csc.setStartDate(dfStart.getSQLDate());
            return true;
        }
    }

    /**
     * Item of the choice dialog; its toString gives the shown text, code and description.
     */
    private static class Choice {
        final SpecialCharge specialCharge;

        Choice(SpecialCharge specialCharge) {
            this.specialCharge = specialCharge;
        }

        public String toString() {
            return specialCharge.getCode() + " " + (specialCharge.getDescription() == null ? "" : specialCharge.getDescription());
        }
    }

    class ChargesTable extends JABSTablePanel {

        ChargesTable() {
            // Only the column and print buttons; rows are added and changed through the dialog's
            // own buttons.
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            setDelFromDatabase(false);
            setTitle(res.getString("titleSpecialCharges"));
        }

        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            // Called only through populate when saveAtOnce is set, so customer is not null here.
            ArrayList all = ProxyAppServer.getInstance().getBillingMgr().getAllCustomerSpecialCharges(customer.getID());
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new ChargesTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            // No data entry form: rows are edited through edit in the dialog.
            return null;
        }
    }

    class ChargesTableModel extends ABSPOTableModel {

        /**
         * Column order; getColumnClass and getValueAt use the same indexes.
         */
        private final String[] keys = {"colCode", "colDescription", "colFixedAmount", "colNewAmount", "colNewPercentage", "colOldAmount",
                "colOldPercentage", "colMinimumAmount", "colMaximumAmount", "colStartDate", "colBusinessUnit"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 2:
                return Boolean.class;
            case 9:
                return java.sql.Date.class;
            case 0:
            case 1:
            case 10:
                return String.class;
            default:
                return Double.class;
            }
        }

        public Object getValueAt(int row, int column) {
            CustomerSpecialCharge csc = (CustomerSpecialCharge) getObjectAt(row);
            if (csc == null) {
                return null;
            }
            switch (column) {
            case 0:
                return csc.getCode();
            case 1:
                return csc.getDescription();
            case 2:
                return Boolean.valueOf(csc.isFixedAmount());
            case 3:
                return Double.valueOf(csc.getNewAmount());
            case 4:
                return Double.valueOf(csc.getNewPercentage());
            case 5:
                return Double.valueOf(csc.getOldAmount());
            case 6:
                return Double.valueOf(csc.getOldPercentage());
            case 7:
                // Null, a blank cell, when the charge has no such limit.
                return csc.isHasMinim() ? Double.valueOf(csc.getMinimumAmount()) : null;
            case 8:
                return csc.isHasMaxim() ? Double.valueOf(csc.getMaximumAmount()) : null;
            case 9:
                return csc.getStartDate();
            default:
                // Column 10: the code of the business unit, or null when there is none.
                return csc.getBusinessUnit() == null ? null : csc.getBusinessUnit().getCode();
            }
        }
    }
}
