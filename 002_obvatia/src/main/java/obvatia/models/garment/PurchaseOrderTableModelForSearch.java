package obvatia.models.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Purchase orders found by the search field: number, order date, supplier, status, requested date, amount, currency, customer and stock room.
 */
public class PurchaseOrderTableModelForSearch extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	private static final String[] COLUMN_KEYS = {"colPurchaseOrderNumber", "colOrderDate", "colSupplier", "colStatus", "colRequestedDate", "colOrderAmount", "colCurrency", "colCustomer", "colShipToStockroom"};

	private static final Class[] COLUMN_CLASSES = {Long.class, java.sql.Date.class, String.class, String.class, java.sql.Date.class, Double.class, String.class, String.class, String.class};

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
		PurchaseOrderHeader o = (PurchaseOrderHeader) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getPurchaseOrderNumber());
		case 1:
			return o.getOrderDate();
		case 2:
			return o.getSupplier() == null ? null : o.getSupplier().getName();
		case 3:
			return o.getStatus() == null ? null : o.getStatus().getCode();
		case 4:
			return o.getRequestedDate();
		case 5:
			return Double.valueOf(o.getOrderAmount());
		case 6:
			return o.getCurrency() == null ? null : o.getCurrency().getCode();
		case 7:
			return o.getCustomer() == null ? null : o.getCustomer().getName();
		case 8:
			return o.getShipToStockroom() == null ? null : o.getShipToStockroom().getCode();
		default:
			return null;
		}
	}
}
