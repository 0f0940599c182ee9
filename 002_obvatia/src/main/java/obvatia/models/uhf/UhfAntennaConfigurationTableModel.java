/*
 * Shows the antenna settings of a UHF reader in six read-only columns, one UhfAntennaConfiguration
 * per row, and supplies the radio button model for the receive sensitivity type. The resource
 * bundle is static, so it is loaded once with the class and the static nested button group can
 * read its texts from it.
 */
package obvatia.models.uhf;

import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Antennas of a UHF reader: number, active, cable loss, transmit power and receive sensitivity.
 */
public class UhfAntennaConfigurationTableModel extends ABSPOTableModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("UhfAntennaConfiguration_Res");

	private static final String[] COLUMN_KEYS = {"colAntennaNumber", "colActive", "colCableLoss", "colTxPowerActual",
			"colTxPowerCalculated", "colRxSensitivity"};

	// cable loss and transmit powers are held in hundredths of a dB and shown in dB, as the antenna's screen shows them
	private static final Class[] COLUMN_CLASSES = {Integer.class, Boolean.class, Double.class, Double.class,
			Double.class, Integer.class};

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
		UhfAntennaConfiguration a = (UhfAntennaConfiguration) getObjectAt(row);
		if (a == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(a.getAntennaNumber());
		case 1:
			return Boolean.valueOf(a.isActive());
		case 2:
			// Dividing by 100.0 rather than 100 keeps the fraction: a stored cable loss of 255
			// shows as 2.55, not 2.
			return Double.valueOf(a.getCableLoss() / 100.0);
		case 3:
			return Double.valueOf(a.getTxPowerActual() / 100.0);
		case 4:
			return Double.valueOf(a.getTxPowerCalculated() / 100.0);
		case 5:
			// The receive sensitivity is shown as stored, without the hundredths scaling of the
			// columns above.
			return Integer.valueOf(a.getRxSensitivity());
		default:
			return null;
		}
	}

	/** The receive sensitivity: 0 the most sensitive the reader can, 1 a value of its own. */
	public static class RxSensitivityTypeRBBtnGroup extends ABSRBBtnGroupModel {
		public RxSensitivityTypeRBBtnGroup() {
			optionValues = new int[] {0, 1};
			optionText = new String[] {res.getString("optRxSensitivityMax"), res.getString("optRxSensitivityValue")};
		}
	}
}
