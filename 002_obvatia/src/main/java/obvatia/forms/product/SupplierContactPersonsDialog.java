/*
 * Edits one contact person in a data-entry dialog opened from a supplier's contact person table.
 * The dialog hands the work to an inner presentation object. That object builds the form, copies a
 * contact person to the fields and back, and checks that the name is filled. It also loads,
 * creates and updates contact persons through the customer manager. Creating adds the new person
 * to the list of the supplier the table belongs to, so the supplier dialog's list holds it without
 * reloading.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.product.Supplier;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one contact person of the supplier of the contact person table: number,
 * name, phone, mobile phone, fax, e-mail and whether the person is active. The name must be filled.
 */
public class SupplierContactPersonsDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Supplier_Res");

	/**
	 * The table this dialog was opened from; create reads the owning supplier from it.
	 */
	private SupplierContactPersonTable contactPersonTable;

	public SupplierContactPersonsDialog(SupplierContactPersonTable contactPersonTable, int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, true);
		this.contactPersonTable = contactPersonTable;
		if (res == null) {
			res = ABSResourceBundle.getBundle("Supplier_Res");
		}
		setSize(650, 330);
		setTitleForm(res.getString("titleContactPersons"));
	}

	protected JABSPresentationObject createPresentationObject() {
		return new JSupplierContactPerson(this);
	}

	/** The fields of one contact person. */
	class JSupplierContactPerson extends JABSPresentationObject {

		/**
		 * None of these fields has an initializer, because jbInit runs before field initializers.
		 * Any initializer, even "= null", would overwrite what jbInit set.
		 */
		private transient ABSResourceBundle resSup;
		private JABSNumberTextField txtNumber;
		private JABSStringTextField txtName;
		private JABSStringTextField txtPhone;
		private JABSStringTextField txtMobilePhone;
		private JABSStringTextField txtFax;
		private JABSStringTextField txtEMail;
		private JABSCheckBox cbActive;

		JSupplierContactPerson(SupplierContactPersonsDialog dialog) {
			super(dialog);
			// The form starts on an empty contact person, so a new entry has an object for
			// mapScreenToObject to fill.
			setCurrentObject(new ContactPerson());
		}

		/** Runs from the base constructor, before the field initializers of this class. */
		protected void jbInit() {
			resSup = ABSResourceBundle.getBundle("Supplier_Res");
			txtNumber = new JABSNumberTextField(6);
			txtName = new JABSStringTextField(40);
			// Marks the name as required on the field itself; validateObject checks it again and
			// shows a message.
			txtName.setNotNull(true);
			txtPhone = new JABSStringTextField(30);
			txtMobilePhone = new JABSStringTextField(30);
			txtFax = new JABSStringTextField(30);
			txtEMail = new JABSStringTextField(80);
			cbActive = new JABSCheckBox(resSup.getString("colActive"));
			txtNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtPhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtMobilePhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtFax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtEMail.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

			ABSGridBagPanel panel = new ABSGridBagPanel();
			// Each label goes in column 1 and its field in column 2 of the same row, and row++ on
			// the field moves the next pair one row down.
			int row = 1;
			panel.addComponent(new JLabel(resSup.getString("colContactPersonNumber")), row, 1);
			panel.addComponent(txtNumber, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colName")), row, 1);
			panel.addComponent(txtName, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colPhone")), row, 1);
			panel.addComponent(txtPhone, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colMobilePhone")), row, 1);
			panel.addComponent(txtMobilePhone, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colFax")), row, 1);
			panel.addComponent(txtFax, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colEMail")), row, 1);
			panel.addComponent(txtEMail, row++, 2);
			// The check box carries its own text, so it takes column 2 of the last row with no
			// label beside it.
			panel.addComponent(cbActive, row, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			ContactPerson cp = (ContactPerson) po;
			// With no object given, a fresh contact person becomes the current one, so the fields
			// and the current object stay paired.
			if (cp == null) {
				cp = new ContactPerson();
				setCurrentObject(cp);
			}
			// a new contact person starts active
			if (cp.getID() <= 0) {
				cp.setActive(true);
			}
			txtNumber.setValue(cp.getContactPersonNumber());
			txtName.setText(cp.getName());
			txtPhone.setText(cp.getPhone());
			txtMobilePhone.setText(cp.getMobilePhone());
			txtFax.setText(cp.getFax());
			txtEMail.setText(cp.getEMail());
			cbActive.setSelected(cp.isActive());
		}

		protected void mapScreenToObject(PersistentObject po) {
			ContactPerson cp = (ContactPerson) po;
			cp.setContactPersonNumber((int) txtNumber.getValue());
			cp.setName(txtName.getText());
			cp.setPhone(txtPhone.getText());
			cp.setMobilePhone(txtMobilePhone.getText());
			cp.setFax(txtFax.getText());
			cp.setEMail(txtEMail.getText());
			cp.setActive(cbActive.isSelected());
		}

		/** The name must be filled. */
		protected boolean validateObject() {
			// Whitespace alone counts as empty: "  " trims to length 0, so it is refused and focus
			// returns to the name.
			if (txtName.getText() == null || txtName.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, resSup.getString("msgNameMandatory"), resSup.getString("titleContactPersons"),
						JOptionPane.WARNING_MESSAGE);
				txtName.requestFocus();
				return false;
			}
			return true;
		}

		public PersistentObject load(long id) throws Exception {
			return ProxyAppServer.getInstance().getCustomerMgr().genericLoad(id, ContactPerson.class);
		}

		/** Stores the new contact person and adds it to the supplier's list. */
		public void create() throws Exception {
			// The ID returned by the manager is set before the person joins the supplier's list,
			// so the list holds the stored person with its ID.
			ContactPerson cp = (ContactPerson) getCurrentObject();
			cp.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(cp));
			Supplier supplier = (Supplier) contactPersonTable.getParentObject();
			// Nothing is added when the table has no supplier or the supplier has no list. The
			// contains check stops the same person from being added twice.
			if (supplier != null && supplier.getAllContactPersons() != null && !supplier.getAllContactPersons().contains(cp)) {
				supplier.getAllContactPersons().add(cp);
			}
		}

		public void store() throws Exception {
			// Only the contact person is updated; this method leaves the supplier's list as it is.
			ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(getCurrentObject());
		}
	}
}
