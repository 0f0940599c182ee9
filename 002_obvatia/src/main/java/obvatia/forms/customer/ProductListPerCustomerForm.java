/*
 * Shows the product list of one customer: a customer search field on top and the product-list
 * table below it, both made in MyPresentation. Enter in the field, the constructor and
 * fillCustomerFromAdjustInvoiceHeader all lead to actionEnterPressed, which populates the table
 * with the selected customer. previousCustomerID is the only state kept between these calls; it
 * stops an unchanged customer from being loaded twice unless a reload is asked for. The
 * presentation is already built when the constructor body runs, and actionDestroy tears it down
 * and clears it, which is why the focus and enable methods check it for null.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * <p>The form of the product lists per customer: a customer is chosen in the key field and its
 * product list (ProductListPerCustomersTable) is shown below it. The rows are added, modified and
 * deleted through the table, so the form itself has no buttons.</p>
 */
public class ProductListPerCustomerForm extends JDataEntryPanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    protected MyPresentation presentation;

    /** The customer shown last; a repeated Enter on it does not load it again. */
    private long previousCustomerID = -1;

    public ProductListPerCustomerForm(Frame f) {
        this(0, f);
    }

    public ProductListPerCustomerForm(int accessType, Frame f) {
        super(accessType, f, "", false);
        // res can be used here because field initializers have run by the time the super call
        // returns.
        setTitle(res.getString("titleProduct_Lists_Per"));
        // the customer the field remembers from the last opening is shown with its product list
        if (presentation.srfCustomer.getSelectedCustomer() != null) {
            // previousCustomerID is still -1 here, so this loads the remembered customer even
            // without a reload.
            actionEnterPressed(false);
        }
    }

    /**
     * The presentation of the form: the customer key field and the product list of the customer.
     */
    protected class MyPresentation extends JABSPresentationObject {

        protected JABSCustomerSearchField srfCustomer;
        protected ProductListPerCustomersTable productListTable;

        public MyPresentation(ProductListPerCustomerForm form) {
            super(form);
            srfCustomer = new JABSCustomerSearchField();
            srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            srfCustomer.setRememberLastCustomer(true);
            srfCustomer.setChangeBackgroundColorOnInactive(true);
            // The business-unit filter is set before the table is built, and isValidCust later
            // depends on it through the field's lookup.
            buFilter();
            productListTable = new ProductListPerCustomersTable(this);
            // The table takes the form's access level, because adding, changing and deleting rows
            // happen through it.
            productListTable.setAccessLevel(form.getAccessLevel());

            // made while the form is constructed, before the fields of the form are set
            ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
            JLabel lblCustomer = new JLabel(resPLPC.getString("lblCustomer"));
            lblCustomer.setLabelFor(srfCustomer);
            ABSGridBagPanel keyPanel = new ABSGridBagPanel();
            keyPanel.addComponent(lblCustomer, 1, 1);
            keyPanel.addFilledComponent(srfCustomer, 1, 2, 3, 1, GridBagConstraints.HORIZONTAL);

            setLayout(new BorderLayout());
            add(keyPanel, BorderLayout.NORTH);
            add(productListTable, BorderLayout.CENTER);
        }

        /** Only the customers processed or invoiced by the current business unit are offered. */
        protected void buFilter() {
            srfCustomer.setFilterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId(
                    ABSSettings.getCurrentBusinessUnit().getID());
        }

        public void actionDestroy() {
            // The table is destroyed before the presentation itself.
            productListTable.actionDestroy();
            super.actionDestroy();
        }
    }

    protected JABSPresentationObject createPresentationObject() {
        presentation = new MyPresentation(this);
        presentation.setParentPresentationObject(this);
        presentation.srfCustomer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Choosing the customer that is already shown does not reload it, since this
                // passes no reload.
                actionEnterPressed(false);
            }
        });
        return presentation;
    }

    protected void actionEnterPressed() {
        actionEnterPressed(false);
    }

    /**
     * Shows the product list of the customer of the key field; with reload also when that
     * customer is shown already.
     */
    protected void actionEnterPressed(boolean reload) {
        Customer cust = presentation.srfCustomer.getSelectedCustomer();
        if (cust == null) {
            // Clearing the field resets the marker, so the next selection of any customer,
            // including the one shown before, loads again.
            previousCustomerID = -1;
            presentation.productListTable.populate((Customer) null);
            return;
        }
        // With customer 12 shown and 12 entered again, false returns at once and true populates
        // again.
        if (!reload && cust.getID() == previousCustomerID) {
            return;
        }
        // The ID is recorded before populate, so if populate throws, a later Enter on the same
        // customer without reload does not retry.
        previousCustomerID = cust.getID();
        try {
            presentation.productListTable.populate(cust);
        } catch (Exception ex) {
            // Errors from loading are handled here and never reach the caller.
            ExceptionHandler.handle(ex);
        }
    }

    /** Whether the customer may be shown here: it passes the filters of the key field. */
    public boolean isValidCust(Customer cust) {
        if (cust == null) {
            return false;
        }
        // The customer's number is looked up as a code through the field, which yields null for
        // customers its business-unit filter excludes.
        return presentation.srfCustomer.getPersistentObjectForCode(String.valueOf(cust.getNumber())) != null;
    }

    /** Shows the product list of the customer given (e.g. the customer of an invoice). */
    public void fillCustomerFromAdjustInvoiceHeader(Customer cust, boolean reload) {
        // The field is set first, because actionEnterPressed reads the customer from the field.
        presentation.srfCustomer.setPersistentObject(cust);
        actionEnterPressed(reload);
    }

    public void setCustomerSelectionEnabled(boolean enabled) {
        presentation.srfCustomer.setEnabled(enabled);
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
        firstKeyFieldGetFocus();
    }

    public PersistentObject getParentObject() {
        // The form has no record of its own: it reports no parent, and actionOpen opens nothing.
        return null;
    }

    public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
        return false;
    }

    public boolean actionDestroy() {
        // The presentation is torn down only if the base form agrees to close. It is then set to
        // null, which the null checks in firstKeyFieldGetFocus and enableKeyFields rely on.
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
