/*
 * Issues every line of a work order in one form, built on IssueGarmentsForm with a JIssueWorkOrder
 * as presentation. The search field listener calls actionEnterPressed. That method asks the
 * garment manager for the order prepared for issue and passes it to setWorkOrder, or passes null
 * when no order is chosen. The setters pass the selected line, an item to replace and the purchase
 * order receive settings to the presentation, which must already exist.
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
 * Issues all lines of a work order in one form, directly or from stock as the work order says.
 */
public class IssueWorkOrderForm extends IssueGarmentsForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueWorkOrder_Res");

	/**
	 * Assigned in createPresentationObject; the setters below all dereference it.
	 */
	protected JIssueWorkOrder presentation;

	public IssueWorkOrderForm(Frame frame) {
		this(frame, false);
	}

	public IssueWorkOrderForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(res.getString("Title"));
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		presentation = new JIssueWorkOrder(false, this);
		presentation.setParentPresentationObject(this);
		presentation.getWorkOrderSearchField().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter, focus loss and return to the field all start the lookup, so tabbing past
				// a typed number also loads it.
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
	 * it) and shown; a number not found (or emptied) clears the screen, as JIssueWorkOrder shows no
	 * work order, so no earlier order stays to issue.
	 */
	@Override
	protected void actionEnterPressed() {
		PersistentObject wo = presentation.getWorkOrderSearchField().getPersistentObject();
		if (wo == null) {
			setWorkOrder(null);
			return;
		}
		try {
			// If loading fails, ExceptionHandler reports it and the screen keeps the order it
			// already showed.
			setWorkOrder(ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderForIssue(wo.getID()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void setSelectedWorkOrderLine(WorkOrderLine workOrderLine) {
		presentation.setSelectedWorkOrderLine(workOrderLine);
	}

	/**
	 * Only forwards the unique item ID; this form keeps no copy of it.
	 */
	public void setUniqueItemToBeReplaced(long uiId) {
		presentation.setUniqueItemToBeReplaced(uiId);
	}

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
