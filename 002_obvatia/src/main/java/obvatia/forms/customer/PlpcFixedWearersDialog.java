/*
 * Modal dialog that edits, in place, the fixed-wearer list of the product list line that is the
 * presentation's current object. The anonymous table model reads and writes the same ArrayList
 * that the line holds, so edits, additions and deletions reach the line at once, and each one
 * flags the presentation as changed. OK only commits a running cell edit and closes. Cost centers
 * come from a combo box filled once from the server, and start dates from a date field editor.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.table.DateCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * The fixed numbers of wearers and changes of a product list line, from a start date on, per cost
 * center (or for the whole line): invoiced instead of the real numbers. The rows are edited in the
 * table and saved with the line.
 */
public class PlpcFixedWearersDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private JABSPresentationObject presentation;
    private ProductListPerCustomer plpc;
    private ArrayList rows;
    private boolean editable;
    private AbstractTableModel model;
    private JTable table;

    public PlpcFixedWearersDialog(JABSPresentationObject presentation) {
        super(presentation.getParentFrame(), true);
        this.presentation = presentation;
        this.plpc = (ProductListPerCustomer) presentation.getCurrentObject();
        // Editable only at access level 0 and when the mode is not 3; this flag governs both the
        // cells and the add and delete buttons.
        this.editable = presentation.getAccessLevel() == 0 && presentation.getMode() != 3;
        setTitle(res.getString("titleFixedWearers"));
        rows = plpc.getAllPlpcFixedWearers();
        // A line without a list gets a new empty list attached to it, so rows added here are kept
        // by the line.
        if (rows == null) {
            rows = new ArrayList();
            plpc.setAllPlpcFixedWearers(rows);
        }

        model = new AbstractTableModel() {
            // The columns are cost center, start date, number of wearers and number of changes;
            // these keys also serve as the header resource names.
            private final String[] keys = {"colFixedWearersCostCenter", "colFixedWearersStartDate", "colFixedWearersNumber",
                    "colFixedWearersChanges"};

            public int getRowCount() {
                return rows.size();
            }

            public int getColumnCount() {
                return keys.length;
            }

            public String getColumnName(int column) {
                return res.getString(keys[column]);
            }

            public Class getColumnClass(int column) {
                switch (column) {
                case 1:
                    return Date.class;
                case 2:
                case 3:
                    return Integer.class;
                default:
                    return Object.class;
                }
            }

            // All cells share one editable flag, fixed when the dialog is built.
            public boolean isCellEditable(int row, int column) {
                return editable;
            }

            public Object getValueAt(int row, int column) {
                PlpcFixedWearers fw = (PlpcFixedWearers) rows.get(row);
                switch (column) {
                case 0:
                    // The code is shown rather than the CostCenter object; no cost center means
                    // the row covers the whole line.
                    return fw.getCostCenter() == null ? null : fw.getCostCenter().getCode();
                case 1:
                    return fw.getStartDate();
                case 2:
                    return Integer.valueOf(fw.getNrOfWearers());
                default:
                    return Integer.valueOf(fw.getNrOfChanges());
                }
            }

            public void setValueAt(Object value, int row, int column) {
                PlpcFixedWearers fw = (PlpcFixedWearers) rows.get(row);
                switch (column) {
                case 0:
                    // Anything that is not a CostCenter, such as the empty first entry of the box,
                    // clears the cost center.
                    fw.setCostCenter(value instanceof CostCenter ? (CostCenter) value : null);
                    break;
                case 1:
                    // A java.util.Date from the editor becomes a java.sql.Date with the same
                    // milliseconds.
                    fw.setStartDate(value == null ? null
                            : value instanceof Date ? (Date) value : new Date(((java.util.Date) value).getTime()));
                    break;
                case 2:
                    // A blank or non-numeric value is stored as 0.
                    fw.setNrOfWearers(value instanceof Number ? ((Number) value).intValue() : 0);
                    break;
                default:
                    fw.setNrOfChanges(value instanceof Number ? ((Number) value).intValue() : 0);
                    break;
                }
                // Rows flagged 'I' keep that flag after edits; any other row becomes 'U'.
                if (fw.getDbFlag() != 'I') {
                    fw.setDbFlag('U');
                }
                PlpcFixedWearersDialog.this.presentation.setSomethingChanged(true);
                fireTableRowsUpdated(row, row);
            }
        };
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 is edited with the cost center box and column 1 with a date field; the number
        // columns use the default editor that JTable gives numbers.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(createCostCenterBox()));
        table.getColumnModel().getColumn(1).setCellEditor(new DateCellEditor(new JABSDateField()));

        JButton btnAdd = new JButton(resButtons.getString("btnAdd"));
        btnAdd.setEnabled(editable);
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnDelete = new JButton(resButtons.getString("btnDelete"));
        btnDelete.setEnabled(editable);
        btnDelete.addActionListener(e -> actionDelete());
        JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> {
            // A cell that is still being edited is committed before the dialog closes, so its last
            // value is not lost.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnDelete);
        buttons.add(btnOK);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The preferred size of 520 by 300 pixels is what pack then uses to size the dialog.
        setPreferredSize(new Dimension(520, 300));
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** The cost centers a row may be for (none: the whole line). */
    private JComboBox createCostCenterBox() {
        JComboBox box = new JComboBox();
        // The null first item lets the user pick no cost center.
        box.addItem(null);
        try {
            // Every cost center is loaded, with no conditions.
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, CostCenter.class);
            for (int i = 0; all != null && i < all.size(); i++) {
                box.addItem(all.get(i));
            }
        } catch (Exception ex) {
            // On failure the error is reported and the box offers only the empty choice.
            ExceptionHandler.handle(ex);
        }
        box.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Cost centers show their code; the null item is drawn as the default renderer
                // draws null.
                return super.getListCellRendererComponent(list, value instanceof CostCenter ? ((CostCenter) value).getCode() : value, index,
                        isSelected, cellHasFocus);
            }
        });
        return box;
    }

    private void actionAdd() {
        PlpcFixedWearers fw = new PlpcFixedWearers();
        fw.setProductListPerCustomer(plpc);
        // A new row starts with today's date and no cost center, flagged 'I'.
        fw.setStartDate(new Date(System.currentTimeMillis()));
        fw.setDbFlag('I');
        rows.add(fw);
        presentation.setSomethingChanged(true);
        // The whole table is refreshed because the row count changed.
        model.fireTableDataChanged();
    }

    /** Drops the selected row; the line is saved with the rows that remain. */
    private void actionDelete() {
        int row = table.getSelectedRow();
        // Nothing happens when no row is selected.
        if (row < 0) {
            return;
        }
        // The row is removed from the list outright rather than flagged, whatever its current
        // flag.
        rows.remove(row);
        presentation.setSomethingChanged(true);
        model.fireTableDataChanged();
    }
}
