/*
 * Narrows the work order issue screen to stock delivery orders. The three filter calls run after
 * the inherited header is built, so they are the last filters set on srfWorkOrder. The issue logic
 * of the parent is used unchanged.
 */
package obvatia.forms.scan;

import obvatia.swing.DataEntryFormIC;

/**
 * Issue of the items of a stock delivery work order (origin 8 or 9): the order has no wearer, so
 * its lines are issued as the work order issue issues a pool order, to the customer (the ordering
 * stock room) from the stock of the supplying stock room; the work order field offers the orders
 * without wearer and no sales or credit notes.
 */
public class JIssueStockDelivery extends JIssueWorkOrder {

	public JIssueStockDelivery(DataEntryFormIC parent) {
		super(false, parent);
	}

	protected void createHeaderPanel() {
		super.createHeaderPanel();
		srfWorkOrder.setFilterForNotStockDeliveryAndInternalPO(false);
		srfWorkOrder.setFilterForGarments(1);
		srfWorkOrder.setFilterForNotSalesAndCreditNotes(true);
	}
}
