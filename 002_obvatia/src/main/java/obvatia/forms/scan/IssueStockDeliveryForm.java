package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues the items of a stock delivery work order (origin 8 or 9) from stock.
 */
public class IssueStockDeliveryForm extends IssueGarmentsForm {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	protected JIssueStockDelivery presentation;

	public IssueStockDeliveryForm(Frame frame) {
		this(frame, false);
	}

	public IssueStockDeliveryForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(res.getString("titleIssueStockDelivery"));
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		presentation = new JIssueStockDelivery(this);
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
}
