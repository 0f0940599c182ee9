/*
 * Shows one customer read only: a header with number and name, visit address and active status,
 * above a table of delivery schemes per route stop. The base dialog asks createPresentationObject
 * for the presentation, and the dialog keeps it in overview. setSelectedCustomer loads the
 * customer from the server and hands it to displayObject, which reaches mapObjectToScreen. Once
 * actionDestroy succeeds the reference is cleared, so later setSelectedCustomer calls do nothing.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.forms.delivery.DeliverySchemesPerStopTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;

/**
 * The transparency overview of a customer (dashboard, BDE module): who the customer is and on
 * which routes, stops and days with which delivery schemes it is served. Read only; the
 * dashboard's rows are browsed with the dialog's arrows.
 */
public class TransparencyOverviewDialog extends JDataEntryDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    /**
     * Set only by createPresentationObject and cleared by actionDestroy; setSelectedCustomer
     * checks it before use.
     */
    private TransparencyOverview overview;

    public TransparencyOverviewDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
        super(accessLevel, tableModel);
        setTitleForm(res.getString("btnTransparency_Overview"));
        setSize(800, 500);
    }

    /**
     * Keeps the presentation it returns so that setSelectedCustomer can reach it later.
     */
    protected JABSPresentationObjectGeneric createPresentationObject() {
        overview = new TransparencyOverview();
        return overview;
    }

    /** Shows the customer given. */
    public void setSelectedCustomer(Customer customer) {
        // A null customer, or a dialog with no presentation, leaves the screen as it is. A failed
        // load is passed to the exception handler, and the previous customer stays shown.
        if (overview != null && customer != null) {
            try {
                overview.displayObject(overview.load(customer.getID()));
            } catch (Exception ex) {
                obvatia.util.ExceptionHandler.handle(ex);
            }
        }
    }

    public boolean actionDestroy() {
        if (super.actionDestroy()) {
            // The reference is dropped only when the base dialog agrees to close; a refused
            // destroy keeps the presentation usable.
            overview = null;
            return true;
        }
        return false;
    }

    /** The customer's data and its delivery schemes per route stop. */
    class TransparencyOverview extends JABSPresentationObject {

        private final transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

        private final JLabel lblCustomer = new JLabel();
        private final JLabel lblAddress = new JLabel();
        private final JLabel lblStatus = new JLabel();
        private final DeliverySchemesPerStopTable schemesPerStop;

        TransparencyOverview() {
            super();
            // Mode 3 is the mode VisitingMonthsField treats as not editable, which fits this
            // screen being read only.
            setMode(3);
            schemesPerStop = new DeliverySchemesPerStopTable(this, true, true);
            ABSGridBagPanel header = new ABSGridBagPanel();
            header.addComponent(new JLabel(res.getString("titleCustomer")), 1, 1);
            header.addComponent(lblCustomer, 1, 2);
            header.addComponent(lblAddress, 2, 2);
            header.addComponent(lblStatus, 3, 2);
            setLayout(new BorderLayout());
            add(header, BorderLayout.NORTH);
            add(schemesPerStop, BorderLayout.CENTER);
        }

        public Customer load(long id) throws Exception {
            return ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(id);
        }

        protected void mapObjectToScreen(obvatia.bl.PersistentObject po) {
            Customer c = (Customer) po;
            // A null object clears all three labels and empties the table. The cast to Customer
            // picks the populate overload that takes a customer.
            if (c == null) {
                lblCustomer.setText("");
                lblAddress.setText("");
                lblStatus.setText("");
                schemesPerStop.populate((Customer) null);
                return;
            }
            lblCustomer.setText(c.getNumber() + " " + c.getName());
            Address a = c.getVisitAddress();
            // Each null part becomes empty, but the separators stay. Street "Main 1", zip null and
            // city "Town" give "Main 1,  Town" with two spaces. A missing address gives an empty
            // label.
            lblAddress.setText(a == null ? "" : (a.getStreet() == null ? "" : a.getStreet()) + ", "
                    + (a.getZipCode() == null ? "" : a.getZipCode()) + " " + (a.getCity() == null ? "" : a.getCity()));
            // The status text comes from the resource bundle, not from a stored value.
            lblStatus.setText(res.getString(c.isActive() ? "lblCustomerActive" : "lblCustomerInactive"));
            schemesPerStop.populate(c);
        }
    }
}
