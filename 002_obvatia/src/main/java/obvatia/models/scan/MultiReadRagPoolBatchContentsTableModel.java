/*
 * Shows a rag pool multi-read batch as two read-only columns, one MultiReadInscanBatchContents per
 * row: a combined product and size text, and the quantity read. Header keys and column classes sit
 * in arrays indexed like the switch in getValueAt.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contents of a rag pool multi-read batch: per product and size the quantity read.
 */
public class MultiReadRagPoolBatchContentsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colProductSize", "colQuantity"};

	private static final Class[] COLUMN_CLASSES = {String.class, Long.class};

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
		MultiReadInscanBatchContents o = (MultiReadInscanBatchContents) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// e.g. "TROUSERS Trousers white 52"
			StringBuilder text = new StringBuilder();
			// Each part that is present is added after a space, and the final trim removes the
			// leading space left when the code is missing. No code, description "Towel" and size
			// "L" give " Towel L", returned as "Towel L". All parts missing give an empty string.
			if (o.getProductCode() != null) {
				text.append(o.getProductCode());
			}
			if (o.getProductDescription() != null) {
				text.append(' ').append(o.getProductDescription());
			}
			if (o.getSizeDescription() != null) {
				text.append(' ').append(o.getSizeDescription());
			}
			return text.toString().trim();
		case 1:
			return Long.valueOf(o.getQuantity());
		default:
			return null;
		}
	}
}
