/*
 * Shows the price rows of one JGenericPriceField in a table edited in place inside a dialog, with
 * Add, Delete, OK and Cancel buttons in the tool panel. New rows come from field.createPriceObject
 * and deletions go through field.deletePrice. OK validates every row against the others with
 * field.checkOverlap, flags the kept rows for update and hands the whole list to field.saveChanges
 * before hiding the dialog. Every action first stops a running cell edit so the value being typed
 * reaches the model, and whether the ratification columns appear is read once for all tables.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.IPriceParent;
import obvatia.models.customer.GenericPriceTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.table.DateCellEditor;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.RealCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The history of the prices of one price type of a JGenericPriceField: a row per start date,
 * edited in the table. OK checks the rows and hands them to the field, which saves them
 * (JGenericPriceField.saveChanges); Cancel drops the changes.
 */
public class GenericPriceTable extends JABSTablePanel {

    /** Whether the prices are ratified (columns 6 to 8: ratification date, user and time). */
    protected static boolean hasPriceRatification = readPriceRatification();

    protected transient ABSResourceBundle resPrices = ABSResourceBundle.getBundle("Prices_Res");

    /**
     * OK and Cancel only hide this dialog; they never dispose it.
     */
    protected JDialog dialog;
    protected JGenericPriceField field;
    protected IPriceParent parentPO;

    private JButton btnAddPrice;
    private JButton btnDeletePrice;
    private JButton btnOK;
    private JButton btnCancelPrices;

