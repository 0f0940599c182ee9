/*
 * Issues a work order's garments in direct mode. The work order search field on a JWOIssueGarments
 * triggers actionEnterPressed, which loads the work order from the garment manager and shows it
 * through setWorkOrder. The public setters only forward to the presentation, so they work only
 * after createPresentationObject has stored it in the field. The override of
 * createPresentationObject replaces the parent's, so no JWIIssueGarments is made.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.forms.garment.JReceiveItemsPO;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Issues the non pool garments of a work order directly.
 */
public class IssueGarmentsWODirectForm extends IssueGarmentsDirectForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/**
	 * Kept here typed as JWOIssueGarments so the forwarding setters need no cast.
	 */
	protected JWOIssueGarments presentation;

	public IssueGarmentsWODirectForm(Frame frame) {
		this(frame, false);
	}

	public IssueGarmentsWODirectForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(res.getString("titleIssue1"));
	}

	/**
	 * Opened from receive items from PO (the screen given): the items issued are the ones just
	 * received.
	 */
	public IssueGarmentsWODirectForm(Frame frame, boolean openedAsDialog, JReceiveItemsPO receiveItemsPO) {
		this(frame, openedAsDialog);
		// A null screen still calls the setter, with false.
		setCalledFromReceiveItemsFromPO(receiveItemsPO != null);
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		presentation = new JWOIssueGarments(true, this);
		presentation.setDirect(true);
		presentation.setParentPresentationObject(this);
		presentation.getWorkOrderSearchField().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter, leaving the field and returning to it all trigger a load; any other
				// action command is ignored.
				if ("enterPressed".equals(e.getActionCommand()) || "focusLost".equals(e.getActionCommand())
						|| "returnToField".equals(e.getActionCommand())) {
					actionEnterPressed();
				}
			}
		});
		return presentation;
	}

	/**
	 * A work order was entered: it is loaded for the issue (as the work order status control loads
	 * it) and shown.
	 */
	@Override
	protected void actionEnterPressed() {
		PersistentObject wo = presentation.getWorkOrderSearchField().getPersistentObject();
		// When no work order was chosen, nothing is loaded and the one already shown stays.
		if (wo == null) {
			return;
		}
		try {
			// Only the ID of the entered object is used; the full work order is read again from
			// the server for the issue.
			setWorkOrder(ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForIssue(wo.getID()));
		} catch (Exception e) {
			// A failed load is reported, and the screen keeps what it showed before.
			ExceptionHandler.handle(e);
		}
	}

	public void setSelectedWorkOrderLine(WorkOrderLine workOrderLine) {
		presentation.setSelectedWorkOrderLine(workOrderLine);
	}

	public void setUniqueItemToBeReplaced(long uiId) {
		presentation.setUniqueItemToBeReplaced(uiId);
	}

	public void setReplaceStarted(boolean replaceStarted) {
		presentation.setReplaceStarted(replaceStarted);
	}

	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO) {
		presentation.setCalledFromReceiveItemsFromPO(calledFromReceiveItemsFromPO);
	}

	public void setExternalPO(boolean val) {
		presentation.setExternalPO(val);
	}
}
