/*
 * Shows the washing processes linked to a machine as a two-column table. Each row's
 * MachineWashingProcess is read through getObjectAt, and the fields shown come from the
 * WashingProcess it points to.
 */
package obvatia.models.product;

import obvatia.bl.product.MachineWashingProcess;
import obvatia.bl.product.WashingProcess;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Washing processes of a machine (MachineWashingProcess rows): code and description of the washing process.
 */
public class MachineWashingProcessTableModel extends ABSPOTableModel {

	/**
	 * Column headers come from this bundle by the keys in COLUMN_KEYS; it is transient, so it is
	 * not serialized with the model.
	 */
	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WashingProcess_Res");

	private static final String[] COLUMN_KEYS = {"colCode", "colDescription"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class};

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
		MachineWashingProcess mwp = (MachineWashingProcess) getObjectAt(row);
		// A missing row, or a link without a washing process, gives an empty row: every column
		// returns null.
		WashingProcess o = mwp == null ? null : mwp.getWashingProcess();
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getCode();
		case 1:
			// Prefers the description in the current language and falls back to the plain
			// description when none exists for that language.
			return o.getDescription(obvatia.swing.ABSSettings.getCurrentLanguage()) == null ? o.getDescription() : o.getDescription(obvatia.swing.ABSSettings.getCurrentLanguage()).getDescription();
		default:
			return null;
		}
	}
}
