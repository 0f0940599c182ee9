/*
 * Turns DTOSupplierPerProductSizes rows into twelve table columns. The headers come from the
 * Supplier_Res bundle and the types come from a parallel class array. getValueAt picks one getter
 * per column index, and getRowID reports the DTO's ID.
 */
package obvatia.forms.product;

import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The supplier rows of one product size: supplier, supplier product and size, the ordering terms
 * (delivery days, minimum and package quantity, level), the purchase price and whether volume
 * prices are defined.
 */
public class SupplierPerProductSizesTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Supplier_Res");

	/**
	 * Header keys in column order. This array, COLUMN_CLASSES and the case numbers in getValueAt
	 * must stay aligned: for example, index 9 is the purchase price in all three, boxed as a
	 * Double.
	 */
	private static final String[] COLUMN_KEYS = {"colSupplierNumber", "colName", "colSupplierProductCode", "colSupplierProductDescription",
			"colSupplierSizeCode", "colSupplierSizeDescription", "colDefaultDeliveryDays", "colMinOrderQuantity", "colPackageQuantity",
			"colPurchasePrice", "colOrderTermsLevel", "colVolumePriceDefined"};

	/**
	 * Column types, index for index with COLUMN_KEYS. The table chooses its renderers by these, so
	 * the boxed values in getValueAt must match them.
	 */
	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class,
			Integer.class, Long.class, Long.class, Double.class, Integer.class, Boolean.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public long getRowID(int row) {
		DTOSupplierPerProductSizes dto = (DTOSupplierPerProductSizes) getObjectAt(row);
		// A row with no object reports -1 as its ID.
		return dto == null ? -1 : dto.getId();
	}

	public Object getValueAt(int row, int column) {
		DTOSupplierPerProductSizes o = (DTOSupplierPerProductSizes) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getSupplierNumber();
		case 1:
			return o.getSupplierName();
		case 2:
			return o.getSupplierProductCode();
		case 3:
			return o.getSupplierProductDescription();
		case 4:
			return o.getSupplierSizeCode();
		case 5:
			return o.getSupplierSizeDescription();
		case 6:
			return Integer.valueOf(o.getOtDeliveryDays());
		case 7:
			return Long.valueOf(o.getMinOrderQuantity());
		case 8:
			return Long.valueOf(o.getPackageQuantity());
		case 9:
			return Double.valueOf(o.getPurchasePrice());
		case 10:
			return Integer.valueOf(o.getOtOrderTermsLevel());
		// Column 11 lands here, and so does any index past it. An out-of-range column therefore
		// shows the volume-price flag instead of failing.
		default:
			return Boolean.valueOf(o.isVolumePriceDefined());
		}
	}
}
