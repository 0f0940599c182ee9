package obvatia.forms.scan;

import obvatia.swing.DataEntryFormIC;

/**
 * Issue of the items of a stock delivery work order (origin 8 or 9): the items go to the
 * customer's stock, not to a wearer, so the work order field offers the orders without wearer
 * and no sales or credit notes.
 */
public class JIssueStockDelivery extends JWOIssueGarments {

	public JIssueStockDelivery(DataEntryFormIC parent) {
		super(false, parent);
	}

	protected void createHeaderPanel() {
		super.createHeaderPanel();
		srfWorkOrder.setFilterForGarments(1);
		srfWorkOrder.setFilterForNotSalesAndCreditNotes(true);
	}
}
