/*
 * Shows the unique items a replacement work order replaces, using everything from IssuedItemsTable
 * and only fetching rows differently: getItems asks the garment manager for the items replaced by
 * the given work order.
 */
package obvatia.forms.scan;

import obvatia.proxy.ProxyAppServer;

import java.util.ArrayList;

/**
 * The unique items a replacement work order replaces (ID code, product, size, status), shown in
 * the replacement information of the work order; the conditions name the work order
 * (WORKORDER_ID).
 */
public class ReplacedItemsTable extends IssuedItemsTable {

	public ReplacedItemsTable() {
		super();
	}

	protected ArrayList getItems(long workOrderID) throws Exception {
		return ProxyAppServer.getInstance().getGarmentMgr().getReplacedItemsForWorkOrder(workOrderID);
	}
}
