/*
 * Edits one ClientContactPerson of a client resident in a JDataEntryDialog. The inner screen lays
 * out the fields, copies them to and from the object, and checks that the name is filled. It
 * loads, creates, updates and deletes through the PWB manager's generic calls. A person without a
 * number gets one more than the highest number in the owning ClientContactPersonTable. The client
 * resident must be set through setClientResident before saving, or the person's client ID is left
 * untouched.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one contact person of the client resident of the table: number, name,
 * phone, mobile phone, fax, email and whether the person gets the invoices. A new person gets
 * the next free number of the resident. The name must be filled.
 */
public class ClientContactPersonDialog extends JDataEntryDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

    /**
     * The owning table supplies the existing persons from which the next number is derived.
     */
    private ClientContactPersonTable contactPersonTable;
    /**
     * Supplies the client ID written onto the person at save time; the value may be null.
     */
    private ClientResident clientResident;

    public ClientContactPersonDialog(ClientContactPersonTable contactPersonTable, int accessLevel, IABSTableModel tableModel) throws Exception {
        super(accessLevel, tableModel, true);
        this.contactPersonTable = contactPersonTable;
        // The title does not depend on which person is open.
        setTitleForm(res.getString("Contact_Persons_per"));
    }

    public void setClientResident(ClientResident clientResident) {
        this.clientResident = clientResident;
    }

    protected JABSPresentationObject createPresentationObject() {
        return new JClientContactPerson(this);
    }

    /** The next free contact person number of the resident. */
    private int getNextNumber() {
        // Takes the highest number among the table's persons, plus one. For example, numbers 1, 3
        // and 7 give 8, and an empty or null list gives 1; gaps are not reused.
        int max = 0;
        ArrayList persons = contactPersonTable.getAllContactPersons();
        for (int i = 0; persons != null && i < persons.size(); i++) {
            max = Math.max(max, ((ClientContactPerson) persons.get(i)).getNumber());
        }
        return max + 1;
    }

    /** The fields of one client contact person. */
    class JClientContactPerson extends JABSPresentationObject {

        private transient ABSResourceBundle resClient;
        private transient ABSResourceBundle resCust;
        private JABSRedisplayField txtNumber;
        private JABSStringTextField txtName;
        private JABSStringTextField txtPhone;
        private JABSStringTextField txtMobilePhone;
        private JABSStringTextField txtFax;
        private JABSStringTextField txtEmail;
        private JABSCheckBox cbInvoiceContactPerson;

        JClientContactPerson(ClientContactPersonDialog dialog) {
            super(dialog);
            // Starts from an empty person, so a new record has an object to map before anything is
            // loaded.
            setCurrentObject(new ClientContactPerson());
        }

        /** Runs from the base constructor, before the field initializers of this class. */
        protected void jbInit() {
            resClient = ABSResourceBundle.getBundle("Client_Res");
            resCust = ABSResourceBundle.getBundle("Customer_Res");
            txtNumber = new JABSRedisplayField();
            txtNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtName = new JABSStringTextField(40);
            txtName.setNotNull(true);
            txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtPhone = new JABSStringTextField(30);
            txtPhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtMobilePhone = new JABSStringTextField(30);
            txtMobilePhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtFax = new JABSStringTextField(30);
            txtFax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtEmail = new JABSStringTextField(80);
            txtEmail.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            cbInvoiceContactPerson = new JABSCheckBox(resCust.getString("cbInvoiceContactPerson_Text"));

            ABSGridBagPanel panel = new ABSGridBagPanel();
            int row = 1;
            panel.addComponent(new JLabel(resClient.getString("Number")), row, 1);
            panel.addComponent(txtNumber, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblName_Text")), row, 1);
            panel.addComponent(txtName, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblPhone_Text")), row, 1);
            panel.addComponent(txtPhone, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblMobilePhone_Text")), row, 1);
            panel.addComponent(txtMobilePhone, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblFax_Text")), row, 1);
            panel.addComponent(txtFax, row++, 2);
            panel.addComponent(new JLabel(resCust.getString("lblEmail_Text")), row, 1);
            panel.addComponent(txtEmail, row++, 2);
            panel.addComponent(cbInvoiceContactPerson, row, 2);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        protected void mapObjectToScreen(PersistentObject po) {
            ClientContactPerson cp = (ClientContactPerson) po;
            // With no object given, a new one is made and becomes the current object, so that the
            // later save acts on it.
            if (cp == null) {
                cp = new ClientContactPerson();
                setCurrentObject(cp);
            }
            // Number 0 marks a person not numbered yet. The number is set on the object as soon as
            // it is shown, and the number field is read-only, so the user cannot change it.
            if (cp.getNumber() == 0) {
                cp.setNumber(getNextNumber());
            }
            txtNumber.setText(String.valueOf(cp.getNumber()));
            txtName.setText(cp.getName());
            txtPhone.setText(cp.getPhone());
            txtMobilePhone.setText(cp.getMobilePhone());
            txtFax.setText(cp.getFax());
            txtEmail.setText(cp.getEmail());
            cbInvoiceContactPerson.setSelected(cp.isInvoiceContactPerson());
        }

        protected void mapScreenToObject(PersistentObject po) {
            ClientContactPerson cp = (ClientContactPerson) po;
            // The number is not copied back from the screen; it stays as mapObjectToScreen set it.
            if (clientResident != null) {
                cp.setClientID(clientResident.getID());
            }
            cp.setName(txtName.getText());
            cp.setPhone(txtPhone.getText());
            cp.setMobilePhone(txtMobilePhone.getText());
            cp.setFax(txtFax.getText());
            cp.setEmail(txtEmail.getText());
            cp.setInvoiceContactPerson(cbInvoiceContactPerson.isSelected());
        }

        /** The name must be filled. */
        protected boolean validateObject() {
            // A name of only spaces counts as empty; focus goes back to the name field.
            if (txtName.getText() == null || txtName.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this, resCust.getString("lblName_Text") + " " + resCust.getString("msgshould_be_filled_"),
                        resCust.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                txtName.requestFocus();
                return false;
            }
            return true;
        }

        public PersistentObject load(long id) throws Exception {
            return ProxyAppServer.getInstance().getPWBMgr().genericLoad(id, ClientContactPerson.class);
        }

        public void create() throws Exception {
            ClientContactPerson cp = (ClientContactPerson) getCurrentObject();
            // The ID the manager returns is stored on the object, so that a later store or remove
            // in the same dialog addresses the new row.
            cp.setID(ProxyAppServer.getInstance().getPWBMgr().genericCreate(cp));
        }

        public void store() throws Exception {
            ProxyAppServer.getInstance().getPWBMgr().genericUpdate(getCurrentObject());
        }

        public void remove() throws Exception {
            // Deletes by the ID of the current object.
            ProxyAppServer.getInstance().getPWBMgr().genericDelete(getCurrentObject().getID(), ClientContactPerson.class);
        }
    }
}
