package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues all lines of a work order in one form, directly or from stock as the work order says.
 */
public class IssueWorkOrderForm extends IssueGarmentsForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueWorkOrder_Res");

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
		return presentation;
	}

	public void setSelectedWorkOrderLine(WorkOrderLine workOrderLine) {
		presentation.setSelectedWorkOrderLine(workOrderLine);
	}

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
