/*
 * A table panel listing the consumption points (DistributionPoint) of one customer. getCollection
 * fetches them through the customer manager whenever populate runs. Opening a row creates a
 * StandardDeliveryDialog whose presentation is a JStandardDelivery, and the model's row ID is the
 * point's standard delivery ID rather than the point's own. The customer, its inactivity flag and
 * the access level held in the fields are handed to each new screen, so setCustomer and setLevel
 * must be called before a row is opened. isValidCust lets a caller refuse a customer with no
 * consumption points before showing it.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * The consumption points of a customer, each with its standard delivery. Opening a row shows the
 * standard delivery of the consumption point (JStandardDelivery) in a dialog, loaded and saved
 * through the contract manager. Used from the customer dashboard, in a frame of its own.
 */
public class StandardDeliveryTable extends JABSTablePanel {

    private transient ABSResourceBundle resSD = ABSResourceBundle.getBundle("StandardDelivery_Res");

    private final Frame ownerFrame;
    private Customer customer;
    private boolean customerInactive;
    /**
     * The access level given both to the dialog and to setCustomerInactive of each screen.
     */
    private int level;

    public StandardDeliveryTable(Frame ownerFrame) {
        super(true, BTN_MODIFY | BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
        this.ownerFrame = ownerFrame;
        setDelFromDatabase(false);
        setTitle(resSD.getString("Consumption_Point"));
    }

    /** Hook to narrow the consumption points to those of the user's business unit; none by default. */
    protected void buFilter() {
    }

    /** Whether the table is opened from the dashboard (switch); passed to the standard delivery screen. */
    protected boolean isFromSwitch() {
        return false;
    }

    /** A customer can be shown when it has at least one consumption point; else the user is told. */
    public boolean isValidCust(Customer customer) {
        // A null customer is refused without any message.
        if (customer == null) {
            return false;
        }
        try {
            // The list is fetched only to see whether it is empty. On an error, the exception goes
            // to ExceptionHandler and false is returned.
            ArrayList points = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(customer.getID());
            if (points == null || points.isEmpty()) {
                JOptionPane.showMessageDialog(this, resSD.getString("msgNoConsumptionPoints"), getTitle(),
                        JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            return true;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return false;
        }
    }

    /** The access level the standard delivery screens are opened with. */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * customerInactive is read only when a screen is created. The customer also becomes the
     * panel's parent object.
     */
    public void setCustomer(boolean customerInactive, Customer customer) {
        this.customerInactive = customerInactive;
        this.customer = customer;
        setParentObject(customer);
    }

    public Customer getCustomer() {
        return customer;
    }

    /** Shows the consumption points of the customer; selectFirst selects the first row. */
    public void populate(Customer customer, boolean selectFirst) {
        // Sets only the customer field, unlike setCustomer, which also sets the parent object.
        this.customer = customer;
        setSelectFirstLineAfterPopulate(selectFirst);
        // The cast selects the overload that takes SelectionCriteria, so this method does not call
        // itself.
        populate((SelectionCriteria) null);
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        if (customer == null) {
            return new ArrayList();
        }
        // The conditions are ignored. A null list gives an empty result, and only
        // DistributionPoint entries are kept.
        ArrayList points = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(customer.getID());
        ArrayList result = new ArrayList();
        for (Iterator it = points == null ? new ArrayList().iterator() : points.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof DistributionPoint) {
                result.add(o);
            }
        }
        return result;
    }

    protected IABSTableModel initTableModel() {
        return new ConsumptionPointTableModel();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // A new dialog is made each time with the current level.
        return new StandardDeliveryDialog(level, tableModel);
    }

    /** The dialog that shows the standard delivery of the selected consumption point. */
    class StandardDeliveryDialog extends JDataEntryDialog {

        StandardDeliveryDialog(int accessLevel, IABSTableModel model) {
            super(accessLevel, model, true, true);
            setTitleForm(resSD.getString("Consumption_Point"));
            setSize(1000, 720);
            setLocationRelativeTo(ownerFrame);
        }

        protected JABSPresentationObjectGeneric createPresentationObject() {
            // The anonymous subclass makes each screen report this table's isFromSwitch, so
            // subclasses of the table control it.
            JStandardDelivery sd = new JStandardDelivery() {
                protected boolean isFromSwitch() {
                    return StandardDeliveryTable.this.isFromSwitch();
                }
            };
            // The screen copies the fields as they are at this moment, so later calls to
            // setCustomer do not reach screens already made.
            sd.setCustomer(customer);
            sd.setCustomerInactive(customerInactive, level);
            return sd;
        }
    }

    class ConsumptionPointTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resSD = ABSResourceBundle.getBundle("StandardDelivery_Res");

        /**
         * The order of the keys defines the columns. getColumnClass and getValueAt use the same
         * indexes (0 is the number, 4 is active).
         */
        private final String[] keys = {"colDPNumber", "colDPDescription", "colDPDepartment", "colDPDeliveryPoint", "colDPActive"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resSD.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            switch (column) {
            case 0:
                return Long.class;
            case 4:
                return Boolean.class;
            default:
                return String.class;
            }
        }

        /** The standard delivery of the row's consumption point: what its screen loads (JStandardDelivery.load). */
        public long getRowID(int row) {
            DistributionPoint dp = (DistributionPoint) getObjectAt(row);
            // Returns the standard delivery's ID, not the point's own, so opening a row loads the
            // standard delivery. A row without an object gives 0.
            return dp == null ? 0 : dp.getStandardDeliveryID();
        }

        public Object getValueAt(int row, int column) {
            DistributionPoint dp = (DistributionPoint) getObjectAt(row);
            if (dp == null) {
                return null;
            }
            switch (column) {
            case 0:
                return Long.valueOf(dp.getDistributionPointNumber());
            case 1:
                return dp.getDescription();
            case 2:
                // Joins the number and description with a space. For example, department 12 with
                // no description gives "12 ".
                return dp.getDepartment() == null ? null : dp.getDepartment().getNumber() + " " + nz(dp.getDepartment().getDescription());
            case 3:
                return dp.getDeliveryPoint() == null ? null : nz(dp.getDeliveryPoint().getCode()) + " " + nz(dp.getDeliveryPoint().getDescription());
            default:
                // The default branch serves column 4 and any higher index.
                return Boolean.valueOf(dp.isActive());
            }
        }

        private String nz(String s) {
            // Turns a missing part into empty text, so the joined cell never contains the word
            // null.
            return s == null ? "" : s;
        }
    }
}
