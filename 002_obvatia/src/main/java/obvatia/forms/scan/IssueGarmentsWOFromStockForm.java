package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.forms.garment.JReceiveItemsPO;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues the non pool garments of a work order from stock.
 */
public class IssueGarmentsWOFromStockForm extends IssueGarmentsForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	protected JWOIssueGarments presentation;

	public IssueGarmentsWOFromStockForm(Frame frame) {
		this(frame, false);
	}

	public IssueGarmentsWOFromStockForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(res.getString("titleIssue2"));
	}

	/**
	 * Opened from receive items from PO (the screen given): the items issued are the ones just
	 * received.
	 */
	public IssueGarmentsWOFromStockForm(Frame frame, boolean openedAsDialog, JReceiveItemsPO receiveItemsPO) {
		this(frame, openedAsDialog);
		setCalledFromReceiveItemsFromPO(receiveItemsPO != null);
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		presentation = new JWOIssueGarments(false, this);
		presentation.setDirect(false);
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void requestFocusOnScanField() {
		presentation.requestFocusOnScanField();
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

	public void setAssignedToPurchaseOrder(boolean isAssignedToPurchaseOrder) {
		presentation.setAssignedToPurchaseOrder(isAssignedToPurchaseOrder);
	}

	public void setPurchaseOrderLineID(long purchaseOrderLineID) {
		presentation.setPurchaseOrderLineID(purchaseOrderLineID);
	}
}
