/*
 * The menu screen for work orders: the user picks an order in the srfWorkOrder field of
 * JWorkOrder, and pressing Enter there loads and shows it. It builds the same split and generate
 * delivery notes buttons as WorkOrderDialog and passes their work to that class's static helpers,
 * with this panel as the parent of their message boxes. The actionModify and actionCancel
 * overrides first let the base class change mode, then display the object again, so the fields
 * match the new mode.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * The work order screen of the menu: a work order is chosen in its number field and shown,
 * changed and stored in JWorkOrder. Beside the record buttons it has the split button (work
 * orders of type 4) and the button that generates the delivery notes of a sales order.
 */
public class WorkOrderForm extends JDataEntryPanel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	protected JABSButton btnSplit;
	protected JABSButton btnGenerateDeliveryNotes;

	private long generateDeliveryNotesWorkOrderID = -1;

	public WorkOrderForm(Frame f) {
		// Uses access type 0.
		this(0, f);
	}

	public WorkOrderForm(int accessType, Frame f) {
		super(accessType, f, "", 15, "WorkOrder");
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		setTitle(res.getString("titleWorkOrder"));
		// initToolBar returns at once when the buttons already exist, so calling it again adds no
		// second set.
		initToolBar();
		((JWorkOrder) absPresentationObject).srfWorkOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter in the number field loads the work order chosen there.
				actionEnterPressed();
			}
		});
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JWorkOrder();
	}

	/** Puts the split and generate delivery notes buttons above the work order (once). */
	public void initToolBar() {
		if (btnSplit != null) {
			return;
		}
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrder_Res");
		}
		btnSplit = new JABSButton();
		btnSplit.setText(res.getString("btnSplit"));
		btnSplit.setVisible(false);
		btnSplit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current object is read at click time, so the split always acts on the order
				// shown when the button is pressed.
				WorkOrderDialog.splitWorkOrder(WorkOrderForm.this, absPresentationObject,
						(WorkOrder) absPresentationObject.getObject(), res);
			}
		});
		btnGenerateDeliveryNotes = new JABSButton();
		btnGenerateDeliveryNotes.setText(res.getString("btnGenerateDeliveryNotes"));
		btnGenerateDeliveryNotes.setVisible(false);
		btnGenerateDeliveryNotes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the ID stored by setGenerateDeliveryNotesBtnEnabled, not the object on
				// screen.
				WorkOrderDialog.generateDeliveryNotes(WorkOrderForm.this, absPresentationObject,
						generateDeliveryNotesWorkOrderID, res);
			}
		});
		// A right-aligned flow panel holds both buttons in the east part of the panel.
		JPanel extraButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		extraButtons.add(btnSplit);
		extraButtons.add(btnGenerateDeliveryNotes);
		panel.add(extraButtons, java.awt.BorderLayout.EAST);
	}

	public void setSplitButtonVisible(boolean visible) {
		btnSplit.setVisible(visible);
	}

	public void setSplitButtonEnabled(boolean enabled) {
		// Enabled only when the access level is 0, whatever the argument.
		btnSplit.setEnabled(enabled && getAccessLevel() == 0);
	}

	public void setGenerateDeliveryNotesBtnVisible() {
		setGenerateDeliveryNotesBtnVisible(false);
	}

	public void setGenerateDeliveryNotesBtnVisible(boolean visible) {
		btnGenerateDeliveryNotes.setVisible(visible);
	}

	public void setGenerateDeliveryNotesBtnEnabled() {
		setGenerateDeliveryNotesBtnEnabled(false, -1);
	}

	public void setGenerateDeliveryNotesBtnEnabled(boolean enabled, long workOrderID) {
		generateDeliveryNotesWorkOrderID = workOrderID;
		// For example, enabled true with workOrderID -1 still disables the button.
		btnGenerateDeliveryNotes.setEnabled(enabled && workOrderID > 0 && getAccessLevel() == 0);
	}

	/** A work order with no open line left cannot be split any more. */
	public void checkCompletedLines(WorkOrder wo) {
		if (btnSplit.isVisible()) {
			setSplitButtonEnabled(WorkOrderDialog.hasOpenLines(wo));
		}
	}

	/** Loads the work order chosen in the number field (in browse mode only). */
	protected void actionEnterPressed() {
		JWorkOrder presentation = (JWorkOrder) absPresentationObject;
		// Enter is ignored unless getMode() returns 3.
		if (presentation.getMode() != 3) {
			return;
		}
		try {
			PersistentObject po = presentation.srfWorkOrder.getPersistentObject();
			// Nothing chosen in the field means nothing to load.
			if (po == null) {
				return;
			}
			// the order shown (after Add and Save, too) is not loaded again; any other is
			if (presentation.getID() == po.getID()) {
				return;
			}
			// The full work order is loaded by ID rather than shown from the object the search
			// field returned.
			po = presentation.load(po.getID());
			presentation.displayObject(po);
			// actionAfterLoad runs only after a successful load and display. A failure skips it.
			actionAfterLoad();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Opens the work order shown for changes: it is shown again, so that its lines take the access
	 * JWorkOrder gives them out of inquiry mode (they were read only while it was looked at).
	 */
	public void actionModify() {
		super.actionModify();
		// The object is shown again only when the base call left the panel in mode 2 with a
		// current object.
		if (getMode() == 2 && absPresentationObject.getCurrentObject() != null) {
			absPresentationObject.displayObject(absPresentationObject.getObject());
		}
	}

	/**
	 * Drops the changes; for a work order never stored the fields are emptied as for an empty work order
	 * (JWorkOrder, told only that no work order is shown, keeps every field's text), then no work order is shown.
	 */
	public void actionCancel() {
		super.actionCancel();
		// An ID of 0 or below means the order was never stored. A stored order is left as the base
		// cancel showed it.
		if (absPresentationObject.getID() <= 0) {
			// The order of the two calls matters: the empty order clears every field's text first,
			// and only then is no work order shown.
			absPresentationObject.displayObject(new WorkOrder());
			absPresentationObject.displayObject(null);
		}
	}

	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		// Always returns false.
		return false;
	}

	public void firstKeyFieldGetFocus() {
		((JWorkOrder) absPresentationObject).srfWorkOrder.requestFocus();
	}

	public void enableKeyFields() {
		((JWorkOrder) absPresentationObject).srfWorkOrder.setEnabled(true);
	}

	public void firstModifiableFieldGetFocus() {
		absPresentationObject.setFocusOnFirstField();
	}
}
