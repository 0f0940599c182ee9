/*
 * Edits the contact person that a customer's EDI invoices go to, using one combo box and
 * OK/Cancel. fill runs once in the constructor, and actionOK runs on OK. For a saved customer,
 * fill loads the contact persons and the EDI record from the server; actionOK then creates or
 * updates that record and remembers whether it now exists. For an unsaved customer, the contact
 * persons and the record come from the parent screen, and OK only hands the record back and marks
 * the screen changed. Both buttons only hide the dialog.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The EDI settings of the customer shown in the parent: the contact person the EDI invoices are
 * addressed to. Those of a saved customer are read and stored at once (the record has the key of
 * the customer); those of a customer not saved yet are kept by the screen and stored with the
 * customer (ICustomerMgr.addCustomer).
 */
public class CustomerEDISettingsDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    /**
     * Supplies the current customer, mode, access level and unsaved contact persons, and receives
     * the EDI record of an unsaved customer.
     */
    private JCustomerAction parent;
    /**
     * Starts as the record passed in; for a saved customer, fill replaces it with the one read
     * from the server.
     */
    private CustomerEDIInfo ediInfo;
    /** Whether the settings of the saved customer exist on the server. */
    private boolean stored;

    private ContactPersonComboBox cmbContactPerson;
    private JButton btnOK;
    private JButton btnCancel;

    public CustomerEDISettingsDialog(Frame owner, JCustomerAction parent, CustomerEDIInfo ediInfo) {
        super(owner, false);
        this.parent = parent;
        this.ediInfo = ediInfo;
        setTitle(res.getString("btnEDISettings"));
        jbInit();
        fill();
        // OK and the combo are disabled in mode 3 or at access level 1, leaving only Cancel
        // usable.
        boolean editable = parent.getMode() != 3 && parent.getAccessLevel() != 1;
        cmbContactPerson.setEnabled(editable);
        btnOK.setEnabled(editable);
        pack();
        setLocationRelativeTo(owner);
    }

    private void jbInit() {
        cmbContactPerson = ContactPersonComboBox.createComboBox(true);
        cmbContactPerson.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        JLabel lblContactPerson = new JLabel(res.getString("lblContactPerson"));
        lblContactPerson.setLabelFor(cmbContactPerson);
        ABSGridBagPanel fields = new ABSGridBagPanel();
        fields.addComponent(lblContactPerson, 1, 1);
        fields.addComponent(cmbContactPerson, 1, 2);

        btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> actionOK());
        btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        // Cancel only hides the dialog; the record and the combo keep their state.
        btnCancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private Customer getCustomer() {
        return (Customer) parent.getCurrentObject();
    }

    private boolean isSavedCustomer() {
        Customer cust = getCustomer();
        // A customer with a positive ID still counts as unsaved while the parent is in mode 1 or
        // 6.
        return cust != null && cust.getID() > 0 && parent.getMode() != 1 && parent.getMode() != 6;
    }

    private void fill() {
        Customer cust = getCustomer();
        if (isSavedCustomer()) {
            // Contact persons of a saved customer are fetched by its ID.
            cmbContactPerson.refresh(cust.getID(), true);
            try {
                ediInfo = ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(cust.getID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            // Tells actionOK whether to update the record or create it.
            stored = ediInfo != null;
        } else {
            // An unsaved customer's contact persons come from the parent, or an empty list when it
            // has none.
            cmbContactPerson.refresh(parent.getContactPersons() == null ? new java.util.ArrayList() : parent.getContactPersons(), true);
        }
        // With no record, nothing is selected in the combo.
        cmbContactPerson.setSelectedItem(ediInfo == null ? null : ediInfo.getContactPerson());
    }

    protected void actionOK() {
        Customer cust = getCustomer();
        if (ediInfo == null) {
            // The new record is keyed by the customer ID, or -1 when there is no current customer.
            ediInfo = new CustomerEDIInfo(cust == null ? -1L : cust.getID());
        }
        ediInfo.setContactPerson((ContactPerson) cmbContactPerson.getSelectedItem());
        if (isSavedCustomer()) {
            try {
                // Creates the record the first time and updates it afterwards; stored changes only
                // after a successful create.
                if (stored) {
                    ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(ediInfo);
                } else {
                    ProxyAppServer.getInstance().getCustomerMgr().genericCreate(ediInfo);
                    stored = true;
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                // On a failed server call the dialog stays open, so the user can retry or cancel.
                return;
            }
        } else {
            // For an unsaved customer the record stays with the screen, which is marked changed.
            parent.customerEDIInfo = ediInfo;
            parent.setSomethingChanged(true);
        }
        setVisible(false);
    }
}
