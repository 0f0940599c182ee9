/*
 * Shows suppliers in a nine-column table, one Supplier per row, with headers from the supplier
 * bundle and column classes kept in the same order as the header keys.
 */
package obvatia.models.product;

import obvatia.bl.product.Supplier;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Suppliers: number, name, buyer, payment terms, currency, delivery days, e-mail and the dates they are active.
 */
public class SupplierTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Supplier_Res");

	private static final String[] COLUMN_KEYS = {"colSupplierNumber", "colName", "colBuyerCode", "colPaymentTerms", "colCurrency", "colDefaultDeliveryDays", "colDateActive", "colDateInactive", "colEMail"};

	/**
	 * Index-aligned with COLUMN_KEYS, so reordering a column means changing both arrays and the
	 * cases in getValueAt together.
	 */
	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, String.class, String.class, String.class, Integer.class, java.sql.Date.class, java.sql.Date.class, String.class};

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
		Supplier o = (Supplier) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(o.getSupplierNumber());
		case 1:
			return o.getName();
		case 2:
			return o.getBuyerCode();
		case 3:
			return o.getPaymentTerms();
		case 4:
			// Shows only the currency code, or null when the supplier has no currency.
			return o.getCurrency() == null ? null : o.getCurrency().getCode();
		case 5:
			// Boxed as Integer to match the class declared for column 5.
			return Integer.valueOf(o.getDefaultDeliveryDays());
		case 6:
			return o.getDateactive();
		case 7:
			return o.getDateinactive();
		case 8:
			return o.getEMail();
		default:
			return null;
		}
	}
}
