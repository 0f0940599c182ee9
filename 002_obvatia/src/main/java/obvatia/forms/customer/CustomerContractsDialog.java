/*
 * Edits a customer's contracts in a non-modal dialog with a table and Add, Modify, Delete and
 * Close buttons. The constructor fixes saveAtOnce. When it is true, the rows are read from the
 * server and every add, change or delete is sent to the customer manager straight away. When it is
 * false, the dialog works on a copy of the list the screen passes, flags new and changed rows, and
 * dispose hands the rows back to the screen. Each add or modify goes through edit, a small form
 * that repeats until the input is valid or is cancelled. The renderer can grey out contracts whose
 * inactive date has passed.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The contracts of a customer (ContractsPerCustomer): code, purchase order, active period and
 * next anniversary date. For a saved customer each change is saved at once through the customer
 * manager; for a customer being added the rows are kept and handed to the customer screen
 * (setContracts), which saves them with the customer.
 */
public class CustomerContractsDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerContracts_Res");

    private final Customer customer;
    private final JCustomerBasic parentScreen;
    /**
     * Set once in the constructor and read by every action and by dispose, so the dialog stays in
     * one mode for its whole life.
     */
    private final boolean saveAtOnce;
    private final ContractsTable table;
    /**
     * False by default, so no row is greyed until setUseColorForInactive(true) is called.
     */
    private boolean useColorForInactive;

    public CustomerContractsDialog(Frame owner, Customer customer, JCustomerBasic parentScreen, ArrayList contracts) {
        super(owner, false);
        this.customer = customer;
        this.parentScreen = parentScreen;
        // True only for a customer with a positive ID on a screen whose mode is not 1. For
        // example, ID 42 in mode 2 saves at once, while ID 0, or ID 42 in mode 1, keeps the rows
        // in memory.
        this.saveAtOnce = customer != null && customer.getID() > 0 && parentScreen.getMode() != 1;
        // The title adds the customer's number and name, or nothing when there is no customer.
        setTitle(res.getString("titleContracts") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        table = new ContractsTable();
        // Mode 3 forces access level 1; any other mode takes the screen's level. Only level 0
        // enables the edit buttons (see writable below).
        table.setAccessLevel(parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        if (saveAtOnce) {
            // Reads the rows from the server through ContractsTable.getCollection; customer is
            // non-null here because saveAtOnce requires it.
            table.populate((SelectionCriteria) null);
        } else {
            // A shallow copy: adding or removing rows leaves the screen's list alone, but edits to
            // a contract change the same objects the screen holds.
            table.populateRows(contracts == null ? new ArrayList() : new ArrayList(contracts));
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModify"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        // Close goes through the overridden dispose, so that in memory mode the rows reach the
        // screen.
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
        setSize(760, 400);
        setLocationRelativeTo(owner);
    }

    /** Rows of contracts that ended before today are shown in grey. */
    public void setUseColorForInactive(boolean useColorForInactive) {
        this.useColorForInactive = useColorForInactive;
        // Repaints so that the renderer applies the new setting to the rows already shown.
        table.getTable().repaint();
    }

    /** For a customer being added, the rows become the contracts the customer screen saves. */
    public void dispose() {
        // Read-only dialogs never overwrite the screen's contracts, and saved customers need no
        // hand-back because their changes are already on the server.
        if (!saveAtOnce && table.getAccessLevel() == 0) {
            // Hands over a new list so that later changes to the table model do not reach the
            // screen's copy.
            parentScreen.setContracts(new ArrayList(table.getTableModel().getDataArray()));
        }
        super.dispose();
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    private void actionAdd() {
        // A new contract is linked to this customer and active from today before the form opens;
        // cancelling adds nothing.
        ContractsPerCustomer cpc = new ContractsPerCustomer();
        cpc.setCustomer(customer);
        cpc.setDateActive(new java.sql.Date(System.currentTimeMillis()));
        if (!edit(cpc)) {
            return;
        }
        try {
            if (saveAtOnce) {
                // The ID returned by the server is stored on the contract, which later modify and
                // delete calls need.
                cpc.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(cpc));
            } else {
                // In memory mode, the new row carries flag 'I' instead of an ID.
                cpc.setDbFlag('I');
            }
            // The row is added only after a successful server create; if the create throws, the
            // table is unchanged.
            table.getTableModel().addObject(cpc);
            // In memory mode, the screen is always marked changed. In save-at-once mode, the
            // screen's own flag is kept as it was, because the contract is already stored.
            parentScreen.setSomethingChanged(!saveAtOnce || parentScreen.isSomethingChanged());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionModify() {
        // A model row index, so sorting the view does not pick the wrong contract; -1 when nothing
        // is selected.
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        ContractsPerCustomer cpc = (ContractsPerCustomer) table.getTableModel().getObjectAt(row);
        // edit writes straight into the row's object, so the table shows the new values from here
        // on.
        if (!edit(cpc)) {
            return;
        }
        try {
            if (saveAtOnce) {
                ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(cpc);
            } else if (cpc.getDbFlag() != 'I') {
                cpc.setDbFlag('U');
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
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteContract"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        ContractsPerCustomer cpc = (ContractsPerCustomer) table.getTableModel().getObjectAt(row);
        try {
            // Only contracts with a server ID are deleted remotely. A row added in memory is just
            // dropped, so it is missing from what dispose hands back.
            if (saveAtOnce && cpc.getID() > 0) {
                ProxyAppServer.getInstance().getCustomerMgr().genericDelete(cpc.getID(), ContractsPerCustomer.class);
            }
            // The row is removed only after the server delete returns without an exception.
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** Edits the contract in a small form; false when cancelled or not valid. */
    private boolean edit(ContractsPerCustomer cpc) {
        JABSStringTextField txtCode = new JABSStringTextField(20);
        txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtCode.setText(cpc.getCode());
        JABSStringTextField txtPurchaseOrder = new JABSStringTextField(30);
        txtPurchaseOrder.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtPurchaseOrder.setText(cpc.getPurchaseOrder());
        JABSDateField dfActive = new JABSDateField();
        dfActive.setDate(cpc.getDateActive());
        JABSDateField dfInactive = new JABSDateField();
        dfInactive.setDate(cpc.getDateInactive());
        JABSDateField dfAnniversary = new JABSDateField();
        dfAnniversary.setDate(cpc.getNextAnniversaryDate());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colCode")), 1, 1);
        panel.addComponent(txtCode, 1, 2);
        panel.addComponent(new JLabel(res.getString("colPurchaseOrder")), 2, 1);
        panel.addComponent(txtPurchaseOrder, 2, 2);
        panel.addComponent(new JLabel(res.getString("colDateActive")), 3, 1);
        panel.addComponent(dfActive, 3, 2);
        panel.addComponent(new JLabel(res.getString("colDateInactive")), 4, 1);
        panel.addComponent(dfInactive, 4, 2);
        panel.addComponent(new JLabel(res.getString("colNextAnniversaryDate")), 5, 1);
        panel.addComponent(dfAnniversary, 5, 2);
        // Shows the same panel again after each error message, so the typed values survive, until
        // the user cancels or enters valid data.
        while (true) {
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            String code = txtCode.getText();
            // A code that is empty after trimming, or a missing active date, is rejected.
            if (code == null || code.trim().length() == 0 || dfActive.getSQLDate() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgCodeAndDateActive"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // An empty inactive date is allowed. If set, it may equal the active date but not be
            // earlier, because only a negative comparison fails.
            if (dfInactive.getSQLDate() != null && ABSUtil.compareSQLDates(dfInactive.getSQLDate(), dfActive.getSQLDate()) < 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgInactiveBeforeActive"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // The contract is changed only after every check passes, so a cancelled edit leaves it
            // untouched. The code is stored trimmed, and the purchase order as typed.
            cpc.setCode(code.trim());
            cpc.setPurchaseOrder(txtPurchaseOrder.getText());
            cpc.setDateActive(dfActive.getSQLDate());
            cpc.setDateInactive(dfInactive.getSQLDate());
            cpc.setNextAnniversaryDate(dfAnniversary.getSQLDate());
            return true;
        }
    }

    private boolean isInactive(ContractsPerCustomer cpc) {
        // A contract without an inactive date never counts as inactive; otherwise the date is
        // compared with the current time in milliseconds.
        return cpc.getDateInactive() != null && cpc.getDateInactive().getTime() < System.currentTimeMillis();
    }

    /** The contracts of the customer. */
    class ContractsTable extends JABSTablePanel {

        ContractsTable() {
            // Only the show-columns and print buttons; adding, changing and deleting rows are done
            // by the dialog's own buttons.
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            // The dialog's actionDelete does any server delete itself, so the panel must not
            // delete from the database on its own.
            setDelFromDatabase(false);
            setTitle(res.getString("titleContracts"));
            // Set for Object and for java.sql.Date so that every column, including the date
            // columns, can turn grey.
            getTable().setDefaultRenderer(Object.class, new InactiveRenderer());
            getTable().setDefaultRenderer(java.sql.Date.class, new InactiveRenderer());
        }

        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            // The conditions passed in are ignored; the rows are always all contracts with this
            // customer's ID.
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, ContractsPerCustomer.class);
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new ContractsTableModel();
        }

        /** Rows are edited through the buttons of the dialog. */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class InactiveRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            // Selected rows keep the selection colours.
            if (!isSelected) {
                // Converts the view row to a model row, because sorting can reorder the view.
                int modelRow = t.convertRowIndexToModel(row);
                Object o = table.getTableModel().getObjectAt(modelRow);
                // The renderer component is reused for every cell, so the colour is reset to the
                // table's foreground whenever the row is not greyed.
                c.setForeground(useColorForInactive && o instanceof ContractsPerCustomer && isInactive((ContractsPerCustomer) o) ? Color.GRAY
                        : t.getForeground());
            }
            return c;
        }
    }

    class ContractsTableModel extends ABSPOTableModel {

        /**
         * The order of these keys sets the column order that getValueAt follows.
         */
        private final String[] keys = {"colCode", "colPurchaseOrder", "colDateActive", "colDateInactive", "colNextAnniversaryDate",
                "colAccountManager", "colSalesPerson"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Columns 2 to 4 hold dates, so they use the date renderer set in ContractsTable.
            return column >= 2 && column <= 4 ? java.sql.Date.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            ContractsPerCustomer cpc = (ContractsPerCustomer) getObjectAt(row);
            if (cpc == null) {
                return null;
            }
            switch (column) {
            case 0:
                return cpc.getCode();
            case 1:
                return cpc.getPurchaseOrder();
            case 2:
                return cpc.getDateActive();
            case 3:
                return cpc.getDateInactive();
            case 4:
                return cpc.getNextAnniversaryDate();
            case 5:
                // An account manager or sales person that is not set shows as an empty cell.
                return cpc.getAccountManager() == null ? null : cpc.getAccountManager().getName();
            default:
                // Also covers column 6, the sales person, the last key.
                return cpc.getSalesPerson() == null ? null : cpc.getSalesPerson().getName();
            }
        }
    }
}
