/*
 * Lists, adds, changes and deletes a customer's down payments in a non-modal dialog. Each action
 * stores its change through the customer manager at once and then updates the table model. For a
 * saved customer the rows are loaded from the server; otherwise the rows handed in by the screen
 * are shown read-only. The edit method is the single entry form for add and modify. It loops until
 * the input passes the checks, which run against the rows currently in the table: no overlapping
 * periods for the same cost center, and one set of payment terms for all rows. On dispose the
 * current rows are handed back to the parent screen.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.PaymentTerms;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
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

/**
 * The down payments of a customer (CustomerDownPayment): amount, period, cost center (none: the
 * whole customer) and payment terms. Each change is saved at once through the customer manager,
 * so the customer must have been saved. Two down payments of the same cost center may not
 * overlap, and all down payments of a customer use the same payment terms.
 */
public class CustomerDownPaymentsDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerDownPayments_Res");

    /**
     * Receives the current rows in dispose, and supplies the mode and access level that decide
     * whether the table is writable.
     */
    private final JCustomerBasic parentScreen;
    private final Customer customer;
    private final DownPaymentsTable table;

    /**
     * Passes false as the modal flag of the JDialog constructor, so the dialog does not block its
     * owner.
     */
    public CustomerDownPaymentsDialog(Frame owner, JCustomerBasic parentScreen, ArrayList customerDownPayments, Customer customer) {
        super(owner, false);
        this.parentScreen = parentScreen;
        this.customer = customer;
        setTitle(res.getString("titleDownPayments") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        // A customer counts as saved only once it has a positive ID, because rows are stored with
        // a reference to it.
        boolean saved = customer != null && customer.getID() > 0;
        table = new DownPaymentsTable();
        // Forces read-only access (1) for an unsaved customer or a parent in mode 3; otherwise it
        // uses the parent's own access level.
        table.setAccessLevel(!saved || parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        // A saved customer's rows come from the server through getCollection. An unsaved customer
        // shows a copy of the list passed in, or nothing when that list is null.
        if (saved) {
            table.populate((SelectionCriteria) null);
        } else if (customerDownPayments != null) {
            table.populateRows(new ArrayList(customerDownPayments));
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModify"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        btnClose.addActionListener(e -> dispose());
        // Add, Modify and Delete are enabled only at access level 0.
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
        setSize(760, 380);
        setLocationRelativeTo(owner);
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    /** The rows shown stay with the customer screen. */
    public void dispose() {
        // Copies the rows shown into the parent screen's list before closing, so the screen keeps
        // what was last displayed here.
        parentScreen.customerDownPayments = new ArrayList(table.getTableModel().getDataArray());
        super.dispose();
    }

    private void actionAdd() {
        // A new down payment starts today and belongs to this dialog's customer.
        CustomerDownPayment dp = new CustomerDownPayment();
        dp.setCustomer(customer);
        dp.setStartDate(new java.sql.Date(System.currentTimeMillis()));
        // Takes the payment terms of the first row as the default, since every row of a customer
        // must use the same terms.
        if (table.getTableModel().getRowCount() > 0) {
            dp.setPaymentTerms(((CustomerDownPayment) table.getTableModel().getObjectAt(0)).getPaymentTerms());
        }
        if (!edit(dp)) {
            return;
        }
        try {
            // The server returns the new ID. It is set on the object before the row is added, so
            // later modify and delete calls refer to the stored record.
            dp.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(dp));
            table.getTableModel().addObject(dp);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionModify() {
        // A negative row means nothing is selected, and the action is skipped.
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        CustomerDownPayment dp = (CustomerDownPayment) table.getTableModel().getObjectAt(row);
        // edit writes the new values into the row object only when OK is pressed with valid input;
        // Cancel leaves it unchanged.
        if (!edit(dp)) {
            return;
        }
        try {
            ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(dp);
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
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteDownPayment"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        CustomerDownPayment dp = (CustomerDownPayment) table.getTableModel().getObjectAt(row);
        try {
            // Deletes by ID and class on the server, and removes the row from the model only if
            // that call did not throw.
            ProxyAppServer.getInstance().getCustomerMgr().genericDelete(dp.getID(), CustomerDownPayment.class);
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Returns 0 for null and for anything that is not a PersistentObject. As a result, two null
     * references, such as two whole-customer rows, compare as the same cost center.
     */
    private static long idOf(Object po) {
        return po instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) po).getID() : 0;
    }

    /** Whether another down payment of the same cost center overlaps the period. */
    private boolean overlaps(CustomerDownPayment edited, CostCenter costCenter, java.sql.Date start, java.sql.Date end) {
        // Periods are treated as closed intervals, and a null end date means the period is
        // open-ended. For example, if the other row runs from 1 Jan to 31 Mar and the new row
        // starts on 31 Mar with no end, then start.after(31 Mar) is false and end is null, so both
        // tests are true and the periods overlap.
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            CustomerDownPayment other = (CustomerDownPayment) table.getTableModel().getObjectAt(row);
            // Skips the row being edited by object identity, and skips rows of a different cost
            // center (compared by ID).
            if (other == null || other == edited || idOf(other.getCostCenter()) != idOf(costCenter)) {
                continue;
            }
            boolean startsBeforeOtherEnds = other.getEndDate() == null || !start.after(other.getEndDate());
            // A null start on the other row is treated as having no lower bound.
            boolean endsAfterOtherStarts = end == null || other.getStartDate() == null || !end.before(other.getStartDate());
            if (startsBeforeOtherEnds && endsAfterOtherStarts) {
                return true;
            }
        }
        return false;
    }

    /** Whether another down payment uses other payment terms. */
    private boolean otherPaymentTerms(CustomerDownPayment edited, PaymentTerms terms) {
        // Returns true as soon as any other row's payment terms ID differs from the chosen one,
        // skipping the edited row by identity.
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            CustomerDownPayment other = (CustomerDownPayment) table.getTableModel().getObjectAt(row);
            if (other != null && other != edited && idOf(other.getPaymentTerms()) != idOf(terms)) {
                return true;
            }
        }
        return false;
    }

    /** The cost centers of the departments of the customer. */
    private ArrayList costCentersOfCustomer() throws Exception {
        // Selects the departments of this customer by its ID; the department list is the only
        // source of the cost centers offered.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
        ArrayList departments = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Department.class);
        ArrayList ids = new ArrayList();
        ArrayList centers = new ArrayList();
        for (int i = 0; departments != null && i < departments.size(); i++) {
            CostCenter cc = ((Department) departments.get(i)).getCostCenter();
            // Skips departments without a cost center, cost centers with no positive ID, and cost
            // centers already collected, so each one is offered once.
            if (cc == null || cc.getID() <= 0 || ids.contains(Long.valueOf(cc.getID()))) {
                continue;
            }
            ids.add(Long.valueOf(cc.getID()));
            // A cost center without a code is loaded in full, so the combo can show its code.
            centers.add(cc.getCode() != null ? cc : ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cc.getID(), CostCenter.class));
        }
        return centers;
    }

    /**
     * Builds the entry form once and shows it in a loop. Each OK is validated in order: amount
     * above 0, start date and payment terms present; end not before start; no overlap; same
     * payment terms as the other rows. The first failing check shows its message and the form
     * reappears with the entered values. Only a passing OK writes into dp and returns true; Cancel
     * returns false.
     */
    private boolean edit(CustomerDownPayment dp) {
        JABSRealTextField txtAmount = new JABSRealTextField(11, 2);
        txtAmount.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtAmount.setValue(dp.getAmount());
        JABSDateField dfStart = new JABSDateField();
        dfStart.setDate(dp.getStartDate());
        JABSDateField dfEnd = new JABSDateField();
        dfEnd.setDate(dp.getEndDate());
        JComboBox cmbCostCenter = new JComboBox();
        JComboBox cmbPaymentTerms = new JComboBox();
        try {
            // The first choice, with a null value, stands for the whole customer. JComboBox
            // selects the first item added, so this choice is preselected unless dp has a matching
            // cost center.
            cmbCostCenter.addItem(new Choice(null, res.getString("txtWholeCustomer")));
            ArrayList centers = costCentersOfCustomer();
            for (int i = 0; centers != null && i < centers.size(); i++) {
                CostCenter cc = (CostCenter) centers.get(i);
                Choice c = new Choice(cc, cc.getCode() + " " + (cc.getDescription() == null ? "" : cc.getDescription()));
                cmbCostCenter.addItem(c);
                if (idOf(dp.getCostCenter()) == cc.getID()) {
                    cmbCostCenter.setSelectedItem(c);
                }
            }
            // Offers all payment terms by passing null criteria. If dp has none, the first term
            // added is preselected, so terms are null only when the list is empty.
            ArrayList terms = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, PaymentTerms.class);
            for (int i = 0; terms != null && i < terms.size(); i++) {
                PaymentTerms pt = (PaymentTerms) terms.get(i);
                Choice c = new Choice(pt, pt.getCode() + " " + (pt.getDescription() == null ? "" : pt.getDescription()));
                cmbPaymentTerms.addItem(c);
                if (idOf(dp.getPaymentTerms()) == pt.getID()) {
                    cmbPaymentTerms.setSelectedItem(c);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return false;
        }

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colAmount")), 1, 1);
        panel.addComponent(txtAmount, 1, 2);
        panel.addComponent(new JLabel(res.getString("colStartDate")), 2, 1);
        panel.addComponent(dfStart, 2, 2);
        panel.addComponent(new JLabel(res.getString("colEndDate")), 3, 1);
        panel.addComponent(dfEnd, 3, 2);
        panel.addComponent(new JLabel(res.getString("colCostCenter")), 4, 1);
        panel.addComponent(cmbCostCenter, 4, 2);
        panel.addComponent(new JLabel(res.getString("colPaymentTerms")), 5, 1);
        panel.addComponent(cmbPaymentTerms, 5, 2);
        while (true) {
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            // Never null, because the cost center combo always holds at least the whole-customer
            // choice.
            CostCenter costCenter = (CostCenter) ((Choice) cmbCostCenter.getSelectedItem()).value;
            PaymentTerms terms = cmbPaymentTerms.getSelectedItem() == null ? null : (PaymentTerms) ((Choice) cmbPaymentTerms.getSelectedItem()).value;
            java.sql.Date start = dfStart.getSQLDate();
            java.sql.Date end = dfEnd.getSQLDate();
            String error = null;
            if (txtAmount.getValue() <= 0 || start == null || terms == null) {
                error = "msgFillAmountStartTerms";
            } else if (end != null && ABSUtil.compareSQLDates(end, start) < 0) {
                error = "msgEndBeforeStart";
            } else if (overlaps(dp, costCenter, start, end)) {
                error = "msgOverlap";
            } else if (otherPaymentTerms(dp, terms)) {
                error = "msgOnePaymentTerms";
            }
            if (error != null) {
                JOptionPane.showMessageDialog(this, res.getString(error), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            dp.setAmount(txtAmount.getValue());
            dp.setStartDate(start);
            dp.setEndDate(end);
            dp.setCostCenter(costCenter);
            dp.setPaymentTerms(terms);
            return true;
        }
    }

    /**
     * Pairs a stored object with the text shown for it. JComboBox displays it through toString,
     * while the code reads back value.
     */
    private static class Choice {
        final Object value;
        final String text;

        Choice(Object value, String text) {
            this.value = value;
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Table panel whose rows are the down payments of the dialog's customer; the dialog's buttons
     * do all editing.
     */
    class DownPaymentsTable extends JABSTablePanel {

        DownPaymentsTable() {
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            // Turns off database deletion for this table panel; rows are deleted only through
            // actionDelete.
            setDelFromDatabase(false);
            setTitle(res.getString("titleDownPayments"));
        }

        /**
         * Ignores the conditions passed in and always loads by the customer ID. It returns an
         * empty list instead of null.
         */
        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, CustomerDownPayment.class);
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new DownPaymentsTableModel();
        }

        /**
         * No data entry dialog is provided, because editing goes through edit.
         */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class DownPaymentsTableModel extends ABSPOTableModel {

        private final String[] keys = {"colAmount", "colStartDate", "colEndDate", "colCostCenter", "colPaymentTerms"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        /**
         * Amount is numeric, start and end are dates, and cost center and payment terms are shown
         * as code strings.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
                return Double.class;
            case 1:
            case 2:
                return java.sql.Date.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            CustomerDownPayment dp = (CustomerDownPayment) getObjectAt(row);
            if (dp == null) {
                return null;
            }
            switch (column) {
            case 0:
                return Double.valueOf(dp.getAmount());
            case 1:
                return dp.getStartDate();
            case 2:
                return dp.getEndDate();
            case 3:
                // A row without a cost center shows the whole-customer text.
                return dp.getCostCenter() == null ? res.getString("txtWholeCustomer") : dp.getCostCenter().getCode();
            default:
                return dp.getPaymentTerms() == null ? null : dp.getPaymentTerms().getCode();
            }
        }
    }
}
