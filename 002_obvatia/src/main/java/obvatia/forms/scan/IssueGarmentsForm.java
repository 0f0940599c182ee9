/*
 * Holds the behaviour the issue forms share: opening and closing the serial ports of the ID code
 * panel, showing a work order, and leaving the form by hiding its dialog window or by closing its
 * tab in the main frame. The presentation object made by each subclass is cast to JIssueGarments
 * here, so these methods only work when that object is of that type. The enter and key-field hooks
 * are left empty for the subclasses.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.MainFrame;
import obvatia.swing.JDataEntryPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Base of the forms that issue non pool garments of a work order; the presentation is a
 * JIssueGarments.
 */
public abstract class IssueGarmentsForm extends JDataEntryPanel {

	/** Pick list the issue belongs to, -1 when the issue is not made from a pick list. */
	public long pickListId = -1;

	/** Pick list line origin the issue belongs to, null when not issued from a pick list. */
	public PickListLineOrigin pickListLineOrigin;

	/** Work order line to select first, 0 or less for none. */
	public long workOrderLineId = -1;

	/**
	 * Chooses how actionExit leaves: true hides the window that contains the form, false closes
	 * the main frame tab.
	 */
	protected boolean openedAsDialog;

	public IssueGarmentsForm(Frame frame, boolean openedAsDialog) {
		super(0, frame, "", false);
		this.openedAsDialog = openedAsDialog;
	}

	/**
	 * The issue is finished (or stopped): a form opened as a dialog hides its window, a form
	 * opened from the menu closes its tab.
	 */
	public void actionExit(boolean stopIssue) {
		// The ports are closed before either way of leaving the form.
		closeCOMPorts();
		if (openedAsDialog) {
			Window w = SwingUtilities.getWindowAncestor(this);
			// No window is found when the form has not been added to one, and then nothing is
			// hidden.
			if (w != null) {
				w.setVisible(false);
			}
		} else if (getParentFrame() instanceof MainFrame) {
			((MainFrame) getParentFrame()).closeTab();
		}
	}

	public void actionExit() {
		actionExit(false);
	}

	/** The work order to issue, shown in the screen's fields. */
	public void setWorkOrder(WorkOrder wo) {
		// The work order goes straight to the presentation, which fills the screen's fields from
		// it.
		absPresentationObject.displayObject(wo);
	}

	public void enableInstructionButton() {
		((JIssueGarments) absPresentationObject).srfCustomer.enableInstructionButton();
	}

	public void openCOMPorts() {
		JIssueGarments presentation = (JIssueGarments) absPresentationObject;
		// Nothing happens when there is no presentation yet or when it has no ID code panel.
		if (presentation != null && presentation.getAssignIDCodesPanel() != null) {
			presentation.showCOMDevicesPanel(false);
			presentation.getAssignIDCodesPanel().openCOMPorts();
			// The devices panel is removed before it is added to the east of the title label, so
			// repeated calls do not add it twice; it stays hidden while the ports open and is
			// shown again afterwards.
			if (titleLabel != null) {
				titleLabel.remove(presentation.getCOMDevicesPanel());
				titleLabel.add(presentation.getCOMDevicesPanel(), BorderLayout.EAST);
			}
			presentation.showCOMDevicesPanel(true);
		}
	}

	public void closeCOMPorts() {
		JIssueGarments presentation = (JIssueGarments) absPresentationObject;
		if (presentation != null && presentation.getAssignIDCodesPanel() != null) {
			presentation.getAssignIDCodesPanel().closeCOMPorts();
		}
	}

	/**
	 * These adapters match the base class's method names and only forward to the methods above.
	 */
	@Override
	public void openComports() throws Exception {
		openCOMPorts();
	}

	@Override
	public void closeComports() {
		closeCOMPorts();
	}

	@Override
	protected void actionEnterPressed() {
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
