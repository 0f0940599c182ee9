/*
 * Shows Cluster objects from the customer manager in a two-column combo box. It loads all
 * clusters, the clusters of one invoice frequency, or the clusters linked to one customer through
 * CustomersPerCluster rows. The first two go through load with a criteria object or null; the
 * customer variant collects the clusters from the link rows itself. Every failure clears the rows
 * before handing the error to ExceptionHandler.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the invoice clusters: code and description. refresh(id) narrows it to the
 * clusters of one invoice frequency.
 */
public class ClusterComboBox extends JABSComboBox {

    private ClusterComboModel cmbModel;

    private ClusterComboBox(ClusterComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Creates a box holding every cluster. */
    public static ClusterComboBox createComboBox() {
        return createComboBox(true);
    }

    /** Without populate the box starts empty. */
    public static ClusterComboBox createComboBox(boolean withPopulate) {
        ClusterComboBox cmb = new ClusterComboBox(new ClusterComboModel());
        if (withPopulate) {
            cmb.refresh();
        }
        return cmb;
    }

    /** Loads every cluster. */
    public void refresh() {
        // Null criteria selects every cluster.
        load(null);
    }

    /** Loads the clusters of the invoice frequency; none for an id of -1 or less. */
    public void refresh(long invoiceFrequencyID) {
        // Zero as well as negative ids give an empty box without any server call.
        if (invoiceFrequencyID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("INVOICEFREQUENCY_ID", 1, Long.valueOf(invoiceFrequencyID), 9);
        load(sc);
    }

    /** Loads the clusters the customer belongs to. */
    public void refreshForCustomersPerCluster(long customerID) {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
            ArrayList links = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, CustomersPerCluster.class);
            ArrayList clusters = new ArrayList();
            // The null check in the loop condition ends the loop at once on a null answer, leaving
            // the box empty.
            for (int i = 0; links != null && i < links.size(); i++) {
                Cluster cl = ((CustomersPerCluster) links.get(i)).getCluster();
                // contains relies on Cluster's equals, so two links to one cluster give a single
                // row only if equals treats the two objects as equal; links without a cluster are
                // skipped.
                if (cl != null && !clusters.contains(cl)) {
                    clusters.add(cl);
                }
            }
            cmbModel.setDataArray(clusters);
        } catch (Exception ex) {
            // Clears the rows before the error is handled, so after a failure the box never keeps
            // rows from an earlier customer.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    private void load(SelectionCriteria sc) {
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Cluster.class));
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: code and description of a cluster. */
    static class ClusterComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Cluster cl = (Cluster) getObjectAt(row);
            if (cl == null) {
                return null;
            }
            return column == 0 ? cl.getCode() : cl.getDescription();
        }
    }
}
