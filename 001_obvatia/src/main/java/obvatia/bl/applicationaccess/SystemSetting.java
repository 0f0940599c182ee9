/*
 * Holds one setting of a plant as a name and a text value, together with a one-character type
 * code. On request it turns the text into a Boolean, Character, Integer, Long, Double or Float, or
 * returns the text itself. The type starts as text, so a setting whose type is never set comes
 * back from getTypedValue as its raw string.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A system setting of a plant: a named value, stored as text and read as the type of the setting.
 */
public class SystemSetting extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** Types of the value: boolean (Y/N), character, integer, long, double, float and text. */
	public static final char TYPE_BOOLEAN = 'B';
	public static final char TYPE_CHAR = 'C';
	public static final char TYPE_INTEGER = 'I';
	public static final char TYPE_LONG = 'L';
	public static final char TYPE_DOUBLE = 'D';
	public static final char TYPE_FLOAT = 'F';
	public static final char TYPE_STRING = 'S';

	private Plant plant;
	private String name;
	private String value;
	/**
	 * Starts as TYPE_STRING, so getTypedValue returns the raw text until another code is set. A
	 * code that matches none of the constants behaves the same way.
	 */
	private char settingType = TYPE_STRING;
	private long maxValue;
	private boolean usedAsDefault;
	private String description;

	public SystemSetting() {
		super();
	}

	public SystemSetting(long id) {
		this();
		setID(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public char getSettingType() {
		return settingType;
	}

	public void setSettingType(char settingType) {
		this.settingType = settingType;
	}

	public long getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(long maxValue) {
		this.maxValue = maxValue;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}

	public void setUsedAsDefault(boolean usedAsDefault) {
		this.usedAsDefault = usedAsDefault;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The value as an object of the setting's type; null when it is empty or does not parse.
	 */
	public Object getTypedValue() {
		// An empty or null value gives null for every type, so no parser is ever handed an empty
		// string.
		if (value == null || value.length() == 0) {
			return null;
		}
		switch (settingType) {
		case TYPE_BOOLEAN:
			// Only Y or TRUE, in any case and without trimming, give true. Any other text, such as
			// " Y" or "1", gives false rather than an error.
			return Boolean.valueOf("Y".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value));
		case TYPE_CHAR:
			// Takes the first character as it stands, so " x" gives a space.
			return Character.valueOf(value.charAt(0));
		case TYPE_INTEGER:
			// Surrounding spaces are trimmed first, so " 42 " gives 42. Text that still does not
			// parse throws NumberFormatException, which SystemSettingMin's constructor turns into
			// a null value.
			return Integer.valueOf(value.trim());
		case TYPE_LONG:
			return Long.valueOf(value.trim());
		case TYPE_DOUBLE:
			return Double.valueOf(value.trim());
		case TYPE_FLOAT:
			return Float.valueOf(value.trim());
		default:
			return value;
		}
	}

}
