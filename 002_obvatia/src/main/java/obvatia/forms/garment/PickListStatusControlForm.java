/*
 * Puts the pick list status control presentation into a data entry panel opened from the menu.
 * createPresentationObject creates a JPickListStatusControl with the panel's access level and
 * keeps it, so that focus requests go to its stock room combo. Opening records is refused
 * (actionOpen returns false), and enableKeyFields does nothing.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * The pick list status control screen of the menu (dialog PickListStatusControl, opened as a form): the pick
 * lists of a stock room in JPickListStatusControl.
 */
public class PickListStatusControlForm extends JDataEntryPanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

	protected JPickListStatusControl presentation;

	public PickListStatusControlForm(Frame f) {
		// Access type 0 is used when none is given.
		this(0, f);
	}

	public PickListStatusControlForm(int accessType, Frame f) {
		// The title is passed empty and set from the bundle below.
		super(accessType, f, "", false);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PickListStatusControl_Res");
		}
		setTitle(res.getString("titlePickList"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		presentation = new JPickListStatusControl(getAccessLevel());
		return presentation;
	}

	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		return false;
	}

	public void firstKeyFieldGetFocus() {
		// presentation is null until createPresentationObject has run, and focus is not moved
		// then.
		if (presentation != null) {
			presentation.cmbStockroom.requestFocus();
		}
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
		firstKeyFieldGetFocus();
	}
}
