/*
 * Hosts the work order status control presentation (JWorkOrderStatusControl) in a data entry panel
 * and forwards customer and focus requests to it. createPresentationObject sets the presentation
 * field, so setCustomer and the focus methods rely on it having run. The access level set from the
 * menu is only stored here for others to read.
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
 * The work order status control screen of the menu and of the customer switchboard
 * (JWorkOrderStatusControl). The access level of its menu item decides whether work orders can
 * be added from it.
 */
public class WorkOrderStatusControlForm extends JDataEntryPanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");

	protected JWorkOrderStatusControl presentation;

	private int accessLevelFromMenu = 0;

	public WorkOrderStatusControlForm(Frame f) {
		this(0, f);
	}

	public WorkOrderStatusControlForm(int accessType, Frame f) {
		super(accessType, f, "", false);
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		}
		setTitle(res.getString("titleWork_Order"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		// Both constructor arguments get the panel's own access level.
		presentation = new JWorkOrderStatusControl(getAccessLevel(), getAccessLevel());
		return presentation;
	}

	/** The access level of the menu item the screen was opened from (0 full, 1 read only). */
	public void setAccessLevelFromMenu(int accessLevelFromMenu) {
		this.accessLevelFromMenu = accessLevelFromMenu;
	}

	public int getAccessLevelFromMenu() {
		return accessLevelFromMenu;
	}

	/**
	 * The customer tab shows the work orders of the customer.
	 * @param checkBU the customer must belong to the current business unit
	 * @return false without customer (or of another business unit)
	 */
	public boolean setCustomer(Customer customer, boolean checkBU) {
		if (customer == null) {
			return false;
		}
		// A customer with no default business unit passes the check. Only a customer tied to
		// another unit is refused.
		if (checkBU && customer.getDefaultBU() != null
				&& customer.getDefaultBU().getID() != obvatia.swing.ABSSettings.getCurrentBusinessUnit().getID()) {
			return false;
		}
		// Needs createPresentationObject to have run, since the presentation is used without a
		// null check.
		presentation.setCustomer(customer);
		return true;
	}

	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		// Always false, so the screen never opens a record through this method.
		return false;
	}

	public void firstKeyFieldGetFocus() {
		// Focus goes to the presentation's tabs, because the screen has no key field of its own.
		// Nothing happens before the presentation exists.
		if (presentation != null) {
			presentation.tabs.requestFocus();
		}
	}

	/**
	 * Left empty because there are no key fields to enable.
	 */
	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
		// Reuses the key field focus, so both requests end on the tabs.
		firstKeyFieldGetFocus();
	}
}
