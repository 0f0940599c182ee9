package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues the items of a sales work order (origin 6).
 */
public class IssueSalesItemsForm extends IssueGarmentsForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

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
		presentation.setDirect(false);
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void setSelectedWorkOrderLine(WorkOrderLine workOrderLine) {
		presentation.setSelectedWorkOrderLine(workOrderLine);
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
