/*
 * A modeless dialog that shows, for one product list line (the presentation's current object),
 * which residual value scheme applies to each reason code, and adds or deletes those pairs on the
 * server at once. The constructor builds a two-column table model over the shared rows list, the
 * two entry combo boxes and the buttons, and then calls load, which replaces rows with the
 * server's list. actionAdd and actionDelete change the server first and touch rows only after that
 * call succeeds, so the table always mirrors what was stored. Add and delete are enabled only when
 * the presentation has access level 0, is not in mode 3, and the line has an ID above zero.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * The residual value schemes of a product list line per reason code: the residual value of an item
 * taken out for the reason is calculated with the scheme given for it instead of the scheme of the
 * line. A saved line's schemes are stored at once (add, delete).
 */
public class ResValSchemePerPLPCReasonCodeDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private JABSPresentationObject presentation;
    private ProductListPerCustomer plpc;
    /**
     * The table's rows, each a ResValSchemePerPLPCReasonCode. load and actionDestroy replace the
     * list object, and the model reads this field on every call, so it follows the replacement.
     */
    private ArrayList rows = new ArrayList();
    private AbstractTableModel model;
    private JTable table;
    private ReasonCodeComboBox cmbReasonCode;
    private ResidualValueSchemeComboBox cmbScheme;

    public ResValSchemePerPLPCReasonCodeDialog(Frame owner, JABSPresentationObject presentation) {
        // The false flag makes the dialog modeless, so the caller is not blocked while it is open.
        super(owner, false);
        this.presentation = presentation;
        this.plpc = (ProductListPerCustomer) presentation.getCurrentObject();
        setTitle(res.getString("titleResValSchemePerReasonCode"));
        // Rows are created on the server as soon as they are added and are linked to plpc, so only
        // a line that is already stored (ID above zero) can take new rows.
        boolean editable = presentation.getAccessLevel() == 0 && presentation.getMode() != 3 && plpc != null && plpc.getID() > 0;

        model = new AbstractTableModel() {
            public int getRowCount() {
                return rows.size();
            }

            public int getColumnCount() {
                return 2;
            }

            public String getColumnName(int column) {
                return column == 0 ? res.getString("colReasonCode") : res.getString("colResidualValueScheme");
            }

            public Object getValueAt(int row, int column) {
                ResValSchemePerPLPCReasonCode r = (ResValSchemePerPLPCReasonCode) rows.get(row);
                if (column == 0) {
                    // Column 0 shows the reason code's code and column 1 the scheme's code. A row
                    // with a missing reference shows null in that cell.
                    return r.getReasonCode() == null ? null : r.getReasonCode().getCode();
                }
                return r.getResidualValueScheme() == null ? null : r.getResidualValueScheme().getCode();
            }
        };
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        cmbReasonCode = ReasonCodeComboBox.createComboBox();
        cmbReasonCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbScheme = ResidualValueSchemeComboBox.createComboBox();
        cmbScheme.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        JButton btnAdd = new JButton(resButtons.getString("btnAdd"));
        btnAdd.setEnabled(editable);
        btnAdd.addActionListener(e -> actionAdd());
        JButton btnDelete = new JButton(resButtons.getString("btnDelete"));
        btnDelete.setEnabled(editable);
        btnDelete.addActionListener(e -> actionDelete());
        // The close button uses the look and feel's OK text. It disposes only when actionClose
        // returns true.
        JButton btnClose = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnClose.addActionListener(e -> {
            if (actionClose()) {
                dispose();
            }
        });

        ABSGridBagPanel entry = new ABSGridBagPanel();
        entry.addComponent(new JLabel(res.getString("colReasonCode")), 1, 1);
        entry.addComponent(cmbReasonCode, 1, 2);
        entry.addComponent(new JLabel(res.getString("colResidualValueScheme")), 2, 1);
        entry.addComponent(cmbScheme, 2, 2);
        entry.addComponent(btnAdd, 2, 3);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnDelete);
        buttons.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(entry, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(480, 320));
        pack();
        setLocationRelativeTo(owner);
        // load runs last because it fires on model, which must exist by then.
        load();
    }

    private void load() {
        // rows is reset first, so a failed or null fetch leaves an empty table rather than the
        // previous rows.
        rows = new ArrayList();
        if (plpc != null && plpc.getID() > 0) {
            try {
                ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getAllResValSchemesPerPLPCReasonCode(plpc.getID());
                if (list != null) {
                    rows = list;
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        model.fireTableDataChanged();
    }

    /** Adds the scheme for the reason code; a reason code has one scheme only. */
    protected void actionAdd() {
        ReasonCode rc = (ReasonCode) cmbReasonCode.getSelectedItem();
        ResidualValueScheme scheme = (ResidualValueScheme) cmbScheme.getSelectedItem();
        if (rc == null || scheme == null) {
            return;
        }
        // The duplicate check compares reason code IDs. For example, if ID 7 is already listed,
        // choosing it again shows the warning and nothing is created. Rows with no reason code are
        // skipped.
        for (int i = 0; i < rows.size(); i++) {
            ResValSchemePerPLPCReasonCode r = (ResValSchemePerPLPCReasonCode) rows.get(i);
            if (r.getReasonCode() != null && r.getReasonCode().getID() == rc.getID()) {
                JOptionPane.showMessageDialog(this, res.getString("msgReasonCodeHasScheme"), res.getString("msgWarning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        ResValSchemePerPLPCReasonCode r = new ResValSchemePerPLPCReasonCode();
        r.setProductListPerCustomer(plpc);
        r.setReasonCode(rc);
        r.setResidualValueScheme(scheme);
        try {
            // The ID returned by the create call is stored on the row, because actionDelete needs
            // it later. If the create throws, the row is never added.
            r.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(r));
            rows.add(r);
            model.fireTableDataChanged();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    protected void actionDelete() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        // The selected view row is used directly as an index into rows. This holds because no
        // sorter or filter is set on the table.
        ResValSchemePerPLPCReasonCode r = (ResValSchemePerPLPCReasonCode) rows.get(row);
        try {
            // The server delete comes first, and the row leaves the list only if that call does
            // not throw.
            ProxyAppServer.getInstance().getContractMgr().genericDelete(r.getID(), ResValSchemePerPLPCReasonCode.class);
            rows.remove(row);
            model.fireTableDataChanged();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /** The changes are stored as they are made, so the dialog may always close. */
    public boolean actionClose() {
        setVisible(false);
        return true;
    }

    public void actionDestroy() {
        // Drops the references to the rows and the presentation. The model is not refreshed here.
        rows = new ArrayList();
        presentation = null;
    }
}
