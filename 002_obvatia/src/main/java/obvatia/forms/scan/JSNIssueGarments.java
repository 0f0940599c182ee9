package obvatia.forms.scan;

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

	public void setReceiveByOption(int receiveByOption) {
		this.receiveByOption = receiveByOption;
	}

	public int getReceiveByOption() {
		return receiveByOption;
	}
}
