/*
 * Lists a customer's own non-business days in a non-modal dialog and lets the user add, modify and
 * delete them. DaysTable loads the days through the customer manager and keeps only those without
 * a department. Each action runs the shared edit panel, which requires a day and rejects one
 * already listed, then writes that single change to the server before updating the table. For a
 * customer without an ID above 0, the table is neither loaded nor writable and a label asks to
 * save the customer first. dispose releases the table.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSSpinField;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The non-business days of a customer (NonBusinessDay with the customer and no department): the
 * day, its close status and the number of days a delivery is moved. The delivery planning reads
 * the close status: 1, 2 and 4 block a delivery on the day, 3 does not (see PDNonBusinessDay and
 * its callers). Each change is saved at once through the customer manager, so the customer must
 * have been saved; with access level other than 0 the days are shown only.
 */
public class CustomerNonBusinessDaysForm extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerNonBusinessDays_Res");

    private final Customer customer;
    private final DaysTable table;

    public CustomerNonBusinessDaysForm(int accessLevel, Customer customer, JCustomerBasic parentScreen) {
        super((Frame) null, false);
        this.customer = customer;
        // The title adds the customer's number and name only when there is a customer.
        setTitle(res.getString("titleNonBusinessDays") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        boolean saved = customer != null && customer.getID() > 0;
        table = new DaysTable();
        // An unsaved customer gets access level 1 whatever level was passed, so every button but
        // Close is disabled below.
        table.setAccessLevel(saved ? accessLevel : 1);
        if (saved) {
            // The criteria are null because getCollection ignores them and builds its own
            // condition on the customer ID.
            table.populate((SelectionCriteria) null);
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModify"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
        // Close goes through the overridden dispose, which releases the table first.
        btnClose.addActionListener(e -> dispose());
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
        setSize(600, 420);
        setLocationRelativeTo(null);
    }

    public void dispose() {
        table.actionDestroy();
        super.dispose();
    }

    private void actionAdd() {
        NonBusinessDay nbd = new NonBusinessDay();
        nbd.setCustomer(customer);
        // A new day starts with close status 1, the first entry of the edit panel.
        nbd.setCloseStatus(1);
        if (!edit(nbd)) {
            return;
        }
        try {
            // The day is created on the server first and added to the table only with the returned
            // ID; a failure leaves the table unchanged.
            nbd.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(nbd));
            table.getTableModel().addObject(nbd);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionModify() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        NonBusinessDay nbd = (NonBusinessDay) table.getTableModel().getObjectAt(row);
        // edit changes the row's object only after OK with valid input; cancelling leaves it
        // untouched.
        if (!edit(nbd)) {
            return;
        }
        try {
            // The row is repainted only after the server update succeeds.
            ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(nbd);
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
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteDay"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        NonBusinessDay nbd = (NonBusinessDay) table.getTableModel().getObjectAt(row);
        try {
            // The day is deleted on the server by ID before its row is removed, so a failed delete
            // keeps the row.
            ProxyAppServer.getInstance().getCustomerMgr().genericDelete(nbd.getID(), NonBusinessDay.class);
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private boolean isListed(NonBusinessDay edited, java.sql.Date day) {
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            NonBusinessDay other = (NonBusinessDay) table.getTableModel().getObjectAt(row);
            // Days are compared by their text form, and the day being edited is skipped, so saving
            // an existing day again unchanged is not a duplicate.
            if (other != null && other != edited && other.getNonBusinessDay() != null && other.getNonBusinessDay().toString().equals(day.toString())) {
                return true;
            }
        }
        return false;
    }

    private String statusText(int status) {
        // Statuses 1 to 4 use the resource texts closeStatus1 to closeStatus4. Any other value is
        // shown as its number, so 7 shows "7".
        return status >= 1 && status <= 4 ? res.getString("closeStatus" + status) : String.valueOf(status);
    }

    private boolean edit(NonBusinessDay nbd) {
        JABSDateField dfDay = new JABSDateField();
        dfDay.setDate(nbd.getNonBusinessDay());
        JComboBox cmbStatus = new JComboBox();
        for (int status = 1; status <= 4; status++) {
            cmbStatus.addItem(statusText(status));
        }
        // The combo index is the status minus 1, held between 0 and 3. Status 0 selects index 0
        // and status 9 selects index 3, so saving writes 1 or 4 back.
        cmbStatus.setSelectedIndex(Math.max(0, Math.min(3, nbd.getCloseStatus() - 1)));
        JABSSpinField spMoveDays = new JABSSpinField();
        spMoveDays.setMinMaxValues(-31, 31);
        spMoveDays.setIntValue(nbd.getMoveDays());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colDay")), 1, 1);
        panel.addComponent(dfDay, 1, 2);
        panel.addComponent(new JLabel(res.getString("colCloseStatus")), 2, 1);
        panel.addComponent(cmbStatus, 2, 2);
        panel.addComponent(new JLabel(res.getString("colMoveDays")), 3, 1);
        panel.addComponent(spMoveDays, 3, 2);
        // The same panel is shown again after each error message, so the entered values stay in
        // place until OK passes both checks or the user cancels.
        while (true) {
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            java.sql.Date day = dfDay.getSQLDate();
            if (day == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgFillDay"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            if (isListed(nbd, day)) {
                JOptionPane.showMessageDialog(this, res.getString("msgDayListed"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // The object is changed only here, after both checks have passed; adding 1 turns the
            // combo index back into a status.
            nbd.setNonBusinessDay(day);
            nbd.setCloseStatus(cmbStatus.getSelectedIndex() + 1);
            nbd.setMoveDays(spMoveDays.getIntValue());
            return true;
        }
    }

    class DaysTable extends JABSTablePanel {

        DaysTable() {
            // Deleting from the database is left to actionDelete, not to the table panel.
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            setDelFromDatabase(false);
            setTitle(res.getString("titleNonBusinessDays"));
        }

        /** The customer's own days (those of its departments are kept on the departments). */
        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            // All of the customer's days are read, those of its departments included, and filtered
            // below.
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, NonBusinessDay.class);
            ArrayList own = new ArrayList();
            for (int i = 0; all != null && i < all.size(); i++) {
                NonBusinessDay nbd = (NonBusinessDay) all.get(i);
                // A day with no department, or with a department ID of 0 or below, belongs to the
                // customer itself.
                if (nbd.getDepartment() == null || nbd.getDepartment().getID() <= 0) {
                    own.add(nbd);
                }
            }
            return own;
        }

        protected IABSTableModel initTableModel() {
            return new DaysTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class DaysTableModel extends ABSPOTableModel {

        private final String[] keys = {"colDay", "colCloseStatus", "colMoveDays", "colMovedDate"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
            case 3:
                return java.sql.Date.class;
            case 2:
                return Integer.class;
            default:
                return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            NonBusinessDay nbd = (NonBusinessDay) getObjectAt(row);
            if (nbd == null) {
                return null;
            }
            switch (column) {
            case 0:
                return nbd.getNonBusinessDay();
            case 1:
                // Column 1 shows the status text, which is why getColumnClass returns String for
                // it.
                return statusText(nbd.getCloseStatus());
            case 2:
                return Integer.valueOf(nbd.getMoveDays());
            default:
                // Column 3, and any higher index, shows the moved date.
                return nbd.getMovedDate();
            }
        }
    }
}
