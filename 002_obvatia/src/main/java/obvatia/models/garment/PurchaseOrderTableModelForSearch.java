/*
 * Shows purchase order search results, where each row is a list of values from the server rather
 * than a business object.
 */
package obvatia.models.garment;

import java.util.ArrayList;

import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Purchase orders found by the search field, as the rows of the server's search container
 * (GarmentMgr.getPurchaseOrderSRCDataContainer; element 0 the ID): number, supplier number and
 * name, customer, stock room, order date, requested date, status and type.
 */
public class PurchaseOrderTableModelForSearch extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	private static final String[] COLUMN_KEYS = {"colPurchaseOrderNumber", "colSupplierNumber", "colSupplier", "colCustomer", "colShipToStockroom", "colOrderDate", "colRequestedDate", "colStatus", "Origin"};

	private static final Class[] COLUMN_CLASSES = {Long.class, Integer.class, String.class, String.class, String.class, java.sql.Date.class, java.sql.Date.class, String.class, Integer.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		ArrayList r = (ArrayList) getObjectAt(row);
		// Column c reads element c + 1 because element 0 is the ID, so column 0 gets the order
		// number from element 1; a missing row or a list too short for the column gives null
		// instead of an index error.
		return r == null || r.size() <= column + 1 ? null : r.get(column + 1);
	}
}
