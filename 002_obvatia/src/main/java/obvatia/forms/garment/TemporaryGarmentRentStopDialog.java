/*
 * Non-modal dialog for listing and editing the periods in which a customer pays no garment rent.
 * Rows are edited in place in the table: start and end dates use a date cell editor, and add,
 * delete and edits set a flag on each object ('I' new, 'U' changed) or keep deleted stored periods
 * in a separate list. OK first ends any cell edit, checks that every period has a start date, does
 * not end before it starts and overlaps no other period, then deletes, inserts and updates through
 * the garment manager and reads the periods again. Editing is possible only at access level 0 for
 * a stored customer; otherwise the buttons and cells are disabled.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.TemporaryGarmentRentStop;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.DateCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * The periods in which no garment rent is charged to the customer (temporary garment rent
 * stops): a row per period, its start and end date edited in the table. OK checks the periods and
 * stores the added, changed and deleted ones; at access level 1 the periods are only shown.
 */
public class TemporaryGarmentRentStopDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("TemporaryGarmentRentStop_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private int accessLevel;
    private Customer customer;

    /**
     * Table model holding one TemporaryGarmentRentStop per row, filled by populate.
     */
    private RentStopTableModel tableModel = new RentStopTableModel();
    private JTable table;
    /** The stored periods deleted in the dialog, removed on OK. */
    private ArrayList deleted = new ArrayList();

    private JButton btnAdd;
    private JButton btnDelete;
    private JButton btnOK;
    private JButton btnCancel;

    public TemporaryGarmentRentStopDialog(int accessLevel, Frame owner, Customer customer) {
        // Non-modal, so the constructor returns at once; the caller shows the dialog.
        super(owner, false);
        this.accessLevel = accessLevel;
        this.customer = customer;
        setTitle(res.getString("title"));
        jbInit();
        populate();
        setPreferredSize(new Dimension(400, 300));
        pack();
        setLocationRelativeTo(owner);
    }

    private void jbInit() {
        table = new JTable(tableModel);
        // Both columns report Date, so this editor handles every cell.
        table.setDefaultEditor(Date.class, new DateCellEditor(new JABSDateField()));
        // A cell being edited is committed when focus leaves the table, e.g. when a button is
        // clicked.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Editing needs access level 0 and a customer with an ID above 0; the table cells follow
        // the OK button through isCellEditable.
        boolean editable = accessLevel == 0 && customer != null && customer.getID() > 0;
        btnAdd = new JButton(resButtons.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        btnAdd.setEnabled(editable);
        btnDelete = new JButton(resButtons.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        btnDelete.setEnabled(editable);
        btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> actionOK());
        btnOK.setEnabled(editable);
        btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        // Cancel only hides the dialog; the rows are not read again here.
        btnCancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnDelete);
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** Reads the periods of the customer. */
    private void populate() {
        // Pending deletions are forgotten on every reload.
        deleted.clear();
        if (customer == null || customer.getID() <= 0) {
            tableModel.setDataArray(new ArrayList());
            return;
        }
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the periods whose CUSTOMER_ID matches the customer's ID.
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
        try {
            tableModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, TemporaryGarmentRentStop.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // A failed read is handed to the handler and the table is shown empty.
            tableModel.setDataArray(new ArrayList());
        }
    }

    /**
     * Commits the value of a cell being edited into the model, so add, delete and OK work on what
     * was typed.
     */
    private void stopEditing() {
        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    protected void actionAdd() {
        stopEditing();
        // A new period has ID -1, the customer, today as start date and no end date, and is
        // flagged 'I' for insert on OK.
        TemporaryGarmentRentStop stop = new TemporaryGarmentRentStop(-1L);
        stop.setCustomer(customer);
        stop.setStartDate(new Date(System.currentTimeMillis()));
        stop.setDbFlag('I');
        tableModel.addObject(stop);
        // The new last model row is selected at its view position.
        int row = table.convertRowIndexToView(tableModel.getRowCount() - 1);
        table.setRowSelectionInterval(row, row);
    }

    protected void actionDelete() {
        stopEditing();
        int viewRow = table.getSelectedRow();
        if (viewRow < 0) {
            return;
        }
        int row = table.convertRowIndexToModel(viewRow);
        TemporaryGarmentRentStop stop = (TemporaryGarmentRentStop) tableModel.getObjectAt(row);
        // Only a stored period (ID above 0) is remembered for deletion on OK; a period added in
        // this dialog just disappears.
        if (stop.getID() > 0) {
            deleted.add(stop);
        }
        tableModel.removeRow(row);
    }

    /** Every period has a start date, ends not before it starts, and no two periods overlap. */
    private boolean validateRows() {
        ArrayList rows = tableModel.getDataArray();
        for (int i = 0; i < rows.size(); i++) {
            TemporaryGarmentRentStop s1 = (TemporaryGarmentRentStop) rows.get(i);
            // A missing start date and an end date before the start both show the same message.
            if (s1.getStartDate() == null
                    || (s1.getEndDate() != null && ABSUtil.compareSQLDates(s1.getEndDate(), s1.getStartDate()) < 0)) {
                JOptionPane.showMessageDialog(this, res.getString("msgEndBeforeStart"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Each pair of periods is checked once; a second period without a start date is
            // skipped here and reported when the outer loop reaches it.
            for (int j = i + 1; j < rows.size(); j++) {
                TemporaryGarmentRentStop s2 = (TemporaryGarmentRentStop) rows.get(j);
                if (s2.getStartDate() != null && overlap(s1, s2)) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOverlap"), res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the periods share a day; a period without end date lasts indefinitely. */
    private static boolean overlap(TemporaryGarmentRentStop s1, TemporaryGarmentRentStop s2) {
        // Periods overlap unless one ends strictly before the other starts: days 1 to 10 and 10 to
        // 20 share day 10 and overlap, while days 1 to 9 and 10 to 20 do not. A period without an
        // end date never ends before another.
        boolean s1EndsBefore = s1.getEndDate() != null && ABSUtil.compareSQLDates(s1.getEndDate(), s2.getStartDate()) < 0;
        boolean s2EndsBefore = s2.getEndDate() != null && ABSUtil.compareSQLDates(s2.getEndDate(), s1.getStartDate()) < 0;
        return !s1EndsBefore && !s2EndsBefore;
    }

    /** Stores the added, changed and deleted periods. */
    protected void actionOK() {
        stopEditing();
        if (!validateRows()) {
            return;
        }
        try {
            // Deletions are sent first, then inserts and updates.
            for (Iterator it = deleted.iterator(); it.hasNext();) {
                TemporaryGarmentRentStop stop = (TemporaryGarmentRentStop) it.next();
                ProxyAppServer.getInstance().getGarmentMgr().genericDelete(stop.getID(), TemporaryGarmentRentStop.class);
            }
            for (Iterator it = tableModel.getDataArray().iterator(); it.hasNext();) {
                TemporaryGarmentRentStop stop = (TemporaryGarmentRentStop) it.next();
                if (stop.getDbFlag() == 'I') {
                    // The ID returned by the create call is set on the object.
                    stop.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(stop));
                } else if (stop.getDbFlag() == 'U') {
                    ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(stop);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            populate();
            return;
        }
        // After storing, the periods are read again and the dialog is hidden.
        populate();
        setVisible(false);
    }

    /**
     * Only ends a running cell edit; the dialog is not disposed here.
     */
    public void actionDestroy() {
        stopEditing();
    }

    /** Rows of the table: start date and end date, editable while the dialog may change them. */
    private class RentStopTableModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? res.getString("colStartDate") : res.getString("colEndDate");
        }

        public Class getColumnClass(int column) {
            return Date.class;
        }

        public boolean isCellEditable(int row, int column) {
            // Cells can be edited exactly while OK is enabled, which is the same access rule as
            // the buttons.
            return btnOK.isEnabled();
        }

        public Object getValueAt(int row, int column) {
            TemporaryGarmentRentStop stop = (TemporaryGarmentRentStop) getObjectAt(row);
            if (stop == null) {
                return null;
            }
            return column == 0 ? stop.getStartDate() : stop.getEndDate();
        }

        public void setValueAt(Object value, int row, int column) {
            TemporaryGarmentRentStop stop = (TemporaryGarmentRentStop) getObjectAt(row);
            // Any java.util.Date is turned into a java.sql.Date; any other value, e.g. a cleared
            // cell, sets null, so a cleared end date leaves the period open-ended.
            Date date = value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : null;
            if (column == 0) {
                stop.setStartDate(date);
            } else {
                stop.setEndDate(date);
            }
            // Periods still to be inserted keep 'I'; stored ones become 'U'.
            if (stop.getDbFlag() != 'I') {
                stop.setDbFlag('U');
            }
            fireTableCellUpdated(row, column);
        }
    }
}
