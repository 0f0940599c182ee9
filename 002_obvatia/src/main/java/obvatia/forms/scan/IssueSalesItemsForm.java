/*
 * Issues the items of a sales work order, using a JSNIssueGarments presentation on top of
 * IssueGarmentsForm. Entering or leaving the work order search field calls actionEnterPressed.
 * That method asks the garment manager for the order prepared for issue and passes it to
 * setWorkOrder, or passes null to clear the screen. The remaining setters forward the selected
 * line and the purchase order receive settings to the presentation, so it must have been created
 * first.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Issues the items of a sales work order (origin 6).
 */
public class IssueSalesItemsForm extends IssueGarmentsForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/**
	 * Assigned only in createPresentationObject; every setter below dereferences it.
	 */
	protected JSNIssueGarments presentation;

	public IssueSalesItemsForm(Frame frame) {
		this(frame, false);
	}

	public IssueSalesItemsForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(res.getString("titleIssueSales"));
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		presentation = new JSNIssueGarments(this);
		// The presentation is marked not direct before the search field listener is attached.
		presentation.setDirect(false);
		presentation.setParentPresentationObject(this);
		presentation.getWorkOrderSearchField().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ("enterPressed".equals(e.getActionCommand()) || "focusLost".equals(e.getActionCommand())
						|| "returnToField".equals(e.getActionCommand())) {
					actionEnterPressed();
				}
			}
		});
		return presentation;
	}

	/**
	 * A work order was entered: it is loaded for the issue (as IssueWorkOrderForm loads it) and shown; a number not
	 * found (or emptied) clears the screen, as JIssueWorkOrder shows no work order, so no earlier order stays to issue.
	 */
	@Override
	protected void actionEnterPressed() {
		PersistentObject wo = presentation.getWorkOrderSearchField().getPersistentObject();
		if (wo == null) {
			setWorkOrder(null);
			return;
		}
		try {
			// The order comes from getWorkOrderForIssue, not from the search field's object. If
			// that call fails, the error is reported and the screen keeps the order it showed
			// before.
			setWorkOrder(ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForIssue(wo.getID()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void setSelectedWorkOrderLine(WorkOrderLine workOrderLine) {
		presentation.setSelectedWorkOrderLine(workOrderLine);
	}

	/**
	 * Each of these setters only forwards its value to the presentation and keeps no state of its
	 * own.
	 */
	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO) {
		presentation.setCalledFromReceiveItemsFromPO(calledFromReceiveItemsFromPO);
	}

	public void setAssignedToPurchaseOrder(boolean isAssignedToPurchaseOrder) {
		presentation.setAssignedToPurchaseOrder(isAssignedToPurchaseOrder);
	}

	public void setPurchaseOrderLineID(long purchaseOrderLineID) {
		presentation.setPurchaseOrderLineID(purchaseOrderLineID);
	}

	public void setReceiveByOption(int receiveByOption) {
		presentation.setReceiveByOption(receiveByOption);
	}
}
