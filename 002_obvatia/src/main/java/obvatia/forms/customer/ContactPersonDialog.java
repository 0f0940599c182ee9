/*
 * Edits one contact person through the generic data-entry dialog. JContactPerson builds the form,
 * mapObjectToScreen and mapScreenToObject copy values between the fields and the current
 * ContactPerson, and load, create, store and remove call the customer manager on the app server.
 * The person's customer comes from the parent object of the contact person table passed in, so
 * that table must have a Customer as parent when values are read back. A new person gets the next
 * person number of its customer before it is created.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one contact person of the customer of the contact person table: name,
 * phone, mobile phone, fax, email, whether the person gets the invoices and whether the person is
 * active. The name must be filled.
 */
public class ContactPersonDialog extends JDataEntryDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactPerson_Res");

    /**
     * Read in mapScreenToObject to bind each saved person to the table's parent customer.
     */
    private ContactPersonTable contactPersonTable;

    public ContactPersonDialog(ContactPersonTable contactPersonTable, int accessLevel, IABSTableModel tableModel) throws Exception {
        super(accessLevel, tableModel, true);
        this.contactPersonTable = contactPersonTable;
        setSize(500, 330);
        setTitleForm(res.getString("titleContact_Persons"));
    }

    protected JABSPresentationObject createPresentationObject() {
        return new JContactPerson(this);
    }

    /** The fields of one contact person. */
    class JContactPerson extends JABSPresentationObject {

        private transient ABSResourceBundle resCust;
        private JABSStringTextField txtName;
        private JABSStringTextField txtPhone;
        private JABSStringTextField txtMobilePhone;
        private JABSStringTextField txtFax;
        private JABSStringTextField txtEMail;
        private JABSCheckBox cbInvoiceContactPerson;
        private JABSCheckBox cbActive;

        JContactPerson(ContactPersonDialog dialog) {
            super(dialog);
            // Starts with an empty person so that a current object exists before any record is
            // shown.
            setCurrentObject(new ContactPerson());
        }

        /** Runs from the base constructor, before the field initializers of this class. */
        protected void jbInit() {
            // The fields of this class have no initializers, so the components assigned here are
            // not reset after this method returns.
            resCust = ABSResourceBundle.getBundle("Customer_Res");
            txtName = new JABSStringTextField(40);
            // Marks the name as required on the field; validateObject checks it again before
            // saving.
            txtName.setNotNull(true);
            txtPhone = new JABSStringTextField(30);
            txtMobilePhone = new JABSStringTextField(30);
            txtFax = new JABSStringTextField(30);
            txtEMail = new JABSStringTextField(80);
            txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtPhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtMobilePhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtFax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtEMail.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cbInvoiceContactPerson = new JABSCheckBox(resCust.getString("cbInvoiceContactPerson_Text"));
            cbActive = new JABSCheckBox(resCust.getString("cbActive_Text"));

            ABSGridBagPanel panel = new ABSGridBagPanel();
            // The counter moves down one grid row after each field, so a label and its field share
            // a row: name on row 1, e-mail on row 5, the two check boxes on rows 6 and 7.
            int row = 1;
            panel.addComponent(new JLabel(resCust.getString("lblName_Text")), row, 1);
            panel.addComponent(txtName, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblPhone_Text")), row, 1);
            panel.addComponent(txtPhone, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblMobilePhone_Text")), row, 1);
            panel.addComponent(txtMobilePhone, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblFax_Text")), row, 1);
            panel.addComponent(txtFax, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblEmail_Text")), row, 1);
            panel.addComponent(txtEMail, row++, 2);
            panel.addComponent(cbInvoiceContactPerson, row++, 2);
            panel.addComponent(cbActive, row, 2);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        protected void mapObjectToScreen(PersistentObject po) {
            ContactPerson cp = (ContactPerson) po;
            // With no person to show, a new person that is active by default becomes the current
            // object, so the form and the object later written back are the same one.
            if (cp == null) {
                cp = new ContactPerson();
                cp.setActive(true);
                setCurrentObject(cp);
            }
            txtName.setText(cp.getName());
            txtPhone.setText(cp.getPhone());
            txtMobilePhone.setText(cp.getMobilePhone());
            txtFax.setText(cp.getFax());
            txtEMail.setText(cp.getEMail());
            cbInvoiceContactPerson.setSelected(cp.isInvoiceContactPerson());
            cbActive.setSelected(cp.isActive());
        }

        protected void mapScreenToObject(PersistentObject po) {
            ContactPerson cp = (ContactPerson) po;
            // The cast requires the table's parent object to be a Customer; create reads this
            // customer to number the person.
            cp.setCustomer((Customer) contactPersonTable.getParentObject());
            cp.setName(txtName.getText());
            cp.setPhone(txtPhone.getText());
            cp.setMobilePhone(txtMobilePhone.getText());
            cp.setFax(txtFax.getText());
            cp.setEMail(txtEMail.getText());
            cp.setInvoiceContactPerson(cbInvoiceContactPerson.isSelected());
            cp.setActive(cbActive.isSelected());
        }

        /** The name must be filled. */
        protected boolean validateObject() {
            // A name made only of blanks counts as empty; the warning names the field and focus
            // goes back to it.
            if (txtName.getText() == null || txtName.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this, resCust.getString("lblName_Text") + " " + resCust.getString("msgshould_be_filled_"),
                        resCust.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                txtName.requestFocus();
                return false;
            }
            return true;
        }

        public PersistentObject load(long id) throws Exception {
            return ProxyAppServer.getInstance().getCustomerMgr().genericLoad(id, ContactPerson.class);
        }

        public void create() throws Exception {
            ContactPerson cp = (ContactPerson) getCurrentObject();
            // numbered after the customer's last one, as the route assistant's web service numbers those it adds
            int last = 0;
            // Inactive persons are included, so their numbers are not reused: numbers 1, 2 and 5
            // give 6, and a customer without persons gives 1. This needs the customer that
            // mapScreenToObject set.
            for (Object o : ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(cp.getCustomer().getID(), false)) {
                last = Math.max(last, ((ContactPerson) o).getContactPersonNumber());
            }
            cp.setContactPersonNumber(last + 1);
            // The ID returned by genericCreate is stored on the current object so that later store
            // and remove calls use it.
            cp.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(cp));
        }

        public void store() throws Exception {
            ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(getCurrentObject());
        }

        public void remove() throws Exception {
            ProxyAppServer.getInstance().getCustomerMgr().genericDelete(getCurrentObject().getID(), ContactPerson.class);
        }
    }
}
