/*
 * Lists the container types and quantities for the stops of one distribution point and writes
 * every change to the delivery manager at once. The add and delete buttons create and delete rows
 * on the server, and a quantity typed into the table is updated on the server from setValueAt.
 * setDistributionPoint sets the point and reloads, and getCollection fetches the rows, returning
 * none while no saved point is set. Because rows are edited in place, no data-entry dialog is
 * made.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.bl.delivery.ContainerType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The containers delivered at each stop of a consumption point: container type and quantity. Add
 * offers the container types not listed yet; the quantity is edited in the table; each change is
 * saved at once.
 */
public class ContainersPerStopTable extends JABSTablePanel {

    /**
     * Not read by ContainersPerStopTableModel, which loads its own bundle.
     */
    private transient ABSResourceBundle resCPS = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private DistributionPoint distributionPoint;
    private JButton btnAddContainer;
    private JButton btnDeleteContainer;

    public ContainersPerStopTable() {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        setDelFromDatabase(true);
        setTitle(resCPS.getString("titleContainersPerStops"));
        btnAddContainer = new JButton(resButtons.getString("btnAdd"));
        btnAddContainer.addActionListener(e -> actionAddContainer());
        btnDeleteContainer = new JButton(resButtons.getString("btnDelete"));
        btnDeleteContainer.addActionListener(e -> actionDeleteContainer());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(btnAddContainer);
        buttons.add(btnDeleteContainer);
        // The two buttons sit in addToolPanel from the base panel, next to the show-columns, print
        // and refresh buttons requested in the super call.
        addToolPanel.add(buttons);
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(accessLevel);
        // Guards calls made before the constructor has created the buttons; only access level 0
        // enables them, the same level at which the quantity cell is editable.
        if (btnAddContainer != null) {
            btnAddContainer.setEnabled(accessLevel == 0);
            btnDeleteContainer.setEnabled(accessLevel == 0);
        }
    }

    /** Shows the containers of the stops of the consumption point. */
    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
        // A null criteria is passed because getCollection filters by the stored point only.
        populate((SelectionCriteria) null);
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        // A point that is null or not saved yet (ID zero or below) shows an empty table without a
        // server call.
        if (distributionPoint == null || distributionPoint.getID() <= 0) {
            return new ArrayList();
        }
        return ProxyAppServer.getInstance().getDeliveryMgr().getAllContainersPerStopForGrid(distributionPoint.getID());
    }

    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getDeliveryMgr().genericDelete(id, ContainersPerStop.class);
    }

    /** Adds a container type not listed yet, with quantity 1. */
    protected void actionAddContainer() {
        if (distributionPoint == null) {
            return;
        }
        try {
            // All container types are fetched and those already in a row are dropped, so each type
            // appears at most once per point; when none are left, no choice is shown.
            ArrayList all = ProxyAppServer.getInstance().getHelperMgr().genericGetAll(null, ContainerType.class);
            ArrayList offered = new ArrayList();
            for (Iterator it = all == null ? new ArrayList().iterator() : all.iterator(); it.hasNext();) {
                ContainerType ct = (ContainerType) it.next();
                if (!isListed(ct)) {
                    offered.add(new ContainerTypeChoice(ct));
                }
            }
            if (offered.isEmpty()) {
                return;
            }
            // The first offered type is preselected; cancelling returns null and adds nothing.
            Object choice = JOptionPane.showInputDialog(this, resCPS.getString("colContainerType"), getTitle(),
                    JOptionPane.QUESTION_MESSAGE, null, offered.toArray(), offered.get(0));
            if (choice == null) {
                return;
            }
            ContainersPerStop cps = new ContainersPerStop();
            cps.setDistributionPoint(distributionPoint);
            cps.setContainerType(((ContainerTypeChoice) choice).containerType);
            cps.setQuantity(1);
            // The row is saved first and added to the table only with the ID the server returned,
            // so a later delete or quantity update can find it.
            cps.setID(ProxyAppServer.getInstance().getDeliveryMgr().genericCreate(cps));
            tableModel.addObject(cps);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private boolean isListed(ContainerType ct) {
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            ContainersPerStop cps = (ContainersPerStop) tableModel.getObjectAt(row);
            // Types are matched by ID, so a type object from the fetched type list matches the one
            // held by a row; rows without a type never match.
            if (cps != null && cps.getContainerType() != null && cps.getContainerType().getID() == ct.getID()) {
                return true;
            }
        }
        return false;
    }

    protected void actionDeleteContainer() {
        // The index is used directly on the model; a negative value means no row is selected and
        // nothing happens.
        int row = getSelectedModelRow();
        if (row < 0) {
            return;
        }
        ContainersPerStop cps = (ContainersPerStop) tableModel.getObjectAt(row);
        try {
            // The row leaves the table only after the database delete succeeded; on failure it
            // stays and the error is reported.
            deleteRecord(cps.getID());
            tableModel.removeRow(row);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    protected IABSTableModel initTableModel() {
        return new ContainersPerStopTableModel();
    }

    /** The rows are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    /** A container type shown by code and description in the choice. */
    private static class ContainerTypeChoice {
        final ContainerType containerType;

        ContainerTypeChoice(ContainerType containerType) {
            this.containerType = containerType;
        }

        public String toString() {
            return containerType.getCode() + " " + (containerType.getDescription() == null ? "" : containerType.getDescription());
        }
    }

    class ContainersPerStopTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resCPS = ABSResourceBundle.getBundle("StandardDelivery_Res");

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return resCPS.getString("colContainerType");
            case 1:
                return resCPS.getString("colContainerTypeDescription");
            default:
                return resCPS.getString("colContainerQuantity");
            }
        }

        public Class getColumnClass(int column) {
            return column == 2 ? Integer.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            // Only the quantity column is editable, and only at access level 0.
            return column == 2 && getAccessLevel() == 0;
        }

        public Object getValueAt(int row, int column) {
            ContainersPerStop cps = (ContainersPerStop) getObjectAt(row);
            if (cps == null) {
                return null;
            }
            switch (column) {
            case 0:
                // Code and description are null for a row without a container type.
                return cps.getContainerType() == null ? null : cps.getContainerType().getCode();
            case 1:
                return cps.getContainerType() == null ? null : cps.getContainerType().getDescription();
            default:
                return Integer.valueOf(cps.getQuantity());
            }
        }

        /** A new quantity is saved at once. */
        public void setValueAt(Object value, int row, int column) {
            ContainersPerStop cps = (ContainersPerStop) getObjectAt(row);
            if (cps == null || column != 2) {
                return;
            }
            // A value that is not a Number is stored as 0; a Number is cut to its int part, so 2.7
            // becomes 2.
            cps.setQuantity(value instanceof Number ? ((Number) value).intValue() : 0);
            try {
                // A failed update is reported through ExceptionHandler, and the row is redrawn in
                // both cases.
                ProxyAppServer.getInstance().getDeliveryMgr().genericUpdate(cps);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
