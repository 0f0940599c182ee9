/*
 * Shows the price lists linked to one customer. A JPriceListPerCustomer presentation holds the
 * customer search field, and every action of that field runs actionEnterPressed, which passes the
 * selected customer to the presentation. Callers can also place a customer in the field through
 * setCustomer, which first checks the customer against the field's own look-up. The presentation
 * is created in createPresentationObject and released in actionDestroy, and all public methods
 * check for its absence in between.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The form of the price lists per customer: a customer is chosen in the key field and the price
 * lists it is linked to are shown (JPriceListPerCustomer). Opened from the customer dashboard
 * for the customer shown there.
 */
public class PriceListPerCustomerForm extends JDataEntryPanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

    /**
     * Set by createPresentationObject and set back to null by actionDestroy. The public methods
     * test it for null so that they do nothing before it exists or after the form is destroyed.
     */
    protected JPriceListPerCustomer presentation;

    /**
     * -1 means no customer is shown, so the next selection of any customer is loaded.
     */
    private long previousCustomerID = -1;
    /**
     * Holds the flag of the last setCustomer call that returned true. A call that returns false
     * leaves it unchanged.
     */
    private boolean customerInactive;

    public PriceListPerCustomerForm(Frame f) {
        this(0, f);
    }

    public PriceListPerCustomerForm(int accessType, Frame f) {
        super(accessType, f, "", 0);
        setTitle(res.getString("titlePriceListsPerCustomer"));
    }

    protected JABSPresentationObject createPresentationObject() {
        presentation = new JPriceListPerCustomer();
        presentation.setParentPresentationObject(this);
        // Every action of the customer search field goes through actionEnterPressed, so a repeated
        // action on the same customer does not reload the presentation.
        presentation.srfCustomer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionEnterPressed();
            }
        });
        return presentation;
    }

    /** Shows the price lists of the customer of the key field. */
    protected void actionEnterPressed() {
        Customer cust = presentation.srfCustomer.getSelectedCustomer();
        if (cust == null) {
            // Clearing the field also forgets the last ID, so choosing the same customer again
            // reloads it.
            previousCustomerID = -1;
            presentation.setCustomer(null);
            return;
        }
        // Example: when customer 17 is selected twice in a row, the second action stops here and
        // the presentation keeps the data it has.
        if (cust.getID() == previousCustomerID) {
            return;
        }
        previousCustomerID = cust.getID();
        presentation.setCustomer(cust);
    }

    /**
     * Puts the customer in the key field; false when it does not pass the filters of the field.
     * An inactive customer is shown read only.
     */
    public boolean setCustomer(boolean inactive, Customer cust) {
        if (cust == null || presentation == null) {
            return false;
        }
        // The field resolves the customer's number as a code. A null result means the field's
        // filters exclude that customer, and then neither the field nor customerInactive is
        // changed.
        if (presentation.srfCustomer.getPersistentObjectForCode(String.valueOf(cust.getNumber())) == null) {
            return false;
        }
        this.customerInactive = inactive;
        presentation.srfCustomer.setPersistentObject(cust);
        if (inactive) {
            presentation.setAccessLevel(2);
        }
        return true;
    }

    public boolean isCustomerInactive() {
        return customerInactive;
    }

    public void firstKeyFieldGetFocus() {
        if (presentation != null) {
            presentation.srfCustomer.selectDefaultValue();
        }
    }

    public void enableKeyFields() {
        if (presentation != null) {
            presentation.srfCustomer.setEnabled(true);
        }
    }

    public void firstModifiableFieldGetFocus() {
        // Focus goes to the customer field, the same as for the key field.
        firstKeyFieldGetFocus();
    }

    public PersistentObject getParentObject() {
        return null;
    }

    public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
        // No row is opened from a table here, so this returns false for every record mode.
        return false;
    }

    public boolean actionDestroy() {
        // The presentation is destroyed only when the base class allows the destroy. After that,
        // presentation is null and the guarded methods do nothing.
        if (super.actionDestroy()) {
            if (presentation != null) {
                presentation.actionDestroy();
            }
            presentation = null;
            return true;
        }
        return false;
    }
}
