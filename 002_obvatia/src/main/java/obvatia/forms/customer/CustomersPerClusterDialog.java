package obvatia.forms.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The invoice clusters of a customer (with invoice per activity a customer can be in several):
 * a cluster is chosen and added, a row deleted. The rows are the customer's CustomersPerCluster
 * links; the field that opens the dialog takes them over when it closes (actionsBeforeClosing)
 * and they are saved with the customer.
 */
public class CustomersPerClusterDialog extends ABSSimpleDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private JABSPresentationObject parentPresentation;

    protected CustomersPerClusterTable customersPerClusterTable;
    private ClusterComboBox cmbCluster;
    private JButton btnAdd;
    private JButton btnDelete;

    public CustomersPerClusterDialog(Frame frame, JABSPresentationObject parentPresentation) {
        super(frame);
        this.parentPresentation = parentPresentation;
        setTitleDialog(res.getString("lblCluster_Text"));
        buildDialog();
        setPreferredSize(new Dimension(450, 300));
        pack();
        setLocationRelativeTo(frame);
    }

    private void buildDialog() {
        // The same flag disables the combo box and both buttons; the table has no way of its own
        // to edit rows.
        boolean editable = parentPresentation == null
                || (parentPresentation.getMode() != 3 && parentPresentation.getAccessLevel() == 0);

        customersPerClusterTable = new CustomersPerClusterTable();

        cmbCluster = ClusterComboBox.createComboBox(false);
        cmbCluster.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Runs once while the dialog is built, so the clusters offered follow the frequency
        // selected at that moment.
        refreshClusters();
        JLabel lblCluster = new JLabel(res.getString("lblCluster_Text"));
        lblCluster.setLabelFor(cmbCluster);
        btnAdd = new JButton(resButtons.getString("btnAdd"));
        btnAdd.addActionListener(e -> actionAdd());
        btnDelete = new JButton(resButtons.getString("btnDelete"));
        btnDelete.addActionListener(e -> actionDelete());
        cmbCluster.setEnabled(editable);
        btnAdd.setEnabled(editable);
        btnDelete.setEnabled(editable);

        JPanel addPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addPanel.add(lblCluster);
        addPanel.add(cmbCluster);
        addPanel.add(btnAdd);
        addPanel.add(btnDelete);

        JPanel center = new JPanel(new BorderLayout());
        center.add(addPanel, BorderLayout.NORTH);
        center.add(customersPerClusterTable, BorderLayout.CENTER);
        getContentPane().add(center, BorderLayout.CENTER);
    }

    /** The clusters of the invoice frequency chosen in the customer screen (all without one). */
    private void refreshClusters() {
        InvoiceFrequency freq = null;
        // The frequency is read only when the parent is a JCustomerBasic whose combo box exists;
        // any other parent, or no selection, falls back to the refresh without an ID.
        if (parentPresentation instanceof JCustomerBasic && ((JCustomerBasic) parentPresentation).cmbInvoiceFrequency != null) {
            freq = (InvoiceFrequency) ((JCustomerBasic) parentPresentation).cmbInvoiceFrequency.getSelectedItem();
        }
        if (freq != null) {
            cmbCluster.refresh(freq.getID());
        } else {
            cmbCluster.refresh();
        }
    }

    /** Shows the cluster links of the customer. */
    public void populate(ArrayList customersPerCluster) {
        // Builds a new list instead of showing the caller's, so links flagged D stay in the
        // caller's list but never appear here; a null argument gives an empty table.
        ArrayList rows = new ArrayList();
        if (customersPerCluster != null) {
            for (Iterator it = customersPerCluster.iterator(); it.hasNext();) {
                CustomersPerCluster cpc = (CustomersPerCluster) it.next();
                if (cpc.getDbFlag() != 'D') {
                    rows.add(cpc);
                }
            }
        }
        customersPerClusterTable.populateRows(rows);
    }

    /** Adds the chosen cluster; a cluster is in the list once. */
    protected void actionAdd() {
        Cluster cluster = (Cluster) cmbCluster.getSelectedItem();
        if (cluster == null) {
            return;
        }
        // Duplicates are found by cluster ID, not by object identity, so a link loaded from the
        // server and the combo item for the same cluster still match.
        ArrayList rows = customersPerClusterTable.getTableModel().getDataArray();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            CustomersPerCluster cpc = (CustomersPerCluster) it.next();
            if (cpc.getCluster() != null && cpc.getCluster().getID() == cluster.getID()) {
                JOptionPane.showMessageDialog(this, res.getString("msgClusterAlreadyAdded"), res.getString("msgWarning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        CustomersPerCluster cpc = new CustomersPerCluster(-1L);
        cpc.setCluster(cluster);
        cpc.setDbFlag('I');
        customersPerClusterTable.getTableModel().addObject(cpc);
    }

    protected void actionDelete() {
        int row = customersPerClusterTable.getSelectedModelRow();
        if (row >= 0) {
            // Removes the row only from the table's data list; this dialog sends nothing to the
            // server.
            customersPerClusterTable.getTableModel().removeRow(row);
        }
    }

    /** Called before the dialog closes; false keeps it open. */
    public boolean actionsBeforeClosing() {
        // Always true here, so closing goes ahead; an override returning false keeps the dialog
        // open because actionClose checks it first.
        return true;
    }

    public void actionClose() {
        if (actionsBeforeClosing()) {
            super.actionClose();
        }
    }

    public void actionDestroy() {
        customersPerClusterTable.actionDestroy();
    }

    /** The clusters the customer is in: code and description. */
    protected class CustomersPerClusterTable extends JABSTablePanel {

        CustomersPerClusterTable() {
            super(false, 0);
        }

        protected IABSTableModel initTableModel() {
            return new CustomersPerClusterTableModel();
        }

        /** Rows are added and deleted by the dialog. */
        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            return null;
        }
    }

    /**
     * As a static nested class it cannot reach the dialog's res field, so it loads its own copy of
     * the same bundle.
     */
    static class CustomersPerClusterTableModel extends ABSPOTableModel {

        private transient ABSResourceBundle resCust = ABSResourceBundle.getBundle("Customer_Res");

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? resCust.getString("colCode") : resCust.getString("colDescription");
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CustomersPerCluster cpc = (CustomersPerCluster) getObjectAt(row);
            // A row without a cluster gives null in both columns.
            if (cpc == null || cpc.getCluster() == null) {
                return null;
            }
            // Column 0 is the cluster code; any other column is its description.
            return column == 0 ? cpc.getCluster().getCode() : cpc.getCluster().getDescription();
        }
    }
}