    protected GenericPriceTable(JDialog dialog, JGenericPriceField field) {
        super(false, 0);
        this.dialog = dialog;
        this.field = field;
        setDelFromDatabase(false);

        btnAddPrice = new JButton(resButtons.getString("btnAdd"));
        btnAddPrice.addActionListener(e -> actionAddPrice());
        btnDeletePrice = new JButton(resButtons.getString("btnDelete"));
        btnDeletePrice.addActionListener(e -> actionDeletePrice());
        btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> actionOK());
        btnCancelPrices = new JButton(resButtons.getString("btn_Cancel"));
        btnCancelPrices.addActionListener(e -> actionCancelPrices());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAddPrice);
        buttons.add(btnDeletePrice);
        buttons.add(btnOK);
        buttons.add(btnCancelPrices);
        addToolPanel.add(buttons);
    }

    /**
     * Runs once when the class is loaded. A failure is only logged and treated as no ratification,
     * so the table then has six columns.
     */
    private static boolean readPriceRatification() {
        try {
            return ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "PRICERATIFICATION");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }

    public void setParentPO(IPriceParent parentPO) {
        this.parentPO = parentPO;
    }

    public IPriceParent getParentPO() {
        return parentPO;
    }

    /**
     * Access level 0 is the only one that enables Add, Delete and OK; Cancel stays enabled so the
     * dialog can always be closed. The null check guards calls made before the buttons are
     * created.
     */
    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(accessLevel);
        if (btnAddPrice != null) {
            btnAddPrice.setEnabled(accessLevel == 0);
            btnDeletePrice.setEnabled(accessLevel == 0);
            btnOK.setEnabled(accessLevel == 0);
        }
    }

    protected IABSTableModel initTableModel() {
        return new GenericPriceTableModel();
    }

    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        // The indexes are model columns; 6 to 8 are added only with ratification, so otherwise
        // those model columns are not shown.
        tcm.addColumn(new TableColumn(0, 130)); // start date
        tcm.addColumn(new TableColumn(1, 115));
        tcm.addColumn(new TableColumn(2, 135));
        tcm.addColumn(new TableColumn(3, 210));
        tcm.addColumn(new TableColumn(4, 135));
        tcm.addColumn(new TableColumn(5, 210));
        if (hasPriceRatification) {
            tcm.addColumn(new TableColumn(6, 130));
            tcm.addColumn(new TableColumn(7, 135));
            tcm.addColumn(new TableColumn(8, 210));
        }
        return tcm;
    }

    protected void configureTable() {
        // Turned off so an edit is not ended when the focus moves, for example to a button; every
        // action therefore ends the edit itself through stopEditing.
        table.putClientProperty("terminateEditOnFocusLost", false);
        // The start date in column 0 and the ratification date in column 6 get date editors, and
        // all Double columns share the real-number editor.
        table.setCellEditor(0, new DateCellEditor(new JABSDateField()));
        table.setDefaultEditor(Double.class, RealCellEditor.createRealCellEditor(7, 3));
        if (hasPriceRatification) {
            table.setCellEditor(6, new DateCellEditor(new JABSDateField()));
        }
    }

    /** The rows are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    protected void actionAddPrice() {
        stopEditing();
        // The field builds the new price object, which is appended as the last model row.
        GenericPrice gp = field.createPriceObject();
        tableModel.addObject(gp);
        int row = tableModel.getRowCount() - 1;
        // The model row is converted to a view row because the table may sort; a row not in the
        // view (-1) is not selected.
        int viewRow = table.convertRowIndexToView(row);
        if (viewRow >= 0) {
            table.setRowSelectionInterval(viewRow, viewRow);
        }
    }

    protected void actionDeletePrice() {
        // Read before stopEditing, while the selection is still the row the user chose.
        int row = getSelectedModelRow();
        stopEditing();
        if (row < 0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, resButtons.getString("msgDeleteRecord"), resButtons.getString("msgConfirmation"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        GenericPrice gp = (GenericPrice) tableModel.getObjectAt(row);
        try {
            field.deletePrice(gp);
            // The row is removed only when it still holds the same object after deletePrice; if
            // the model changed meanwhile, the table is just redrawn from it.
            if (tableModel.getObjectAt(row) == gp) {
                tableModel.removeRow(row);
            } else {
                tableModel.fireTableDataChanged();
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * The rows are right when every price has a start date, no price is negative and no two
     * prices overlap (JGenericPriceField.checkOverlap).
     */
    protected boolean validateRows() {
        // A model with no list counts as valid, so OK then hands a null list to saveChanges.
        ArrayList rows = tableModel.getDataArray();
        if (rows == null) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            GenericPrice gp = (GenericPrice) rows.get(i);
            // A null start date or a negative price stops at the first such row; a price of zero
            // is allowed.
            if (gp.getStartDate() == null || gp.getPrice() < 0) {
                JOptionPane.showMessageDialog(this, resPrices.getString("msgPriceNotValid"), resPrices.getString("Warning"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // Every pair is compared once: rows A, B and C give A-B, A-C and B-C. checkOverlap
            // returning false means the two prices overlap.
            for (int j = i + 1; j < rows.size(); j++) {
                if (!field.checkOverlap(gp, (GenericPrice) rows.get(j))) {
                    JOptionPane.showMessageDialog(this, resPrices.getString("msgPricesOverlap"), resPrices.getString("Warning"),
                            JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }

    /** Hands the checked rows to the field, which saves them, and closes the dialog. */
    protected void actionOK() {
        stopEditing();
        if (!validateRows()) {
            return;
        }
        ArrayList rows = tableModel.getDataArray();
        // After any edit, every row that is neither inserted nor deleted is flagged U, unchanged
        // rows included, so saveChanges gets them all as updates. Without edits the flags stay as
        // they are.
        if (tableModel.isAnythingEdited() && rows != null) {
            for (Iterator it = rows.iterator(); it.hasNext();) {
                GenericPrice gp = (GenericPrice) it.next();
                if (gp.getDbFlag() != 'I' && gp.getDbFlag() != 'D') {
                    gp.setDbFlag('U');
                }
            }
        }
        try {
            // On failure the dialog stays open with the edits, so the user can correct them and
            // press OK again.
            field.saveChanges(rows);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
        dialog.setVisible(false);
    }

    /** Drops the changes: the prices are read again when the dialog opens. */
    protected void actionCancelPrices() {
        // Ends a running edit first so the editor does not stay open in the hidden dialog.
        stopEditing();
        dialog.setVisible(false);
    }

    private void stopEditing() {
        // stopCellEditing can refuse an invalid value, which leaves the edit open and the typed
        // value out of the model.
        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }
}
