/*
 * Shows the repair history of a unique item in six read-only columns, one RepairHistory per row.
 * Column headers and types come from arrays indexed like the switch in getValueAt. The date is a
 * Timestamp column, and price and amount are Doubles read as they are, with nothing computed here.
 */
package obvatia.models.scan;

import obvatia.bl.scan.RepairHistory;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Repairs of a unique item: when, which repair, quantity, minutes, price and amount.
 */
public class RepairHistoryTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private static final String[] COLUMN_KEYS = {"colRepairDate", "colRepairType", "colQuantity", "colMinutes", "colUnitPrice", "colAmount"};

	private static final Class[] COLUMN_CLASSES = {java.sql.Timestamp.class, String.class, Integer.class, Integer.class, Double.class,
			Double.class};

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
		RepairHistory o = (RepairHistory) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getRepairDate();
		case 1:
			if (o.getRepairType() == null) {
				return null;
			}
			// With a description in the current language, the repair type shows as code, a space
			// and that description, e.g. "R1 Zip". Without one only the code is shown, and no
			// repair type gives an empty cell.
			return o.getRepairType().getDescription(ABSSettings.getCurrentLanguage()) != null
					? o.getRepairType().getCode() + " " + o.getRepairType().getDescription(ABSSettings.getCurrentLanguage()).getDescription()
					: o.getRepairType().getCode();
		case 2:
			return Integer.valueOf(o.getQuantity());
		case 3:
			return Integer.valueOf(o.getMinutes());
		case 4:
			return Double.valueOf(o.getUnitPrice());
		case 5:
			return Double.valueOf(o.getAmount());
		default:
			return null;
		}
	}
}
