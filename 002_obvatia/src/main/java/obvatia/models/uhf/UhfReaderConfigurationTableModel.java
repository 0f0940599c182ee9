/*
 * Shows the UHF RFID readers in five read-only columns, one UhfReaderConfiguration per row. It
 * also holds the option models that radio buttons for the reader settings are built from. Each
 * nested group pairs the int values in optionValues with the texts at the same index in
 * optionText, so both arrays must keep the same length and order. The resource bundle is static,
 * so the static nested groups and helpers can read their texts from it.
 */
package obvatia.models.uhf;

import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * UHF RFID readers: description, address, port, single or multi read and time-out; with the options of the
 * reader settings (reader mode, search mode, session, start and stop control, sensor configuration).
 */
public class UhfReaderConfigurationTableModel extends ABSPOTableModel {

	static ABSResourceBundle res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");

	private static final String[] COLUMN_KEYS = {"colDescription", "colIpAddress", "colPortNumber", "colSingleMulti",
			"colTimeOutPeriod"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Integer.class, String.class,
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
		UhfReaderConfiguration c = (UhfReaderConfiguration) getObjectAt(row);
		if (c == null) {
			return null;
		}
		switch (column) {
		case 0:
			return c.getDescription();
		case 1:
			return c.getIpAddress();
		case 2:
			return Integer.valueOf(c.getPortNumber());
		case 3:
			// Only the stored value "S" shows as single read; anything else, null included, shows
			// as multi read.
			return "S".equals(c.getSingleMulti()) ? res.getString("optSingle") : res.getString("optMulti");
		case 4:
			return Integer.valueOf(c.getTimeOutPeriod());
		default:
			return null;
		}
	}

	/**
	 * Takes the option out of the combo (it stays out until added again).
	 */
	public static void removeOptionFromCombo(JABSOptionsComboBox combo, int value) {
		// A selected option is cleared before it is hidden, so the combo is not left holding a
		// value the user can no longer pick.
		if (combo.getSelectedOption() == value) {
			combo.setSelectedNullItem();
		}
		combo.setOptionVisible(value, false);
	}

	/**
	 * Puts the option (back) in the combo.
	 */
	public static void addOptionToCombo(JABSOptionsComboBox combo, int value) {
		// Only makes the option visible again; the current selection is left as it is.
		combo.setOptionVisible(value, true);
	}

	/** Single read (0, stored as "S") or multi read (1, "M"). */
	public static class SingleMultiRBBtnGroup extends ABSRBBtnGroupModel {
		public SingleMultiRBBtnGroup() {
			optionValues = new int[] {0, 1};
			optionText = new String[] {res.getString("optSingle"), res.getString("optMulti")};
		}
	}

	/** The modes of the reader: 0 to 4 and the automatic modes 1000 and 1001. */
	public static class ReaderModeRBBtnGroup extends ABSRBBtnGroupModel {
		public ReaderModeRBBtnGroup() {
			// Option values need not be consecutive: the last two entries carry 1000 and 1001, and
			// optionText lists its keys in the same order.
			optionValues = new int[] {0, 1, 2, 3, 4, 1000, 1001};
			optionText = new String[] {res.getString("optReaderMode0"), res.getString("optReaderMode1"),
					res.getString("optReaderMode2"), res.getString("optReaderMode3"), res.getString("optReaderMode4"),
					res.getString("optReaderMode1000"), res.getString("optReaderMode1001")};
		}
	}

	/** The search modes of the reader, 0 to 3 (3 reads in session 1 only). */
	public static class SearchModeRBBtnGroup extends ABSRBBtnGroupModel {
		public SearchModeRBBtnGroup() {
			optionValues = new int[] {0, 1, 2, 3};
			optionText = new String[] {res.getString("optSearchMode0"), res.getString("optSearchMode1"),
					res.getString("optSearchMode2"), res.getString("optSearchMode3")};
		}
	}

	/** The Gen2 sessions 0 to 3. */
	public static class SessionRBBtnGroup extends ABSRBBtnGroupModel {
		public SessionRBBtnGroup() {
			optionValues = new int[] {0, 1, 2, 3};
			// The session texts are the plain numbers and are not looked up in the resource
			// bundle.
			optionText = new String[] {"0", "1", "2", "3"};
		}
	}

	/** Who starts and stops the reading: 0 the application, 1 the empty field timeout, 2 the sensors (GPI) of the reader. */
	public static class ReaderStartStopControlRBBtnGroup extends ABSRBBtnGroupModel {
		public ReaderStartStopControlRBBtnGroup() {
			optionValues = new int[] {0, 1, 2};
			optionText = new String[] {res.getString("optControlledByApplication"), res.getString("optControlledByEmptyField"),
					res.getString("optControlledBySensors")};
		}
	}

	/** The sensor configuration: 0 none, 1 one sensor, 2 two sensors (1 and 2 for multi read only). */
	public static class SensorConfigRBBtnGroup extends ABSRBBtnGroupModel {
		public SensorConfigRBBtnGroup() {
			optionValues = new int[] {0, 1, 2};
			optionText = new String[] {res.getString("optSensorConfig0"), res.getString("optSensorConfig1"),
					res.getString("optSensorConfig2")};
		}
	}
}
