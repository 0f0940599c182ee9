/*
 * Shows garment batches in a three-column table, one GarmentBatch per row, with headers from the
 * outscan form bundle.
 */
package obvatia.models.scan;

import obvatia.bl.garment.GarmentBatch;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Garment batches: number, delivery date and status.
 */
public class GarmentBatchTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanForm_Res");

	private static final String[] COLUMN_KEYS = {"colGarmentBatchNumber", "colDeliveryDate", "colBatchStatus"};

	/**
	 * Index-aligned with COLUMN_KEYS; the batch status is shown as its raw Integer value, not as
	 * text.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, java.sql.Date.class, Integer.class};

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
		GarmentBatch o = (GarmentBatch) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// The number and status are boxed to the Long and Integer classes declared for their
			// columns.
			return Long.valueOf(o.getGarmentBatchNumber());
		case 1:
			return o.getDeliveryDate();
		case 2:
			return Integer.valueOf(o.getBatchStatus());
		default:
			return null;
		}
	}
}
