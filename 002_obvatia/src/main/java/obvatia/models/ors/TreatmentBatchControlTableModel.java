/*
 * Shows treatment batches, one CleanroomBatch per row, in six columns. getValueAt reads the batch
 * fields by column index and turns the status code into text through getStatusDescription. It
 * shows the treatment type by its description in the current language or, when there is none, by
 * its code.
 */
package obvatia.models.ors;

import java.sql.Timestamp;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Treatment batches (cleanroom batches with a treatment): number, creation, status, treatment type,
 * plant department and closure.
 */
public class TreatmentBatchControlTableModel extends ABSPOTableModel {

	private static final String[] COLUMN_KEYS = {"lblBatchNumber", "lblCreationDateTime", "lblStatus", "lblTreatmentType", "lblPlantDepartment", "lblClosureDateTime"};

	private static final Class[] COLUMN_CLASSES = {Long.class, Timestamp.class, String.class, String.class, String.class, Timestamp.class};

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");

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
		CleanroomBatch o = (CleanroomBatch) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getCleanRoomBatchNumber());
		case 1:
			return o.getCreationDate();
		case 2:
			return getStatusDescription(o.getBatchStatus());
		case 3:
			// The description is looked up with ABSSettings.getCurrentLanguage() for both the test
			// and the result. With no description for that language the code is shown, and with no
			// treatment type at all the cell is empty.
			return o.getTreatmentTypeDescription(ABSSettings.getCurrentLanguage()) != null ? o.getTreatmentTypeDescription(ABSSettings.getCurrentLanguage()) : (o.getTreatmentType() == null ? null : o.getTreatmentType().getCode());
		case 4:
			return o.getPlantDepartment() == null ? null : o.getPlantDepartment().getCode();
		case 5:
			return o.getClosingDate();
		default:
			return null;
		}
	}

	/** The text of the status of a batch: open, closed, completed or rejected. */
	public String getStatusDescription(int status) {
		switch (status) {
		case 0:
			return res.getString("lblOpen");
		case 1:
			return res.getString("lblClosed");
		case 2:
			return res.getString("lblComplete");
		case 3:
			return res.getString("lblRejected");
		default:
			// A code outside 0 to 3 shows as its number, so status 5 shows "5" and no row gets an
			// empty status.
			return String.valueOf(status);
		}
	}
}
