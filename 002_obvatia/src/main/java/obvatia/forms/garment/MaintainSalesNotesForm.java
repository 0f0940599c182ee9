/*
 * Wraps the sales notes presentation object in a data-entry panel whose key-field and focus hooks
 * all go to its customer field. A route control passed in is handed straight to that object, which
 * then shows only the notes of that route control's orders.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * The sales notes screen of the menu (and of the route status control, for the orders of one
 * route control): JMaintainSalesNotes, without record buttons of its own.
 */
public class MaintainSalesNotesForm extends JDataEntryPanel {

	/**
	 * Bundle for the window title.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");

	public MaintainSalesNotesForm(Frame f) {
		this(0, f);
	}

	public MaintainSalesNotesForm(int accessType, Frame f) {
		super(accessType, f, "", false);
		if (res == null) {
			res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");
		}
		setTitle(res.getString("titleSalesNotes"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		// Every cast of absPresentationObject to JMaintainSalesNotes in this class depends on this
		// being the object created.
		return new JMaintainSalesNotes();
	}

	/** Shows the sales notes of the orders of the route control. */
	public void setParamRouteControl(RouteControl routeControl) {
		((JMaintainSalesNotes) absPresentationObject).setRouteControl(routeControl);
	}

	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		// Always answers false, so no record is opened from a table through this panel.
		return false;
	}

	public void firstKeyFieldGetFocus() {
		((JMaintainSalesNotes) absPresentationObject).srfCustomer.requestFocus();
	}

	public void enableKeyFields() {
		((JMaintainSalesNotes) absPresentationObject).srfCustomer.setEnabled(true);
	}

	public void firstModifiableFieldGetFocus() {
		((JMaintainSalesNotes) absPresentationObject).srfCustomer.requestFocus();
	}
}
