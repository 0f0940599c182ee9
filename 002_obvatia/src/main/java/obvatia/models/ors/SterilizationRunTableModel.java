/*
 * Shows one SterilizationRun per row: its charge number, the codes of its sterilizer and treatment
 * type, its status text and its sterilization date. The status text is not built here but taken
 * from the static getStatusDescription of JSterilizationRunStatusControl, so the grid and that
 * screen use the same wording.
 */
package obvatia.models.ors;

import java.util.Date;

import obvatia.bl.ors.SterilizationRun;
import obvatia.forms.ors.JSterilizationRunStatusControl;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Sterilization runs: charge number, sterilizer, process (treatment type), status and sterilization date.
 */
public class SterilizationRunTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("SterilizationRunStatusControl_Res");

	private static final String[] COLUMN_KEYS = {"ChargeNumber", "lblSterilizer", "lblProcess", "lblStatus", "SterilizationDate"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Date.class};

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
		SterilizationRun sr = (SterilizationRun) getObjectAt(row);
		if (sr == null) {
			return null;
		}
		switch (column) {
		case 0:
			return sr.getChargeNumber();
		case 1:
			// A run without a sterilizer shows an empty cell rather than failing; the treatment
			// type column below is guarded the same way.
			return sr.getSterilizer() == null ? null : sr.getSterilizer().getCode();
		case 2:
			return sr.getTreatmentType() == null ? null : sr.getTreatmentType().getCode();
		case 3:
			return JSterilizationRunStatusControl.getStatusDescription(sr.getStatus());
		case 4:
			return sr.getSterilizationDate();
		default:
			return null;
		}
	}
}
