/*
 * Maps each DTOCleanroomBatchContent row of a cleanroom batch to eleven cells. getValueAt picks
 * the getter by column index, the header text comes from the CleanroomBatch_Res bundle by the key
 * at that index, and COLUMN_CLASSES gives the class at the same index. The key array, the class
 * array and the switch must stay in the same order; a column added in one place only shifts or
 * breaks the others.
 */
package obvatia.models.ors;

import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Content of a cleanroom batch per customer: customer, department, consumption point, product,
 * size, finishing, quantity, delivery date and route.
 */
public class CleanroomBatchContentsTableModel extends ABSPOTableModel {

	private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colDepartmentNo", "colConsPointNo", "colProductCode", "colProductDescription", "colSizeCode", "colFinishingMethodCode", "colQuantity", "colDeliveryDate", "colRouteNumber"};

	/**
	 * The number columns are Long or Integer because getValueAt boxes the getters' results with
	 * Long.valueOf and Integer.valueOf. Each entry must match the boxed type its case returns.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, Long.class, Long.class, String.class, String.class, String.class, String.class, Integer.class, java.util.Date.class, Integer.class};

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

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
		DTOCleanroomBatchContent o = (DTOCleanroomBatchContent) getObjectAt(row);
		// A missing row object gives an empty cell in every column rather than an exception.
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getCustomerNumber());
		case 1:
			return o.getCustomerName();
		case 2:
			return Long.valueOf(o.getDepartmentNo());
		case 3:
			return Long.valueOf(o.getConsPointNo());
		case 4:
			return o.getProductCode();
		case 5:
			return o.getProductDescription();
		case 6:
			return o.getSizeCode();
		case 7:
			return o.getFinishingMethodCode();
		case 8:
			return Integer.valueOf(o.getQuantity());
		case 9:
			return o.getDeliveryDate();
		case 10:
			return Integer.valueOf(o.getRouteNumber());
		default:
			return null;
		}
	}
}
