/*
 * Builds a modal dialog that lists pack contents in a read-only table above an OK button. The
 * table has five columns: product code, description, size code, finishing method code and amount.
 * The anonymous table model reads straight from the list handed to the constructor, so each row is
 * the element at the same index. The constructor ends by showing the dialog, so the call returns
 * only after the user closes it.
 */
package obvatia.forms.customer;

import obvatia.bl.product.PackContents;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * Tells that contents of a pack are not in the customer's product list: product, size, finishing
 * method and amount of each. The dialog shows itself when made.
 */
public class JMissingPackContentsDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    public JMissingPackContentsDialog(Frame owner, final ArrayList packContents) {
        // The dialog is modal: the setVisible call at the end does not return until OK or the
        // window close disposes the dialog.
        super(owner, true);
        setTitle(res.getString("titleMissingPackContents"));

        JTable table = new JTable(new AbstractTableModel() {
            private final String[] keys = {"colPackProduct", "colPackProductDescription", "colPackSize", "colPackFinishingMethod",
                    "colPackAmount"};

            public int getRowCount() {
                // A null list gives an empty table rather than an exception, so getValueAt is
                // never asked for a row.
                return packContents == null ? 0 : packContents.size();
            }

            public int getColumnCount() {
                return keys.length;
            }

            public String getColumnName(int column) {
                return res.getString(keys[column]);
            }

            public Class getColumnClass(int column) {
                // Only the amount column is typed Integer, so the table renders it as a
                // right-aligned number; the code columns stay text.
                return column == 4 ? Integer.class : String.class;
            }

            public Object getValueAt(int row, int column) {
                // Every element must be a PackContents; any other type fails this cast when the
                // row is painted.
                PackContents pc = (PackContents) packContents.get(row);
                switch (column) {
                case 0:
                    // A missing product, size or finishing method gives an empty cell instead of
                    // failing.
                    return pc.getProduct() == null ? null : pc.getProduct().getCode();
                case 1:
                    return pc.getProduct() == null ? null : pc.getProduct().getDescription();
                case 2:
                    return pc.getSizeDefinition() == null ? null : pc.getSizeDefinition().getCode();
                case 3:
                    return pc.getFinishingMethod() == null ? null : pc.getFinishingMethod().getCode();
                default:
                    return Integer.valueOf(pc.getAmount());
                }
            }
        });

        // The caption comes from the look and feel, so it matches the OK button of the standard
        // option panes.
        JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JLabel(res.getString("msgMissingPackContents")), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The preferred size is set before pack, so pack sizes the dialog to 550 by 300 rather
        // than to the table's own size.
        setPreferredSize(new Dimension(550, 300));
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
