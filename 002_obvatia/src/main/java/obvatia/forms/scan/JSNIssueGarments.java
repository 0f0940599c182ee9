package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.swing.DataEntryFormIC;

/**
 * Issue of the items of a sales work order (origin 6): the work order field offers sales orders
 * only.
 */
public class JSNIssueGarments extends JWOIssueGarments {

	/** How the purchase order the items come from is received (set by receive items from PO). */
	private int receiveByOption = -1;

	public JSNIssueGarments(DataEntryFormIC parent) {
		super(false, parent);
	}

	protected void createHeaderPanel() {
		super.createHeaderPanel();
		srfWorkOrder.setFilterForGarments(0);
		srfWorkOrder.setFilterForSalesOnly(true);
	}

	/**
	 * Received by work order (option 1), only the lines with something left to issue show.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		super.mapObjectToScreen(po);
		if (po instanceof WorkOrder && receiveByOption == 1) {
			((WorkOrderLinesToIssueTable) tablePanel).populate(((WorkOrder) po).getAllWorkOrderLines(), true);
		}
	}

	public void setReceiveByOption(int receiveByOption) {
		this.receiveByOption = receiveByOption;
	}

	public int getReceiveByOption() {
		return receiveByOption;
	}
}
