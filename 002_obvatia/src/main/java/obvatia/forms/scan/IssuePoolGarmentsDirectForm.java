/*
 * Issues the pool garments of one work order straight from a data entry panel, with a
 * JIssuePoolItem as its presentation object. The work order search field of that presentation
 * calls actionEnterPressed, which loads the chosen order and makes it the current object. The form
 * can be opened from the menu as a tab or as a dialog, and openedAsDialog decides how actionExit
 * closes it. Every exit closes the scanner COM ports of the presentation's ID codes panel first.
 * The receive-items-from-PO setters only forward flags and grades to the presentation, so that
 * presentation must already exist when they are called.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.JReceiveItemsPO;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Issues pool garments of a work order directly.
 */
public class IssuePoolGarmentsDirectForm extends JDataEntryPanel {

	private transient ABSResourceBundle resForm = ABSResourceBundle.getBundle("IssuePoolItem_Res");

	/** Pick list the issue belongs to, -1 when the issue is not made from a pick list. */
	public long pickListId = -1;

	/** Pick list line origin the issue belongs to, null when not issued from a pick list. */
	public PickListLineOrigin pickListLineOrigin;

	/**
	 * Set once by the constructor; actionExit reads it to choose between hiding the window and
	 * closing the main frame's tab.
	 */
	protected boolean openedAsDialog;

	public IssuePoolGarmentsDirectForm(final Frame frame) {
		this(frame, false);
	}

	public IssuePoolGarmentsDirectForm(final Frame frame, boolean openedAsDialog) {
		// The title is left empty here and is set on the next lines from the resource bundle.
		super(0, frame, "", false);
		this.openedAsDialog = openedAsDialog;
		setTitle(resForm.getString("titleIssue1"));
	}

	/**
	 * Opened from receive items from PO (the screen given): the items issued are the ones just
	 * received.
	 */
	public IssuePoolGarmentsDirectForm(Frame frame, boolean openedAsDialog, JReceiveItemsPO receiveItemsPO) {
		this(frame, openedAsDialog);
		// Only whether a receive screen was given matters; the screen itself is not kept. This
		// call runs after the two-argument constructor has returned, so it relies on the
		// presentation object existing by then.
		setCalledFromReceiveItemsFromPO(receiveItemsPO != null);
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		JIssuePoolItem presentation = new JIssuePoolItem(this);
		presentation.setIssueType(0);
		presentation.setParentPresentationObject(this);
		presentation.srfWorkOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The lookup runs on Enter, on leaving the field and on returning to it, so a
				// number typed and tabbed past is loaded as well.
				if ("enterPressed".equals(e.getActionCommand()) || "focusLost".equals(e.getActionCommand())
						|| "returnToField".equals(e.getActionCommand())) {
					actionEnterPressed();
				}
			}
		});
		// The screen starts with an empty work order rather than with no current object.
		presentation.setCurrentObject(new WorkOrder());
		return presentation;
	}

	/**
	 * A work order was entered: it is loaded and shown.
	 */
	@Override
	protected void actionEnterPressed() {
		JIssuePoolItem presentation = (JIssuePoolItem) absPresentationObject;
		PersistentObject wo = presentation.srfWorkOrder.getPersistentObject();
		// Without a chosen work order nothing changes, so the screen keeps whatever order it
		// already showed.
		if (wo == null) {
			return;
		}
		try {
			// The order is read again by its ID through the presentation's load, not taken from
			// the search field. If the load fails, the error goes to ExceptionHandler and the
			// current object stays as it was.
			presentation.setCurrentObject(presentation.load(wo.getID()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The issue is finished (or stopped): a form opened as a dialog hides its window, a form
	 * opened from the menu closes its tab.
	 */
	public void actionExit(boolean stopIssue) {
		// The ports are closed before the window or tab goes away, so scans cannot reach a screen
		// that is no longer shown.
		closeCOMPorts();
		if (openedAsDialog) {
			Window w = SwingUtilities.getWindowAncestor(this);
			// The window is hidden, not disposed, so the dialog can be shown again.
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

	public void setWorkOrder(WorkOrder wo) {
		absPresentationObject.setCurrentObject(wo);
	}

	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO) {
		((JIssuePoolItem) absPresentationObject).setCalledFromReceiveItemsFromPO(calledFromReceiveItemsFromPO);
	}

	/**
	 * Called from receive items from PO: the items are issued with the grade given (the grade of
	 * the purchase order line received).
	 */
	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO, long qualityGradeID) {
		((JIssuePoolItem) absPresentationObject).setCalledFromReceiveItemsFromPO(calledFromReceiveItemsFromPO, qualityGradeID);
	}

	public void openCOMPorts() {
		JIssuePoolItem presentation = (JIssuePoolItem) absPresentationObject;
		// The presentation can be null while the panel is still being built, and the ID codes
		// panel can be null, so either case simply does nothing.
		if (presentation != null && presentation.idCodesPanel != null) {
			presentation.idCodesPanel.openCOMPorts();
		}
	}

	public void closeCOMPorts() {
		JIssuePoolItem presentation = (JIssuePoolItem) absPresentationObject;
		if (presentation != null && presentation.idCodesPanel != null) {
			presentation.idCodesPanel.closeCOMPorts();
		}
	}

	@Override
	public void openComports() throws Exception {
		openCOMPorts();
	}

	@Override
	public void closeComports() {
		closeCOMPorts();
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
