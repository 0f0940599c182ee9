/*
 * Keeps the survey types of one customer in a non-modal dialog, each with an interval in months
 * and the last and next survey dates. The constructor decides once whether changes go straight to
 * the server or stay in the table. The add, modify and delete buttons fill a row through edit,
 * then either call genericCreate, genericUpdate or genericDelete, or only mark the row with a
 * database flag. In the second case dispose hands the rows back to the parent screen's surveyTypes
 * list. Row labels come from surveyTypeText, which reads the codes of all survey types once per
 * dialog.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.bl.customer.SurveyType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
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
import java.util.Calendar;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The survey types of a customer (CustomerSurveyType): per survey type the interval in months
 * and the dates of the last and the next survey. For a saved customer each change is saved at
 * once; for a customer being added the rows stay on the customer screen and are saved with the
 * customer (ICustomerMgr.addCustomer).
 */
public class CustomerSurveyTypeDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerSurveyType_Res");

    private final JCustomerBasic parentScreen;
    private final Customer customer;
    /**
     * Fixed in the constructor; every action and dispose check it to choose between writing to the
     * server and only changing the table.
     */
    private final boolean saveAtOnce;
    private final SurveyTypesTable table;

    public CustomerSurveyTypeDialog(Frame owner, Customer customer, JCustomerBasic parentScreen, ArrayList surveyTypes) {
        super(owner, false);
        this.parentScreen = parentScreen;
        this.customer = customer;
        // Immediate saving needs a non-null customer with a positive ID and a parent mode other
        // than 1 or 4; a null customer or an ID of 0 always leaves the rows in the table only.
        this.saveAtOnce = customer != null && customer.getID() > 0 && parentScreen.getMode() != 1 && parentScreen.getMode() != 4;
        setTitle(res.getString("titleSurveyTypes") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        table = new SurveyTypesTable();
        // Mode 3 forces access level 1. Any level other than 0 disables add, modify and delete
        // below and stops dispose from writing the rows back.
        table.setAccessLevel(parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        if (saveAtOnce) {
            // Loads the rows through SurveyTypesTable.getCollection, which reads this customer's
            // ID; saveAtOnce guarantees the customer is non-null here.
            table.populate((SelectionCriteria) null);
        } else {
            // A new list holding the same row objects, so additions and removals reach the caller
            // only when dispose copies the rows back, but edit changes the shared objects in
            // place; a null list gives an empty table.
            table.populateRows(surveyTypes == null ? new ArrayList() : new ArrayList(surveyTypes));
        }

        JButton btnAdd = new JButton(res.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnModify = new JButton(res.getString("btnModify"));
        btnModify.addActionListener(e -> actionModify());
        JButton btnDelete = new JButton(res.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnClose = new JButton(res.getString("btnClose"));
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
        setSize(600, 350);
        setLocationRelativeTo(owner);
    }

    /** For a customer being added, the rows become the survey types saved with the customer. */
    public void dispose() {
        // The rows are copied to parentScreen.surveyTypes only when nothing was saved at once and
        // the table was writable; in read-only use the parent's list stays as it was.
        if (!saveAtOnce && table.getAccessLevel() == 0) {
            parentScreen.surveyTypes = new ArrayList(table.getTableModel().getDataArray());
        }
        super.dispose();
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    /**
     * A linear scan comparing survey type IDs, where rows without a survey type never match;
     * actionAdd uses it so a type is offered only while the customer doesn't have it yet.
     */
    private boolean hasSurveyType(SurveyType st) {
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            CustomerSurveyType cst = (CustomerSurveyType) table.getTableModel().getObjectAt(row);
            if (cst != null && cst.getSurveyType() != null && cst.getSurveyType().getID() == st.getID()) {
                return true;
            }
        }
        return false;
    }

    private void actionAdd() {
        try {
            // Fetches all survey types on every click, and a null result counts as none.
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, SurveyType.class);
            ArrayList offered = new ArrayList();
            for (int i = 0; all != null && i < all.size(); i++) {
                SurveyType st = (SurveyType) all.get(i);
                if (!hasSurveyType(st)) {
                    offered.add(new Choice(st));
                }
            }
            // When no type is left to offer, only a message appears and nothing is added.
            if (offered.isEmpty()) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoMoreSurveyTypes"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Choice objects make the list show surveyTypeText while the selection still carries
            // the SurveyType; the first is preselected, and null means the user cancelled.
            Object choice = JOptionPane.showInputDialog(this, res.getString("colSurveyType"), getTitle(), JOptionPane.QUESTION_MESSAGE, null,
                    offered.toArray(), offered.get(0));
            if (choice == null) {
                return;
            }
            CustomerSurveyType cst = new CustomerSurveyType();
            cst.setCustomer(customer);
            cst.setSurveyType(((Choice) choice).surveyType);
            // The new row reaches the table only when edit returns true, so cancelling the form
            // discards it.
            if (!edit(cst)) {
                return;
            }
            if (saveAtOnce) {
                // The row is saved first and takes the returned ID; if genericCreate throws, the
                // handler runs and the row is never added to the table.
                cst.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(cst));
            } else {
                cst.setDbFlag('I');
            }
            table.getTableModel().addObject(cst);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private void actionModify() {
        int row = table.getSelectedModelRow();
        if (row < 0) {
            return;
        }
        CustomerSurveyType cst = (CustomerSurveyType) table.getTableModel().getObjectAt(row);
        if (!edit(cst)) {
            return;
        }
        try {
            if (saveAtOnce) {
                ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(cst);
            } else if (cst.getDbFlag() != 'I') {
                cst.setDbFlag('U');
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
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteSurveyType"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        CustomerSurveyType cst = (CustomerSurveyType) table.getTableModel().getObjectAt(row);
        try {
            // The server delete runs only for a stored row with a positive ID. removeRow comes
            // after it, so a failing delete leaves the row in the table.
            if (saveAtOnce && cst.getID() > 0) {
                ProxyAppServer.getInstance().getCustomerMgr().genericDelete(cst.getID(), CustomerSurveyType.class);
            }
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Edits the interval (months) and the last survey date; the next survey date follows from
     * them unless one is entered. False when cancelled.
     */
    private boolean edit(CustomerSurveyType cst) {
        JABSNumberTextField txtInterval = new JABSNumberTextField(4);
        txtInterval.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtInterval.setValue(cst.getSurveyInterval());
        JABSDateField dfLast = new JABSDateField();
        dfLast.setDate(cst.getLastSurveyDate());
        JABSDateField dfNext = new JABSDateField();
        dfNext.setDate(cst.getNextSurveyDate());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colSurveyType") + ": " + surveyTypeText(cst.getSurveyType())), 1, 1, 2, 1);
        panel.addComponent(new JLabel(res.getString("colInterval")), 2, 1);
        panel.addComponent(txtInterval, 2, 2);
        panel.addComponent(new JLabel(res.getString("colLastSurveyDate")), 3, 1);
        panel.addComponent(dfLast, 3, 2);
        panel.addComponent(new JLabel(res.getString("colNextSurveyDate")), 4, 1);
        panel.addComponent(dfNext, 4, 2);
        // Anything but OK returns false before a field is read, so cst stays unchanged.
        if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        cst.setSurveyInterval((int) txtInterval.getValue());
        // An empty last-date field clears the stored last survey date.
        cst.setLastSurveyDate(dfLast.isFilled() ? dfLast.getSQLDate() : null);
        if (dfNext.isFilled()) {
            cst.setNextSurveyDate(dfNext.getSQLDate());
        } else if (cst.getLastSurveyDate() != null && cst.getSurveyInterval() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(cst.getLastSurveyDate());
            cal.add(Calendar.MONTH, cst.getSurveyInterval());
            cst.setNextSurveyDate(new java.sql.Date(cal.getTimeInMillis()));
        } else {
            cst.setNextSurveyDate(null);
        }
        return true;
    }

    /** The codes of the survey types by key (a customer's lines hold only the key), read once per dialog. */
    private java.util.HashMap<Long, String> surveyTypeCodes;

    /**
     * The object's own code wins. When it is null, the cache is filled once with a single
     * genericGetAll; if that throws, the map stays empty but non-null, so there is no retry.
     */
    private String surveyTypeText(SurveyType st) {
        if (st == null) {
            return "";
        }
        if (st.getCode() != null) {
            return st.getCode();
        }
        if (surveyTypeCodes == null) {
            surveyTypeCodes = new java.util.HashMap<Long, String>();
            try {
                ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, SurveyType.class);
                for (int i = 0; all != null && i < all.size(); i++) {
                    SurveyType t = (SurveyType) all.get(i);
                    surveyTypeCodes.put(Long.valueOf(t.getID()), t.getCode());
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        // An ID missing from the cache or mapped to a null code is shown as the plain number.
        String code = surveyTypeCodes.get(Long.valueOf(st.getID()));
        return code != null ? code : String.valueOf(st.getID());
    }

    /** A survey type as offered in the choice. */
    private class Choice {
        final SurveyType surveyType;

        Choice(SurveyType surveyType) {
            this.surveyType = surveyType;
        }

        /**
         * showInputDialog displays each choice by toString, so this gives the list its text.
         */
        public String toString() {
            return surveyTypeText(surveyType);
        }
    }

    /**
     * There is no data entry form, so rows change only through the dialog's own buttons.
     */
    class SurveyTypesTable extends JABSTablePanel {

        SurveyTypesTable() {
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            setDelFromDatabase(false);
            setTitle(res.getString("titleSurveyTypes"));
        }

        /**
         * Ignores conditions and always selects by this dialog's customer ID; a null result
         * becomes an empty list.
         */
        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, CustomerSurveyType.class);
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new SurveyTypesTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class SurveyTypesTableModel extends ABSPOTableModel {

        /**
         * The order of these keys must match the cases in getColumnClass and getValueAt.
         */
        private final String[] keys = {"colSurveyType", "colInterval", "colLastSurveyDate", "colNextSurveyDate"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        /**
         * Column 0 is text, 1 an Integer, and every later column a date, matching what getValueAt
         * returns.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
                return String.class;
            case 1:
                return Integer.class;
            default:
                return java.sql.Date.class;
            }
        }

        public Object getValueAt(int row, int column) {
            CustomerSurveyType cst = (CustomerSurveyType) getObjectAt(row);
            if (cst == null) {
                return null;
            }
            switch (column) {
            case 0:
                // Goes through surveyTypeText, so rows holding only the survey type's key still
                // show a code.
                return surveyTypeText(cst.getSurveyType());
            case 1:
                return Integer.valueOf(cst.getSurveyInterval());
            case 2:
                return cst.getLastSurveyDate();
            default:
                return cst.getNextSurveyDate();
            }
        }
    }
}
