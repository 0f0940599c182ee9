/*
 * Lists the purchase orders of one stock room, allows several rows to be selected, and opens
 * PurchaseOrderDialog to add or change an order. populate(StockRoom) remembers the stock room and
 * queries its orders. getParentObject returns that stock room, so new orders belong to it.
 * PurchaseOrdersModel turns each header into a 21-cell row; initTableColumnModel shows all of them
 * except the ID, in its own order. Every selection change, and every populate with a stock room,
 * tells a JPurchasing parent to enable its purchase order buttons.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSDouble;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The purchase orders of a stock room; a purchase order is shown and changed in JPurchaseOrder.
 */
public class PurchaseOrdersTable extends JABSTablePanel implements javax.swing.event.ListSelectionListener {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
	transient ABSResourceBundle resExport = ABSResourceBundle.getBundle("ExportPurchaseOrders_Res");

	/**
	 * Set by populate and returned by getParentObject; null until the first populate and after a
	 * populate with no stock room.
	 */
	private StockRoom stockRoom;

	public PurchaseOrdersTable(JABSPresentationObject parent) {
		super(false, 1 | 2 | 4 | 0x20 | 0x40);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		// Several orders can be selected. The listener makes each selection change call
		// enableSomeButtons.
		table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		setTitle(res.getString("titlePurchaseOrders"));
	}

	/** The buttons of the screen around the table follow the selection (the purchasing screen's purchase order buttons). */
	protected void enableSomeButtons() {
		// Parents other than JPurchasing are left alone. It always passes true, even when the
		// selection becomes empty.
		if (getParentPresentationObject() instanceof JPurchasing) {
			((JPurchasing) getParentPresentationObject()).setEnabledBottomToolBarPO(true);
		}
	}

