package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The purchase orders of a stock room (rows of the purchase order data container of the garment
 * manager: ID, number, supplier number and name, customer, stock room, order and requested
 * date, status, origin); a purchase order is shown and changed in JPurchaseOrder.
 */
public class PurchaseOrdersTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
	transient ABSResourceBundle resExport = ABSResourceBundle.getBundle("ExportPurchaseOrders_Res");

	private StockRoom stockRoom;

	public PurchaseOrdersTable(JABSPresentationObject parent) {
		super(false, 1 | 2 | 4 | 0x20 | 0x40);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setTitle(res.getString("titlePurchaseOrders"));
	}

	/** The buttons of the screen around the table follow the selection. */
	protected void enableSomeButtons() {
	}

	/** The message shown when a purchase order can't be deleted. */
	public String getDeleteErrorMessage() {
		return res.getString("msgPurchaseOrderNotDeleted");
	}

	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
		enableSomeButtons();
	}

	/** The purchase orders of the stock room (none without a stock room). */
	public void populate(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
		if (stockRoom == null) {
			clearTable();
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
		populate(sc);
		enableSomeButtons();
	}

	/** A new order is for the stock room chosen on the screen (its own current object is a blank stock room). */
	public PersistentObject getParentObject() {
		return stockRoom;
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		remoteDataContainer = ProxyAppServer.getInstance().getGarmentMgr().getPurchaseOrderSRCDataContainer(null, sc);
		if (remoteDataContainer == null) {
			return new ArrayList();
		}
		totalNoOfRecords = remoteDataContainer.getNoOfRecords();
		// all the columns of the rows (1 to 9), in their order
		ArrayList rows = ProxyAppServer.getInstance().getRows(remoteDataContainer.getUuid(), "1,2,3,4,5,6,7,8,9", "", 0);
		return rows != null ? rows : new ArrayList();
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(id, PurchaseOrderHeader.class);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new PurchaseOrderDialog(getAccessLevel(), tableModel, this);
	}

	protected IABSTableModel initTableModel() {
		return new PurchaseOrdersModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < 9; i++) {
			tcm.addColumn(new TableColumn(i, i == 2 || i == 3 ? 160 : 90));
		}
		return tcm;
	}

	/** Rows: the lists of the data container (element 0 the ID). */
	class PurchaseOrdersModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		private transient ABSResourceBundle resExport = ABSResourceBundle.getBundle("ExportPurchaseOrders_Res");

		public int getColumnCount() {
			return 9;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("colPurchaseOrderNumber");
			case 1:
				return res.getString("colSupplierNumber");
			case 2:
				return res.getString("colSupplier");
			case 3:
				return res.getString("colCustomer");
			case 4:
				return res.getString("colShipToStockroom");
			case 5:
				return res.getString("colOrderDate");
			case 6:
				return res.getString("colRequestedDate");
			case 7:
				return res.getString("colStatus");
			default:
				return resExport.getString("Origin");
			}
		}

		public Class getColumnClass(int col) {
			switch (col) {
			case 0:
				return Long.class;
			case 1:
			case 8:
				return Integer.class;
			case 5:
			case 6:
				return java.sql.Date.class;
			default:
				return String.class;
			}
		}

		public long getRowID(int row) {
			ArrayList r = (ArrayList) getObjectAt(row);
			return r == null || r.isEmpty() ? -1 : ((Number) r.get(0)).longValue();
		}

		public Object getValueAt(int row, int col) {
			ArrayList r = (ArrayList) getObjectAt(row);
			return r == null || r.size() <= col + 1 ? null : r.get(col + 1);
		}
	}
}
