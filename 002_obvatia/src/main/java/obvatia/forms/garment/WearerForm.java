/*
 * Builds the wearers screen (JWearers) as a data entry panel and points it at a customer.
 * createPresentationObject makes the screen and then decides whether its customer field can be
 * edited, from the static fromMainFrame flag and JWearers.master. Being static, fromMainFrame is
 * shared by every instance and is read when the screen is created. setSelectedCustomer passes an
 * access level to the wearers table and the customer to the screen.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * The wearers screen of the menu and of the customer switchboard (JWearers).
 */
public class WearerForm extends JDataEntryPanel {

	/** Opened from the menu (true) or for one customer from another screen. */
	public static boolean fromMainFrame = true;

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	protected JWearers presentation;

	public WearerForm(Frame f) {
		this(0, f);
	}

	public WearerForm(int accessType, Frame f) {
		super(accessType, f, "", false);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Wearer_Res");
		}
		setTitle(res.getString("Title"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		presentation = new JWearers(getAccessLevel());
		prepareSrfCustomer();
		return presentation;
	}

	/** The customer field can be chosen only on the screen of the menu. */
	protected void prepareSrfCustomer() {
		if (presentation != null) {
			presentation.srfCustomer.setEnabled(fromMainFrame && JWearers.master);
		}
	}

	/**
	 * Shows the wearers of the customer.
	 * @param checkBU the customer must be one of the current business unit
	 * @param accessLevel the access level of the wearer windows
	 * @return false when there is no customer (or it is not of the business unit)
	 */
	public boolean setSelectedCustomer(Customer customer, boolean checkBU, int accessLevel) {
		if (customer == null) {
			return false;
		}
		// A customer without a default business unit passes the check. With checkBU true, a
		// customer whose unit has ID 7 is refused while the current unit has ID 3.
		if (checkBU && customer.getDefaultBU() != null
				&& customer.getDefaultBU().getID() != obvatia.swing.ABSSettings.getCurrentBusinessUnit().getID()) {
			return false;
		}
		// The wearers table receives the access level before the customer is set on the screen.
		presentation.wearersTable.setAccessLevel(accessLevel);
		presentation.setCustomer(customer);
		return true;
	}

	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		return false;
	}

	public void firstKeyFieldGetFocus() {
		if (presentation != null) {
			presentation.srfCustomer.requestFocus();
		}
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
		firstKeyFieldGetFocus();
	}
}
