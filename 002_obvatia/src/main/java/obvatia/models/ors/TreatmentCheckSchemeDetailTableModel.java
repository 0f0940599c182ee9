/*
 * Shows the TreatmentCheckSchemeDetail rows of a treatment check scheme: the treatment type as
 * code and as description, the from and to number of washes, the check percentage and the code of
 * the flag. The description column comes from description, which is public and static and so needs
 * no model instance.
 */
package obvatia.models.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.TreatmentType;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The details of a treatment check scheme: treatment type, the range of numbers of washes it is valid
 * for, the percentage of the items checked and the flag put on them.
 */
public class TreatmentCheckSchemeDetailTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentCheckScheme_Res");

	private static final String[] COLUMN_KEYS = {"colTreatmentType", "colTreatmentTypeDescription", "colNumberOfWashesFrom",
			"colNumberOfWashesTo", "colCheckPercentage", "colFlag"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Integer.class, Integer.class, Integer.class, String.class};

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
		TreatmentCheckSchemeDetail d = (TreatmentCheckSchemeDetail) getObjectAt(row);
		if (d == null) {
			return null;
		}
		switch (column) {
		case 0:
			return d.getTreatmentType() == null ? null : d.getTreatmentType().getCode();
		case 1:
			return description(d.getTreatmentType());
		case 2:
			// The bounds of the range and the percentage are ints boxed as Integer, matching
			// indexes 2 to 4 of COLUMN_CLASSES.
			return Integer.valueOf(d.getNumberOfWashesFrom());
		case 3:
			return Integer.valueOf(d.getNumberOfWashesTo());
		case 4:
			return Integer.valueOf(d.getCheckPercentage());
		case 5:
			// A detail without a flag leaves the cell empty.
			return d.getFlag() == null ? null : d.getFlag().getCode();
		default:
			return null;
		}
	}

	/** The description of the treatment type in the user's language (its loaded descriptions), or null. */
	public static String description(TreatmentType tt) {
		// A null treatment type and a missing description for the current language both give null,
		// so the cell is empty rather than showing the code.
		DescriptionObject d = tt == null ? null : tt.getDescription(ABSSettings.getCurrentLanguage());
		return d == null ? null : d.getDescription();
	}
}
