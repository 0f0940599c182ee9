/*
 * Shows the rag reasons in seven read-only columns, one RagReason per row. Headers come from the
 * resource bundle and types from COLUMN_CLASSES, both indexed like the switch in getValueAt. The
 * four options are Boolean columns and the residual insurance charge is an Integer.
 */
package obvatia.models.scan;

import obvatia.bl.scan.RagReason;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The rag reasons: code, description and their options.
 */
public class RagReasonTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("RagReason_Res");

	private static final String[] COLUMN_KEYS = {"colCode", "colDescription", "colActive", "colAllowReIssue", "colChargeResidualValue",
			"colProcessLostItems", "colChargeResidualInsurance"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class,
			Integer.class};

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
		RagReason o = (RagReason) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getCode();
		case 1:
			// The description is the one in the current language; when there is none for that
			// language the cell stays empty.
			return o.getDescription(ABSSettings.getCurrentLanguage()) != null ? o.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
		case 2:
			return Boolean.valueOf(o.isActive());
		case 3:
			return Boolean.valueOf(o.isAllowReIssue());
		case 4:
			return Boolean.valueOf(o.isChargeResidualValue());
		case 5:
			return Boolean.valueOf(o.isProcessLostItems());
		case 6:
			return Integer.valueOf(o.getChargeResidualInsurance());
		default:
			return null;
		}
	}
}
