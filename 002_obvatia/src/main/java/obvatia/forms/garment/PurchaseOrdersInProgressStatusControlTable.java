/*
 * Lists the purchase orders of the current business unit that are in progress. populate()
 * restricts the query to that business unit. getCollection adds the status condition on a copy of
 * the criteria and fetches the headers generically, so any criteria passed in are narrowed to
 * in-progress orders. The rows are shown read only through PurchaseOrdersStatusControlTableModel.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.models.garment.PurchaseOrdersStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The purchase orders of the current business unit that are in progress: sent (20), confirmed
 * (25) and partly received (30), the last two the ones whose items can be received (see
 * JReceiveItemsPO.validatePurchaseOrderStatus); receive items from PO reloads it after a receipt.
 */
public class PurchaseOrdersInProgressStatusControlTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	public PurchaseOrdersInProgressStatusControlTable(Frame parent) {
		super(true, BTN_SHOW_COLUMNS | BTN_PRINT | BTN_REFRESH);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		setTitle(res.getString("titlePurchaseOrdersInProgress"));
	}

	public void populate() {
		SelectionCriteria sc = new SelectionCriteria();
		// Only the orders of the business unit that is current at the time of the call.
		sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
		populate(sc);
	}

	/** The purchase orders the conditions select, only those in progress (status 20, 25 or 30). */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Works on a copy, so the caller's criteria don't gain the status condition; with null
		// criteria the status condition is the only filter.
		SelectionCriteria all = sc != null ? (SelectionCriteria) sc.makeCopy() : new SelectionCriteria();
		// The status codes are matched as strings: 20, 25 and 30.
		all.addCondition("code", 17, java.util.Arrays.asList("20", "25", "30"), 9);
		ArrayList orders = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(all, PurchaseOrderHeader.class);
		return orders != null ? orders : new ArrayList();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// No entry dialog, because this list is only viewed.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new PurchaseOrdersStatusControlTableModel();
	}
}
