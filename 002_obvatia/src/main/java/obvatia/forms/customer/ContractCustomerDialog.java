/*
 * Shows and edits, in a modeless window, the ContractCustomer links of one customer. LinksTable
 * loads the links from the contract manager by customer ID. Add, modify and delete each open the
 * small form built in edit or a confirmation, then create, update or delete the link on the server
 * and update the table. The constructor decides once whether editing is allowed: only for a saved
 * customer, and at the parent screen's access level. With settingContractUsage 1, edit refuses a
 * period that meets another link of the customer.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRealTextField;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The contracts a customer is linked to when contracts are managed per master account
 * (ContractCustomer): contract, period of the link and the customer's purchase order (number,
 * value, start and expiration date). Each change is saved at once through the contract manager,
 * so the customer must have been saved. The setting CONTRACTUSAGE (passed in) tells whether a
 * customer may be linked to more than one contract at a time (1: only one).
 */
public class ContractCustomerDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerContracts_Res");

    private final Customer customer;
    private final JCustomerBasic parentScreen;
    private final int settingContractUsage;
    private final boolean fixedSettingContractUsage;
    private final LinksTable table;
    /**
     * Read by the table's renderer; false until setUseColorForInactive is called.
     */
    private boolean useColorForInactive;

    public ContractCustomerDialog(Frame owner, Customer customer, JCustomerBasic parentScreen, ArrayList contracts, int settingContractUsage,
            boolean fixedSettingContractUsage) {
        // Passing false makes the dialog modeless, so the owner frame stays usable while it is
        // open.
        super(owner, false);
        this.customer = customer;
        this.parentScreen = parentScreen;
        this.settingContractUsage = settingContractUsage;
        this.fixedSettingContractUsage = fixedSettingContractUsage;
        setTitle(res.getString("titleContracts") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        // An unsaved customer has no ID to select links by, so its table is read-only and left
        // empty, and a note asks to save first.
        boolean saved = customer != null && customer.getID() > 0;
        table = new LinksTable();
        // Level 1 makes the table read-only; the parent screen is consulted only for a saved
        // customer, and mode 3 of that screen also gives read-only.
        table.setAccessLevel(!saved || parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        if (saved) {
            table.populate((SelectionCriteria) null);
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModify"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        btnClose.addActionListener(e -> dispose());
        // The buttons follow the table's level, so they are disabled whenever the table is
        // read-only.
        boolean writable = table.getAccessLevel() == 0;
        btnAdd.setEnabled(writable);
        btnModify.setEnabled(writable);
        btnDelete.setEnabled(writable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (!saved) {
            buttons.add(new JLabel(res.getString("msgSaveCustomerFirst")));
        }
        buttons.add(btnAdd);
        buttons.add(btnModify);
        buttons.add(btnDelete);
        buttons.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(860, 420);
        setLocationRelativeTo(owner);
    }

    public void setUseColorForInactive(boolean useColorForInactive) {
        this.useColorForInactive = useColorForInactive;
        // Repaints so that the new colouring shows at once without reloading.
        table.getTable().repaint();
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    private void actionAdd() {
        ContractCustomer cc = new ContractCustomer();
        cc.setCustomer(customer);
        // Both the customer object and its ID are set on the new link, and its start date defaults
        // to today.
        cc.setCustomerID(customer.getID());
        cc.setStartDateCustomerContract(new java.sql.Date(System.currentTimeMillis()));
        // A cancelled form creates nothing.
        if (!edit(cc, true)) {
            return;
        }
        try {
            cc.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(cc));
            // The table is reloaded from the server instead of gaining a row, so it shows the new
            // link as the server returns it.
            table.populate((SelectionCriteria) null);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionModify() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        // edit writes into this same object, so after the update only a row repaint is needed; a
        // cancelled form leaves the object unchanged.
        ContractCustomer cc = (ContractCustomer) table.getTableModel().getObjectAt(row);
        if (!edit(cc, false)) {
            return;
        }
        try {
            ProxyAppServer.getInstance().getContractMgr().genericUpdate(cc);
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
        // Any answer but Yes, including closing the prompt, keeps the link.
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteContract"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        ContractCustomer cc = (ContractCustomer) table.getTableModel().getObjectAt(row);
        try {
            ProxyAppServer.getInstance().getContractMgr().genericDelete(cc.getID(), ContractCustomer.class);
            // The row is removed only after the server delete succeeded.
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** Whether the period overlaps that of another link of the customer. */
    private boolean overlapsOtherLink(ContractCustomer edited, java.sql.Date start, java.sql.Date end) {
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            ContractCustomer other = (ContractCustomer) table.getTableModel().getObjectAt(row);
            // The edited link is skipped by identity so it never collides with its own old period;
            // a new link is not in the table yet.
            if (other == null || other == edited) {
                continue;
            }
            java.sql.Date os = other.getStartDateCustomerContract();
            java.sql.Date oe = other.getEndDateCustomerContract();
            // Null dates are open-ended and bounds are inclusive: a link ending 31 March and one
            // starting 31 March overlap, while one starting 1 April does not.
            boolean startsBeforeOtherEnds = oe == null || start == null || !start.after(oe);
            boolean endsAfterOtherStarts = end == null || os == null || !end.before(os);
            if (startsBeforeOtherEnds && endsAfterOtherStarts) {
                return true;
            }
        }
        return false;
    }

    /** Edits the link in a small form; false when cancelled. The contract is chosen only for a new link. */
    private boolean edit(ContractCustomer cc, boolean isNew) {
        JComboBox cmbContract = new JComboBox();
        if (isNew) {
            // For a new link every contract is offered; if loading fails, the error is reported
            // and the edit counts as cancelled.
            try {
                ArrayList all = ProxyAppServer.getInstance().getContractMgr().genericGetAll(null, Contract.class);
                for (int i = 0; all != null && i < all.size(); i++) {
                    cmbContract.addItem(new ContractChoice((Contract) all.get(i)));
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                return false;
            }
        } else {
            // An existing link keeps its contract: only its code is shown and the box is disabled.
            cmbContract.addItem(cc.getCode() == null ? "" : cc.getCode());
            cmbContract.setEnabled(false);
        }
        JABSDateField dfStart = new JABSDateField();
        dfStart.setDate(cc.getStartDateCustomerContract());
        JABSDateField dfEnd = new JABSDateField();
        dfEnd.setDate(cc.getEndDateCustomerContract());
        JABSStringTextField txtPO = new JABSStringTextField(30);
        txtPO.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtPO.setText(cc.getPurchaseOrderNumber());
        JABSRealTextField txtPOValue = new JABSRealTextField(9, 2);
        txtPOValue.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtPOValue.setValue(cc.getPOValue());
        JABSDateField dfPOStart = new JABSDateField();
        dfPOStart.setDate(cc.getPOStartDate());
        JABSDateField dfExpiration = new JABSDateField();
        dfExpiration.setDate(cc.getExpirationDate());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        int r = 1;
        panel.addComponent(new JLabel(res.getString("colContract")), r, 1);
        panel.addComponent(cmbContract, r++, 2);
        panel.addComponent(new JLabel(res.getString("colStartDate")), r, 1);
        panel.addComponent(dfStart, r++, 2);
        panel.addComponent(new JLabel(res.getString("colEndDate")), r, 1);
        panel.addComponent(dfEnd, r++, 2);
        panel.addComponent(new JLabel(res.getString("colPONumber")), r, 1);
        panel.addComponent(txtPO, r++, 2);
        panel.addComponent(new JLabel(res.getString("colPOValue")), r, 1);
        panel.addComponent(txtPOValue, r++, 2);
        // The purchase order start date reuses the label of the link's start date.
        panel.addComponent(new JLabel(res.getString("colStartDate")), r, 1);
        panel.addComponent(dfPOStart, r++, 2);
        panel.addComponent(new JLabel(res.getString("colExpirationDate")), r, 1);
        panel.addComponent(dfExpiration, r, 2);
        // The same panel is shown again after each error, so the values entered so far are kept
        // until OK passes every check or the user cancels.
        while (true) {
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            // A start date is required, and for a new link a contract must be picked; a combo box
            // without entries has no ContractChoice selected.
            if (dfStart.getSQLDate() == null || (isNew && !(cmbContract.getSelectedItem() instanceof ContractChoice))) {
                JOptionPane.showMessageDialog(this, res.getString("msgStartAndContract"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // An end date equal to the start date is allowed; only an earlier one is refused.
            if (dfEnd.getSQLDate() != null && ABSUtil.compareSQLDates(dfEnd.getSQLDate(), dfStart.getSQLDate()) < 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgEndBeforeStart"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // With any setting other than 1, periods of different links may overlap freely.
            if (settingContractUsage == 1 && overlapsOtherLink(cc, dfStart.getSQLDate(), dfEnd.getSQLDate())) {
                JOptionPane.showMessageDialog(this, res.getString("msgOverlappingContract"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // Contract ID, code and description are copied only for a new link, since the contract
            // of an existing link cannot change here.
            if (isNew) {
                Contract contract = ((ContractChoice) cmbContract.getSelectedItem()).contract;
                cc.setContractID(contract.getID());
                cc.setCode(contract.getCode());
                cc.setDescription(contract.getDescription());
            }
            // Values reach the link only after every check has passed, so a cancelled form leaves
            // the object as it was.
            cc.setStartDateCustomerContract(dfStart.getSQLDate());
            cc.setEndDateCustomerContract(dfEnd.getSQLDate());
            cc.setPurchaseOrderNumber(txtPO.getText());
            cc.setPOValue(txtPOValue.getValue());
            cc.setPOStartDate(dfPOStart.getSQLDate());
            cc.setExpirationDate(dfExpiration.getSQLDate());
            return true;
        }
    }

    public boolean isFixedSettingContractUsage() {
        return fixedSettingContractUsage;
    }

    private static class ContractChoice {
        final Contract contract;

        ContractChoice(Contract contract) {
            this.contract = contract;
        }

        public String toString() {
            return contract.getCode() + " " + (contract.getDescription() == null ? "" : contract.getDescription());
        }
    }

    class LinksTable extends JABSTablePanel {

        LinksTable() {
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            // Deleting is done by actionDelete, which calls the contract manager itself.
            setDelFromDatabase(false);
            setTitle(res.getString("titleContracts"));
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                    if (!isSelected) {
                        // The view row is converted to the model row so that the right link is
                        // coloured when the table is sorted.
                        Object o = getTableModel().getObjectAt(t.convertRowIndexToModel(row));
                        // A link counts as inactive once its end date lies before now, and a link
                        // without an end date never does; selected rows keep the selection
                        // colours.
                        boolean inactive = o instanceof ContractCustomer && ((ContractCustomer) o).getEndDateCustomerContract() != null
                                && ((ContractCustomer) o).getEndDateCustomerContract().getTime() < System.currentTimeMillis();
                        c.setForeground(useColorForInactive && inactive ? Color.GRAY : t.getForeground());
                    }
                    return c;
                }
            };
            // Set for the Object and java.sql.Date column classes, which covers the String and
            // date columns of LinksTableModel.
            getTable().setDefaultRenderer(Object.class, renderer);
            getTable().setDefaultRenderer(java.sql.Date.class, renderer);
        }

        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            // Links are selected by the customer's ID, which is why the table is loaded only for a
            // saved customer.
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getContractMgr().getContractInUseByCustomers(sc);
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new LinksTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class LinksTableModel extends ABSPOTableModel {

        /**
         * The column names and the switches in getColumnClass and getValueAt share this order, so
         * a column added here needs matching cases there.
         */
        private final String[] keys = {"colContract", "colStartDate", "colEndDate", "colPONumber", "colPOValue", "colExpirationDate"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 1:
            case 2:
            case 5:
                return java.sql.Date.class;
            case 4:
                return Double.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            ContractCustomer cc = (ContractCustomer) getObjectAt(row);
            if (cc == null) {
                return null;
            }
            switch (column) {
            case 0:
                return cc.getCode();
            case 1:
                return cc.getStartDateCustomerContract();
            case 2:
                return cc.getEndDateCustomerContract();
            case 3:
                return cc.getPurchaseOrderNumber();
            case 4:
                // The value is boxed to match the Double class declared for column 4.
                return Double.valueOf(cc.getPOValue());
            default:
                return cc.getExpirationDate();
            }
        }
    }
}
