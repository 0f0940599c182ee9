/*
 * Shows the emblems of a unique item in six read-only columns, one UniqueItemEmblem per row.
 * Header keys and column classes are arrays indexed like the switch in getValueAt. The from-stock
 * flag is a Boolean column, so the table can show it as a check box.
 */
package obvatia.models.scan;

import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Emblems of a unique item: product, size, placement and quantities.
 */
public class UniqueItemEmblemTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private static final String[] COLUMN_KEYS = {"colEmblemProduct", "colEmblemSize", "colPlacement", "colQuantity", "colRequestedQty",
			"colFromStock"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, Long.class, Long.class, Boolean.class};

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
		UniqueItemEmblem o = (UniqueItemEmblem) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// Product and size show their code, or an empty cell when the emblem has none.
			return o.getProduct() == null ? null : o.getProduct().getCode();
		case 1:
			return o.getSizeDefinition() == null ? null : o.getSizeDefinition().getCode();
		case 2:
			return o.getPlacement();
		case 3:
			return Long.valueOf(o.getQuantity());
		case 4:
			return Long.valueOf(o.getRequestedQty());
		case 5:
			return Boolean.valueOf(o.isFromStock());
		default:
			return null;
		}
	}
}
