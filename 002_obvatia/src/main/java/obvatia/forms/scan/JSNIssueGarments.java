/*
 * Narrows the work order issue screen to sales orders by adding filters to srfWorkOrder after the
 * inherited header is built. For receive option 1 it refills the lines table after the inherited
 * mapping.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.swing.DataEntryFormIC;

/**
 * Issue of the items of a sales work order (origin 6): the work order field offers sales orders
 * only. A sales order has no wearer, so its lines are issued as the work order issue issues an
 * order without wearer (pool items, from the stock reserved for the line).
 */
public class JSNIssueGarments extends JIssueWorkOrder {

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
		// Runs after the parent mapping, so this populate replaces whatever the parent put in the
		// table. The cast needs tablePanel to be a WorkOrderLinesToIssueTable.
		super.mapObjectToScreen(po);
		if (po instanceof WorkOrder && getReceiveByOption() == 1) {
			((WorkOrderLinesToIssueTable) tablePanel).populate(((WorkOrder) po).getAllWorkOrderLines(), true);
		}
	}
}
