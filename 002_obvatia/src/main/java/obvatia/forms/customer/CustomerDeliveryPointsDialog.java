/*
 * Builds a modeless dialog around an inner table panel of DeliveryPoint rows whose add, modify and
 * delete buttons open an inner data-entry dialog with a JDeliveryPoint form. For a customer with a
 * positive ID the table loads its rows from the customer manager and deletes through it; otherwise
 * it is filled from the list the caller passes, with deleting from the database switched off. For
 * an unsaved customer the inner editor shows an existing row's object straight from the table
 * model instead of reading it from the server. The window-closing listener runs actionClose, which
 * writes the rows back to the screen's deliveryPoints field, and actionDestroy releases the table.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JDialog;

/**
 * The delivery points of the customer shown in the customer screen, each edited in JDeliveryPoint.
 * Those of a saved customer are read and stored at once; those of a customer not saved yet are
 * kept in the list the screen passes and created with the customer (ICustomerMgr.addCustomer).
 * Closing the dialog hands that list back to the screen.
 */
public class CustomerDeliveryPointsDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private JCustomerBasic parent;
    private Customer customer;
    private DeliveryPointsTable table;

    public CustomerDeliveryPointsDialog(Frame owner, Customer customer, JCustomerBasic parent, ArrayList deliveryPoints) {
        super(owner, false);
        this.parent = parent;
        this.customer = customer;
        setTitle(res.getString("btnDeliveryPoints_Text"));

        table = new DeliveryPointsTable(parent);
        table.setTitle(res.getString("btnDeliveryPoints_Text"));
        // Screen mode 3 gives the table access level 1; any other mode uses the screen's own
        // access level.
        table.setAccessLevel(parent.getMode() == 3 ? 1 : parent.getAccessLevel());
        table.setParentObject(customer);
        table.setParentPresentationObject(parent);
        // Decided once here; getCollection and actionClose depend on the same test of the
        // customer's ID.
        if (isSavedCustomer()) {
            table.setDelFromDatabase(true);
            table.populate();
        } else {
            table.setDelFromDatabase(false);
            // A null list is replaced by a new empty one, so the table always has a model array
            // that actionClose can hand back to the screen.
            table.populateRows(deliveryPoints == null ? new ArrayList() : deliveryPoints);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(table, BorderLayout.CENTER);
        setPreferredSize(new Dimension(700, 350));
        pack();
        setLocationRelativeTo(owner);

        // JDialog's default close operation hides the window after this listener has run
        // actionClose.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionClose();
            }
        });
    }

    private boolean isSavedCustomer() {
        return customer != null && customer.getID() > 0;
    }

    /** Hands the delivery points of a customer not saved yet back to the screen. */
    protected void actionClose() {
        if (!isSavedCustomer()) {
            // Replaces the screen's list with the table model's rows; for a saved customer the
            // screen's list is left untouched, since those rows were read from and stored through
            // the server.
            parent.deliveryPoints = table.getTableModel().getDataArray();
        }
    }

    public void actionDestroy() {
        if (table != null) {
            table.actionDestroy();
        }
    }

    /** The delivery points of the customer: code, description and whether active. */
    class DeliveryPointsTable extends JABSTablePanel {

        DeliveryPointsTable(JCustomerBasic parent) {
            super(false, BTN_ADD | BTN_MODIFY | BTN_DELETE);
        }

        protected IABSTableModel initTableModel() {
            return new DeliveryPointsTableModel();
        }

        protected DataEntryFormIC createDataEntryDialog() throws Exception {
            // Each call builds a new editor with the table's current access level and its model.
            return new DeliveryPointDialog(getAccessLevel(), tableModel);
        }

        /** The delivery points of the saved customer. */
        public Collection getCollection(SelectionCriteria sc) throws Exception {
            // Builds its own condition on CUSTOMER_ID from the enclosing dialog's customer, which
            // the constructor has already set when populate runs.
            SelectionCriteria conditions = new SelectionCriteria();
            conditions.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
            return ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(conditions, DeliveryPoint.class);
        }

        public void deleteRecord(long id) throws Exception {
            // Deletes on the server by ID.
            ProxyAppServer.getInstance().getCustomerMgr().genericDelete(id, DeliveryPoint.class);
        }
    }

    /**
     * Edits one delivery point. The delivery points of a customer not saved yet are not on the
     * server: they are shown from the row.
     */
    class DeliveryPointDialog extends JDataEntryDialog {

        DeliveryPointDialog(int accessLevel, IABSTableModel tableModel) {
            super(accessLevel, tableModel, true);
            setTitleForm(res.getString("btnDeliveryPoints_Text"));
        }

        protected JABSPresentationObject createPresentationObject() {
            return new JDeliveryPoint();
        }

        public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
            // Saved customers, and recordMode 1 for any customer, use the inherited opening; any
            // other mode on an unsaved customer shows the selected row's own object, because that
            // object exists only in the table model.
            if (isSavedCustomer() || recordMode == 1) {
                return super.actionOpen(recordMode, tablePanel, parentPresentationObject);
            }
            int row = tablePanel.getSelectedModelRow();
            // With no row selected there is nothing to show, and false keeps the editor closed.
            if (row < 0) {
                return false;
            }
            // tablePanel is set on every opening, while tableModel and parentObject are filled
            // only when still null, so a reused editor keeps those from its first opening.
            this.tablePanel = tablePanel;
            if (this.tableModel == null) {
                this.tableModel = tablePanel.getTableModel();
            }
            if (parentPresentationObject != null) {
                absPresentationObject.setParentPresentationObject(parentPresentationObject);
            }
            if (this.parentObject == null) {
                this.parentObject = tablePanel.getParentObject();
            }
            // Any access level other than 0 forces mode 3; at level 0 the requested recordMode is
            // used.
            setMode(accessLevel != 0 ? 3 : recordMode);
            try {
                PersistentObject po = (PersistentObject) tablePanel.getTableModel().getObjectAt(row);
                // For recordMode 4 a copy is shown instead of the row itself, and its ID of -1
                // stops it matching the row it was copied from.
                if (recordMode == 4) {
                    po = po.makeCopy();
                    po.setID(-1);
                }
                absPresentationObject.displayObject(po);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                return false;
            }
            refreshToolbar();
            setTitle(titleForm);
            setVisible(true);
            return true;
        }
    }

    /** Rows of the table: code, description, active. */
    static class DeliveryPointsTableModel extends ABSPOTableModel {

        private transient ABSResourceBundle resDP = ABSResourceBundle.getBundle("DeliveryPoint_Res");

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return resDP.getString("colCode");
            case 1:
                return resDP.getString("colDescription");
            default:
                return resDP.getString("colActive");
            }
        }

        public Class getColumnClass(int column) {
            // Column 2 reports Boolean, so the table shows the active flag as a check box.
            return column == 2 ? Boolean.class : String.class;
        }

        public Object getValueAt(int row, int column) {
            DeliveryPoint dp = (DeliveryPoint) getObjectAt(row);
            // A missing object at the row gives an empty cell instead of an exception.
            if (dp == null) {
                return null;
            }
            switch (column) {
            case 0:
                return dp.getCode();
            case 1:
                return dp.getDescription();
            default:
                return Boolean.valueOf(dp.isActive());
            }
        }
    }
}
