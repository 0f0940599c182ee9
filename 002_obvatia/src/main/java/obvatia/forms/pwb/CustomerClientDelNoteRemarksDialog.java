/*
 * Keeps the dated remarks for the client delivery notes of one customer in a small window with a
 * one-column table of start dates. The constructor fixes saveAtOnce, which decides whether changes
 * go to the server at once. When it is false, the window works on a copy of the rows it is given,
 * and dispose hands that copy back to the customer screen. When saveAtOnce is true, actionAdd and
 * actionDelete change the server first and the table model only after that succeeds. Only one
 * remark per start day is allowed.
 */
package obvatia.forms.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.forms.customer.JCustomerBasic;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The remarks printed on the client delivery notes of a customer, each from its start date on
 * (CustomerClientDelNoteRemark). For a saved customer each change is saved at once through the
 * PWB manager; for a customer being added the rows stay on the customer screen and are saved
 * with the customer.
 */
public class CustomerClientDelNoteRemarksDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerClientDelNoteRemarks_Res");

    private final JCustomerBasic parentScreen;
    private final Customer customer;
    private final boolean saveAtOnce;
    private final RemarksTable table;

    public CustomerClientDelNoteRemarksDialog(Frame owner, Customer customer, JCustomerBasic parentScreen, ArrayList clientDelNoteRemarks) {
        super(owner, false);
        this.parentScreen = parentScreen;
        this.customer = customer;
        // Changes are saved at once only for a customer with an ID above 0 whose parent screen is
        // in neither mode 1 nor mode 4; a customer with ID 0, for example, never saves at once,
        // whatever the mode.
        this.saveAtOnce = customer != null && customer.getID() > 0 && parentScreen.getMode() != 1 && parentScreen.getMode() != 4;
        setTitle(res.getString("titleRemarks") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        table = new RemarksTable();
        // In parent mode 3 the table gets access level 1, which keeps Add and Delete disabled
        // below; in every other mode it takes the parent's access level.
        table.setAccessLevel(parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        if (saveAtOnce) {
            table.populate((SelectionCriteria) null);
        } else {
            // The given list is copied, so rows added or removed here reach the customer screen
            // only through dispose.
            table.populateRows(clientDelNoteRemarks == null ? new ArrayList() : new ArrayList(clientDelNoteRemarks));
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        btnClose.addActionListener(e -> dispose());
        // Access level 0 is the only writable level; Close is always enabled.
        boolean writable = table.getAccessLevel() == 0;
        btnAdd.setEnabled(writable);
        btnDelete.setEnabled(writable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnDelete);
        buttons.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(450, 320);
        setLocationRelativeTo(owner);
    }

    /** For a customer being added, the rows become the remarks saved with the customer. */
    public void dispose() {
        // Rows are handed back only when they could have been changed, so a read-only window
        // leaves the customer screen's list untouched. The Close button calls this method.
        if (!saveAtOnce && table.getAccessLevel() == 0) {
            parentScreen.setClientDelNoteRemarks(new ArrayList(table.getTableModel().getDataArray()));
        }
        super.dispose();
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    private boolean hasStartDate(java.sql.Date date) {
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            CustomerClientDelNoteRemark r = (CustomerClientDelNoteRemark) table.getTableModel().getObjectAt(row);
            // Dates are compared by their java.sql.Date text, which is year-month-day, so two
            // start dates on the same day match whatever their time of day.
            if (r != null && r.getStartDate() != null && r.getStartDate().toString().equals(date.toString())) {
                return true;
            }
        }
        return false;
    }

    private void actionAdd() {
        JABSDateField dfStart = new JABSDateField();
        // The prompt starts at today's date; cancelling or clearing the date adds nothing.
        dfStart.setDate(new java.util.Date());
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colStartDate")), 1, 1);
        panel.addComponent(dfStart, 1, 2);
        if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                || !dfStart.isFilled()) {
            return;
        }
        java.sql.Date start = dfStart.getSQLDate();
        if (hasStartDate(start)) {
            JOptionPane.showMessageDialog(this, res.getString("msgStartDateExists"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        CustomerClientDelNoteRemark remark = new CustomerClientDelNoteRemark();
        // Without a customer the remark gets customer ID -1.
        remark.setCustomerID(customer == null ? -1 : customer.getID());
        remark.setStartDate(start);
        try {
            // When saved at once, the server gives the remark its ID; otherwise the remark is
            // flagged 'I' and saved later with the customer. The row is added only if the server
            // call did not fail.
            if (saveAtOnce) {
                remark.setID(ProxyAppServer.getInstance().getPWBMgr().addCustomerClientDelNoteRemark(remark));
            } else {
                remark.setDbFlag('I');
            }
            table.getTableModel().addObject(remark);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionDelete() {
        // A model row, so getObjectAt below finds the same remark; -1 means nothing is selected.
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteRemark"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        CustomerClientDelNoteRemark remark = (CustomerClientDelNoteRemark) table.getTableModel().getObjectAt(row);
        try {
            // The server delete is keyed by customer ID and by the start date as a long. A remark
            // without an ID, or one in a window that does not save at once, is only removed from
            // the table.
            if (saveAtOnce && remark.getID() > 0) {
                ProxyAppServer.getInstance().getPWBMgr().deleteCustomerClientDelNoteRemark(remark.getCustomerID(),
                        ABSUtil.fromDateToLong(remark.getStartDate()));
            }
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    class RemarksTable extends JABSTablePanel {

        RemarksTable() {
            // Only the print button is shown, and the table itself deletes nothing from the
            // database; adding and deleting go through the dialog's own buttons.
            super(false, BTN_PRINT);
            setDelFromDatabase(false);
            setTitle(res.getString("titleRemarks"));
        }

        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            // Used only when saveAtOnce, so the customer here is non-null with an ID above 0.
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getPWBMgr().getAllCustomerClientDelNoteRemarks(sc);
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new RemarksTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            // No data entry dialog: a remark is made only through actionAdd with its start date.
            return null;
        }
    }

    class RemarksTableModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int column) {
            return res.getString("colStartDate");
        }

        /**
         * Declared as java.sql.Date so the table treats the column as dates.
         */
        public Class getColumnClass(int column) {
            return java.sql.Date.class;
        }

        public Object getValueAt(int row, int column) {
            CustomerClientDelNoteRemark r = (CustomerClientDelNoteRemark) getObjectAt(row);
            return r == null ? null : r.getStartDate();
        }
    }
}
