/*
 * Shows the TreatmentCheckScheme rows in three columns read straight from each scheme: code,
 * description and active state, with headers from the TreatmentCheckScheme_Res bundle. The active
 * state is boxed as Boolean to match COLUMN_CLASSES.
 */
package obvatia.models.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The treatment check schemes: code, description and whether the scheme is active.
 */
public class TreatmentCheckSchemeTableModel extends ABSPOTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentCheckScheme_Res");

	private static final String[] COLUMN_KEYS = {"lblCode", "lblDescription", "lblActive"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Boolean.class};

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
		TreatmentCheckScheme scheme = (TreatmentCheckScheme) getObjectAt(row);
		if (scheme == null) {
			// A null row object gives an empty cell in every column.
			return null;
		}
		switch (column) {
		case 0:
			return scheme.getCode();
		case 1:
			return scheme.getDescription();
		case 2:
			return Boolean.valueOf(scheme.isActive());
		default:
			return null;
		}
	}
}
