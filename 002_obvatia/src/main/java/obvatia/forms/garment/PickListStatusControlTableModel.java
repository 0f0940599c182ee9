/*
 * Maps each PickList row to the twelve columns of the status control table. Column names come from
 * the keys in COLUMNS, and their order must match the cases of getColumnClass and getValueAt. The
 * bundle is static so that getTypeText can be called without an instance.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PickList;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The rows of the pick list status control: number, type, status, stock room, area, device,
 * created on, created by, picked by, in process since, completed on and origin of each pick
 * list (the references as PDPickList.dynamicGetCollection fills them in).
 */
public class PickListStatusControlTableModel extends ABSPOTableModel {

	private static transient ABSResourceBundle res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

	/**
	 * The index in this array is the column number; a new column also needs its case in
	 * getColumnClass and getValueAt.
	 */
	private static final String[] COLUMNS = { "colPickListNumber", "colType", "colStatus", "colStockroom", "colArea",
			"colMobileDevice", "colCreationTimestamp", "colCreationUser", "colPickUser", "colInProcessStarted",
			"colCompletionDate", "colOrigin" };

	/** The text of a pick list type: 1 stock room items, 2 optimized, 3 and 4 route based. */
	public static String getTypeText(int type) {
		switch (type) {
		case 1:
			return res.getString("cbTypeManual");
		case 2:
			return res.getString("cbTypeOptimized");
		case 3:
		case 4:
			return res.getString("cbTypeRouteBased");
		default:
			// An unknown type shows as its number, so type 7 shows as "7".
			return String.valueOf(type);
		}
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int col) {
		return res.getString(COLUMNS[col]);
	}

	public Class getColumnClass(int col) {
		// Column 0 is a Long, column 6 a Timestamp and columns 9 and 10 Dates; all others are
		// Strings.
		switch (col) {
		case 0:
			return Long.class;
		case 6:
			return java.sql.Timestamp.class;
		case 9:
		case 10:
			return java.sql.Date.class;
		default:
			return String.class;
		}
	}

	public Object getValueAt(int row, int col) {
		PickList pl = (PickList) getObjectAt(row);
		if (pl == null) {
			return null;
		}
		switch (col) {
		case 0:
			return Long.valueOf(pl.getPicklistNumber());
		case 1:
			return getTypeText(pl.getPickListType());
		case 2:
			if (pl.getStatus() == null) {
				return null;
			}
			// The status description is preferred; the code is used when there is no description.
			return pl.getStatus().getDescription() != null ? pl.getStatus().getDescription() : pl.getStatus().getCode();
		case 3:
			if (pl.getProcessingStockroom() == null) {
				return null;
			}
			// The stock room name is preferred, with the code as fallback.
			return pl.getProcessingStockroom().getName() != null ? pl.getProcessingStockroom().getName()
					: pl.getProcessingStockroom().getCode();
		case 4:
			return pl.getAreaCode();
		case 5:
			return pl.getMobileDevice() != null ? pl.getMobileDevice().getCode() : null;
		case 6:
			return pl.getCreationTimestamp();
		case 7:
			return pl.getCreationUser() != null ? pl.getCreationUser().getName() : null;
		case 8:
			return pl.getPickUser() != null ? pl.getPickUser().getName() : null;
		case 9:
			return pl.getInprocessStarted();
		case 10:
			return pl.getCompletionDate();
		default:
			// Column 11 and any higher index: origin 2 shows the truck text and any other value
			// the stock room text.
			return pl.getOrigin() == 2 ? res.getString("txtOriginTruck") : res.getString("txtOriginStockroom");
		}
	}
}
