/*
 * Shows the non-unique garments of a wearer inventory in seven columns, one NonUniqueItem per row.
 * Header keys and column classes are arrays indexed like the switch in getValueAt. The Boolean
 * class of column 0 lets the table show it as a check box, and setValueAt writes the tick straight
 * into the row object.
 */
package obvatia.models.scan;

import obvatia.bl.scan.NonUniqueItem;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Non unique garments of a wearer inventory: ticked or not, sequence number, dates, reason, flag
 * and whether the garment was free. Only the tick can be changed.
 */
public class NonUniqueItemsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res");

	private static final String[] COLUMN_KEYS = {"colSelected", "colSequenceNumber", "colIssueDate", "colStartRentDate", "colReasonCode",
			"colFlag", "colFreeItem"};

	private static final Class[] COLUMN_CLASSES = {Boolean.class, Integer.class, java.util.Date.class, java.util.Date.class, String.class,
			String.class, Boolean.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}

	public void setValueAt(Object value, int row, int column) {
		NonUniqueItem o = (NonUniqueItem) getObjectAt(row);
		if (o != null && column == 0) {
			// Only Boolean.TRUE ticks the item; any other value, null included, clears it. The
			// cell update event that follows makes the table redraw the tick.
			o.setSelected(Boolean.TRUE.equals(value));
			fireTableCellUpdated(row, column);
		}
	}

	public Object getValueAt(int row, int column) {
		NonUniqueItem o = (NonUniqueItem) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Boolean.valueOf(o.isSelected());
		case 1:
			return Integer.valueOf(o.getSequenceNumber());
		case 2:
			return o.getIssueDate();
		case 3:
			return o.getStartRentDate();
		case 4:
			// Reason and flag show their code, or nothing when the item has none.
			return o.getReasonCode() == null ? null : o.getReasonCode().getCode();
		case 5:
			return o.getFlag() == null ? null : o.getFlag().getCode();
		case 6:
			return Boolean.valueOf(o.isFreeItem());
		default:
			return null;
		}
	}
}