	/** The message shown when a purchase order can't be deleted. */
	public String getDeleteErrorMessage() {
		return res.getString("msgPurchaseOrderNotDeleted");
	}

	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
		// Swing calls this on every selection event, including the intermediate ones while the
		// user drags a selection.
		enableSomeButtons();
	}

	/** The purchase orders of the stock room (none without a stock room). */
	public void populate(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
		// With no stock room the table is emptied and the buttons are left as they were.
		if (stockRoom == null) {
			clearTable();
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
		populate(sc);
		// Runs after the reload so the parent's buttons reflect the new rows.
		enableSomeButtons();
	}

	/** A new order is for the stock room chosen on the screen (its own current object is a blank stock room). */
	public PersistentObject getParentObject() {
		return stockRoom;
	}

	/** The purchase orders of the stock room (PDPurchaseOrderHeader.getCollection), made rows by the model. */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A generic fetch of the headers that match the criteria; null becomes an empty list.
		ArrayList orders = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, PurchaseOrderHeader.class);
		return orders != null ? orders : new ArrayList();
	}

	public void deleteRecord(long id) throws Exception {
		// Deletes the header by ID on the server; any exception reaches the caller.
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, PurchaseOrderHeader.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets this panel so it can reload this grid after saving.
		return new PurchaseOrderDialog(getAccessLevel(), tableModel, this);
	}

	protected IABSTableModel initTableModel() {
		return new PurchaseOrdersModel();
	}

	/** The order number first, then the supplier, dates, status, amount and origin; the ID is not shown. */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model indices in display order: the order number (19) first, then 1 to 6, the amount
		// (17), currency (20) and origin (18), then 7 to 16. Index 0, the ID, is left out.
		// Supplier name (2) and remark (7) get 160; every other column gets 90.
		int[] columns = {19, 1, 2, 3, 4, 5, 6, 17, 20, 18, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		for (int i = 0; i < columns.length; i++) {
			tcm.addColumn(new TableColumn(columns[i], columns[i] == 2 || columns[i] == 7 ? 160 : 90));
		}
		return tcm;
	}

	/**
	 * Rows as JPurchasing and JPurchaseRequisition read them: 0 the ID, 1 the supplier number (Long),
	 * 2 the supplier name, 3 to 16 the columns of the purchase order status control in its order,
	 * 17 the order amount (ABSDouble), 18 the origin (Integer, found by its header), then the order
	 * number and the currency.
	 */
	class PurchaseOrdersModel extends ABSDefaultTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		private transient ABSResourceBundle resExport = ABSResourceBundle.getBundle("ExportPurchaseOrders_Res");

		PurchaseOrdersModel() {
			// The addColumn calls define model indices 0 to 20 in order, and mapObjectToRow must
			// add its cells in exactly this order.
			addColumn("COLUMN_0", "ID", Long.class, false, "id");
			addColumn("COLUMN_1", res.getString("Supplier_number"), Long.class, true, "supplierNumber");
			addColumn("COLUMN_2", res.getString("Name"), String.class, true, null);
			addColumn("COLUMN_3", res.getString("Order_Date"), java.sql.Date.class, true, "orderDate");
			addColumn("COLUMN_4", res.getString("Request_Date"), java.sql.Date.class, true, "requestedDate");
			addColumn("COLUMN_5", res.getString("Status"), String.class, true, null);
			addColumn("COLUMN_6", res.getString("Approval_Date"), java.sql.Date.class, true, "approvalDate");
			addColumn("COLUMN_7", res.getString("Remark"), String.class, true, null);
			addColumn("COLUMN_8", res.getString("Business_Unit"), String.class, true, null);
			addColumn("COLUMN_9", res.getString("Ordertype"), String.class, true, null);
			addColumn("COLUMN_10", res.getString("Export_Date"), java.sql.Date.class, true, "exportDate");
			addColumn("COLUMN_11", res.getString("Export_batch_number"), Integer.class, true, "exportBatchnumber");
			addColumn("COLUMN_12", res.getString("Confirmed_Date1"), java.sql.Date.class, true, null);
			addColumn("COLUMN_13", res.getString("Approval_User"), String.class, true, null);
			addColumn("COLUMN_14", res.getString("Export_User"), String.class, true, null);
			addColumn("COLUMN_15", res.getString("Confirm_User1"), String.class, true, null);
			addColumn("COLUMN_16", res.getString("First_Receiving_Date"), java.sql.Date.class, true, null);
			addColumn("COLUMN_17", res.getString("Order_Amount"), ABSDouble.class, true, null);
			addColumn("COLUMN_18", resExport.getString("Origin"), Integer.class, true, "origin");
			addColumn("COLUMN_19", res.getString("Order_number"), Long.class, true, "purchaseOrderNumber");
			addColumn("COLUMN_20", res.getString("Currency"), String.class, true, null);
		}

		protected ArrayList mapObjectToRow(Object obj) {
			PurchaseOrderHeader po = (PurchaseOrderHeader) obj;
			// The current language chooses which status description is shown.
			Language language = ABSSettings.getCurrentLanguage();
			ArrayList row = new ArrayList();
			row.add(Long.valueOf(po.getID()));
			row.add(po.getSupplier() != null ? Long.valueOf(po.getSupplier().getSupplierNumber()) : null);
			row.add(po.getSupplier() != null ? po.getSupplier().getName() : null);
			row.add(po.getOrderDate());
			row.add(po.getRequestedDate());
			// The status cell is null when the status or its description in the current language
			// is missing.
			row.add(po.getStatus() != null && po.getStatus().getDescription(language) != null ? po.getStatus().getDescription(language).getDescription() : null);
			row.add(po.getApprovalDate());
			row.add(po.getRemark());
			row.add(po.getBusinessUnit() != null ? po.getBusinessUnit().getDescription() : null);
			row.add(orderTypeDescription(po.getOrdertype()));
			row.add(po.getExportDate());
			// -999: no export batch yet
			row.add(po.getExportBatchnumber() == -999 ? null : Integer.valueOf(po.getExportBatchnumber()));
			row.add(po.getConfirmDate());
			// The three user columns turn stored user IDs into names, one lookup per column per
			// row.
			row.add(ProxyAppServer.getInstance().getSysUserName(po.getApprovalUser_id()));
			row.add(ProxyAppServer.getInstance().getSysUserName(po.getExportUser_id()));
			row.add(ProxyAppServer.getInstance().getSysUserName(po.getConfirmedUser_id()));
			row.add(po.getFirstReceivingDate());
			// With a currency, the amount carries that currency's invoice decimals; without one,
			// ABSDouble's default is used.
			row.add(po.getCurrency() != null ? new ABSDouble(po.getOrderAmount(), po.getCurrency().getInvoiceAmountDecimals(), false) : new ABSDouble(po.getOrderAmount()));
			row.add(Integer.valueOf(po.getOrigin()));
			row.add(Long.valueOf(po.getPurchaseOrderNumber()));
			row.add(po.getCurrency() != null ? po.getCurrency().getCode() : null);
			return row;
		}

		/** Order type 0, 1 or 2 as the purchase order status control names it. */
		private String orderTypeDescription(int orderType) {
			switch (orderType) {
			case 0:
				return res.getString("txtOrderTypeManual");
			case 1:
				return res.getString("txtOrderTypePersonalized");
			case 2:
				return res.getString("txtOrderTypeStandard");
			default:
				// Any other order type, for example 3, shows an empty string rather than null.
				return "";
			}
		}
	}
}
