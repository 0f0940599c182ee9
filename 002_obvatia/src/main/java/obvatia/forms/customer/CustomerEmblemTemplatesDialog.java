/*
 * Lists, adds, changes and deletes a customer's emblem templates in a non-modal dialog. Each
 * change is stored through the garment manager at once, and the table model is updated afterwards.
 * Add and Modify share the edit form, which loops until the code is non-empty and unique among the
 * rows shown. The save helper decides between create and update. The table model also lets the
 * four flag columns be switched in place, storing each switch at once.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSStringTextField;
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
 * The emblem templates of a customer: code, description and whether the template is active,
 * embroidered, prints a name label and is rented. Add and Modify edit these, Delete removes a
 * template; the flags can also be switched in the table. Each change is saved at once through the
 * garment manager. The emblems of a template are kept on the template itself, not here.
 */
public class CustomerEmblemTemplatesDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerEmblemTemplates_Res");

    private final Customer customer;
    private final TemplatesTable table;

    /**
     * Passes false as the modal flag, so the dialog does not block its owner. The parent screen is
     * used only for its mode and access level.
     */
    public CustomerEmblemTemplatesDialog(Frame owner, Customer customer, JCustomerBasic parentScreen) {
        super(owner, false);
        this.customer = customer;
        setTitle(res.getString("titleEmblemTemplates") + (customer == null ? "" : " - " + customer.getNumber() + " " + customer.getName()));

        boolean saved = customer != null && customer.getID() > 0;
        table = new TemplatesTable();
        // Forces read-only access (1) for an unsaved customer or a parent in mode 3; otherwise it
        // uses the parent's own access level.
        table.setAccessLevel(!saved || parentScreen.getMode() == 3 ? 1 : parentScreen.getAccessLevel());
        // Only a saved customer's templates are loaded; for an unsaved customer the table stays
        // empty.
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
        // Add, Modify and Delete are enabled only at access level 0; the same check decides
        // whether flags can be switched in the table.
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
        setSize(700, 400);
        setLocationRelativeTo(owner);
    }

    public void actionDestroy() {
        table.actionDestroy();
    }

    /**
     * A create returns the new ID, which is set on the template so later updates and deletes refer
     * to the stored record. Exceptions are passed to the caller, which reports them.
     */
    private void save(EmblemTemplate et, boolean isNew) throws Exception {
        if (isNew) {
            et.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(et));
        } else {
            ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(et);
        }
    }

    private void actionAdd() {
        // A new template belongs to this dialog's customer and starts out active.
        EmblemTemplate et = new EmblemTemplate();
        et.setCustomer(customer);
        et.setActive(true);
        if (!edit(et)) {
            return;
        }
        try {
            save(et, true);
            // The row is added only after the create succeeded.
            table.getTableModel().addObject(et);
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
        EmblemTemplate et = (EmblemTemplate) table.getTableModel().getObjectAt(row);
        // edit writes into the row object only when OK is pressed with valid input; Cancel leaves
        // it unchanged.
        if (!edit(et)) {
            return;
        }
        try {
            save(et, false);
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
        if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteTemplate"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        EmblemTemplate et = (EmblemTemplate) table.getTableModel().getObjectAt(row);
        try {
            // Deletes by ID and class on the server, and removes the row only if that call did not
            // throw.
            ProxyAppServer.getInstance().getGarmentMgr().genericDelete(et.getID(), EmblemTemplate.class);
            table.getTableModel().removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Compares codes ignoring case among the rows currently in the table, skipping the edited
     * template by identity. For example, "ab" clashes with an existing "AB".
     */
    private boolean codeUsed(EmblemTemplate edited, String code) {
        for (int row = 0; row < table.getTableModel().getRowCount(); row++) {
            EmblemTemplate other = (EmblemTemplate) table.getTableModel().getObjectAt(row);
            if (other != null && other != edited && code.equalsIgnoreCase(other.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the form from the template's current values and shows it until Cancel or valid input.
     * The code is trimmed and must be non-empty and unused. Only then are all fields written into
     * et and true returned.
     */
    private boolean edit(EmblemTemplate et) {
        JABSStringTextField txtCode = new JABSStringTextField(20);
        txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtCode.setText(et.getCode());
        JABSStringTextField txtDescription = new JABSStringTextField(80);
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtDescription.setText(et.getDescription());
        JABSCheckBox cbActive = new JABSCheckBox(res.getString("colActive"));
        cbActive.setSelected(et.isActive());
        JABSCheckBox cbEmbroidery = new JABSCheckBox(res.getString("colEmbroidery"));
        cbEmbroidery.setSelected(et.isEmbroidery());
        JABSCheckBox cbPrintNameLabel = new JABSCheckBox(res.getString("colPrintNameLabel"));
        cbPrintNameLabel.setSelected(et.isPrintNameLabel());
        JABSCheckBox cbRentEmblem = new JABSCheckBox(res.getString("colRentEmblem"));
        cbRentEmblem.setSelected(et.isRentEmblem());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addComponent(new JLabel(res.getString("colCode")), 1, 1);
        panel.addComponent(txtCode, 1, 2);
        panel.addComponent(new JLabel(res.getString("colDescription")), 2, 1);
        panel.addComponent(txtDescription, 2, 2);
        panel.addComponent(cbActive, 3, 2);
        panel.addComponent(cbEmbroidery, 4, 2);
        panel.addComponent(cbPrintNameLabel, 5, 2);
        panel.addComponent(cbRentEmblem, 6, 2);
        while (true) {
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
            // A null text counts as empty, and surrounding spaces are removed before the checks
            // and before storing the code.
            String code = txtCode.getText() == null ? "" : txtCode.getText().trim();
            if (code.length() == 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgFillCode"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            if (codeUsed(et, code)) {
                JOptionPane.showMessageDialog(this, res.getString("msgCodeUsed"), getTitle(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            et.setCode(code);
            // The description is stored as typed, without trimming or checks.
            et.setDescription(txtDescription.getText());
            et.setActive(cbActive.isSelected());
            et.setEmbroidery(cbEmbroidery.isSelected());
            et.setPrintNameLabel(cbPrintNameLabel.isSelected());
            et.setRentEmblem(cbRentEmblem.isSelected());
            return true;
        }
    }

    /**
     * Table panel whose rows are the templates of the dialog's customer; adding and deleting go
     * through the dialog's buttons.
     */
    class TemplatesTable extends JABSTablePanel {

        TemplatesTable() {
            super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
            setDelFromDatabase(false);
            setTitle(res.getString("titleEmblemTemplates"));
        }

        /**
         * Ignores the conditions passed in and always loads by the customer ID. It returns an
         * empty list instead of null.
         */
        public Collection getCollection(SelectionCriteria conditions) throws Exception {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            ArrayList all = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, EmblemTemplate.class);
            return all == null ? new ArrayList() : all;
        }

        protected IABSTableModel initTableModel() {
            return new TemplatesTableModel();
        }

        /**
         * No data entry dialog is provided, because editing goes through edit.
         */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    class TemplatesTableModel extends ABSPOTableModel {

        private final String[] keys = {"colCode", "colDescription", "colActive", "colEmbroidery", "colPrintNameLabel", "colRentEmblem"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // Columns 0 and 1 are code and description; columns 2 to 5 are the four flags, shown
            // as checkboxes.
            return column < 2 ? String.class : Boolean.class;
        }

        public boolean isCellEditable(int row, int column) {
            // Only the flag columns can be edited, and only at access level 0.
            return column >= 2 && table.getAccessLevel() == 0;
        }

        public Object getValueAt(int row, int column) {
            EmblemTemplate et = (EmblemTemplate) getObjectAt(row);
            if (et == null) {
                return null;
            }
            switch (column) {
            case 0:
                return et.getCode();
            case 1:
                return et.getDescription();
            case 2:
                return Boolean.valueOf(et.isActive());
            case 3:
                return Boolean.valueOf(et.isEmbroidery());
            case 4:
                return Boolean.valueOf(et.isPrintNameLabel());
            default:
                return Boolean.valueOf(et.isRentEmblem());
            }
        }

        /** A switched flag is saved at once. */
        public void setValueAt(Object value, int row, int column) {
            // Handles a flag switched in the table. Values that are not Boolean, and the code and
            // description columns, are ignored without saving.
            EmblemTemplate et = (EmblemTemplate) getObjectAt(row);
            if (et == null || !(value instanceof Boolean)) {
                return;
            }
            boolean b = ((Boolean) value).booleanValue();
            switch (column) {
            case 2:
                et.setActive(b);
                break;
            case 3:
                et.setEmbroidery(b);
                break;
            case 4:
                et.setPrintNameLabel(b);
                break;
            case 5:
                et.setRentEmblem(b);
                break;
            default:
                return;
            }
            try {
                // The switched flag is stored as an update at once; a failure is reported through
                // the exception handler.
                save(et, false);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            // Repaints the row after the save attempt, so the table shows the template's current
            // flags.
            fireTableRowsUpdated(row, row);
        }
    }
}
