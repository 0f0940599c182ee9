/*
 * Moves a plant's settings between the server's in-memory form, SystemSettingMin keyed by name,
 * and a line-based text file. Export picks each line's type code from the Java class of the value
 * it holds. Import rebuilds a SystemSetting from each line and converts it through
 * SystemSettingMin, so the typed value is parsed again from text. Both methods close their stream,
 * also when an error is thrown.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.ServerMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the system settings of a plant to a CSV file and reads such a file back, so that a
 * server can run with the settings of another installation for debugging. A line holds the name,
 * the type of the value (B boolean, C character, I integer, L long, D double, S text), the value
 * and whether the setting is used as default (Y/N), separated by ';'.
 */
public class SystemSettingDebugProcessing implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = ";";

	/**
	 * Used only when reading; the export writes in whatever encoding the caller's writer has.
	 */
	private static final Charset CHARSET = Charset.forName("ISO-8859-1");

	/**
	 * Writes the settings, sorted by name, and closes the writer.
	 */
	public void exportSystemSettingsPerPlant(BufferedWriter writer, Hashtable<String, SystemSettingMin> settings) throws IOException {
		try {
			// Copying into a TreeMap orders the lines by setting name and leaves the caller's
			// Hashtable as it is.
			for (Map.Entry<String, SystemSettingMin> entry : new TreeMap<String, SystemSettingMin>(settings).entrySet()) {
				Object value = entry.getValue().getValue();
				char type;
				String text;
				// A null value is written as empty text of type S; on import that empty text turns
				// back into null.
				if (value == null) {
					type = SystemSetting.TYPE_STRING;
					text = "";
				} else if (value instanceof Boolean) {
					type = SystemSetting.TYPE_BOOLEAN;
					text = ((Boolean) value).booleanValue() ? "Y" : "N";
				} else if (value instanceof Character) {
					type = SystemSetting.TYPE_CHAR;
					text = value.toString();
				} else if (value instanceof Integer) {
					type = SystemSetting.TYPE_INTEGER;
					text = value.toString();
				} else if (value instanceof Long) {
					type = SystemSetting.TYPE_LONG;
					text = value.toString();
				} else if (value instanceof Double) {
					type = SystemSetting.TYPE_DOUBLE;
					text = value.toString();
				} else {
					type = SystemSetting.TYPE_STRING;
					text = value.toString();
				}
				// Line breaks in the text become spaces so that each setting stays on one line. A
				// ';' in the text is not escaped; the import allows for this by joining the middle
				// fields.
				writer.write(entry.getKey() + SEPARATOR + type + SEPARATOR + text.replace("\r", " ").replace("\n", " ") + SEPARATOR
						+ (entry.getValue().isUsedAsDefault() ? "Y" : "N"));
				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads the settings from the file of that name in the server's folder for debug system
	 * settings.
	 */
	public Map<String, SystemSettingMin> importSystemSettingsPerPlantForDebug(String fileName) throws IOException {
		Map<String, SystemSettingMin> settings = new Hashtable<String, SystemSettingMin>();
		File file = new File(ServerMgr.getInstance().getPathForDebugSystemSettings(), fileName);
		BufferedReader reader = Files.newBufferedReader(file.toPath(), CHARSET);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit -1 keeps trailing empty fields, so "a;S;;N" splits into four parts
				// with an empty value.
				String[] parts = line.split(SEPARATOR, -1);
				// Lines with fewer than four fields or a blank name are skipped without error.
				if (parts.length < 4 || parts[0].trim().length() == 0) {
					continue;
				}
				SystemSetting setting = new SystemSetting();
				setting.setName(parts[0]);
				setting.setSettingType(parts[1].length() > 0 ? parts[1].charAt(0) : SystemSetting.TYPE_STRING);
				// a value may hold the separator itself: it is everything between the type and the flag
				StringBuilder value = new StringBuilder(parts[2]);
				// For "A;S;x;y;N" the parts are A, S, x, y and N, so the value becomes "x;y" and N
				// is the flag.
				for (int i = 3; i < parts.length - 1; i++) {
					value.append(SEPARATOR).append(parts[i]);
				}
				setting.setValue(value.toString());
				// Only an exact upper-case Y marks the setting as default.
				setting.setUsedAsDefault("Y".equals(parts[parts.length - 1]));
				// No error log is passed, so a value that does not parse becomes null silently. A
				// later line with the same name replaces an earlier one.
				settings.put(setting.getName(), new SystemSettingMin(null, setting));
			}
		} finally {
			reader.close();
		}
		return settings;
	}

}
