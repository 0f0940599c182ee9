package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.forms.garment.JReceiveItemsPO;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues the non pool garments of a work order directly.
 */
public class IssueGarmentsWODirectForm extends IssueGarmentsDirectForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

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
		setCalledFromReceiveItemsFromPO(receiveItemsPO != null);
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		presentation = new JWOIssueGarments(true, this);
		presentation.setDirect(true);
		presentation.setParentPresentationObject(this);
		return presentation;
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
