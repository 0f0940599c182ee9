/*
 * Keeps a setting's converted value and its default flag. The converting constructor lets a bad
 * value fail softly instead of stopping the caller.
 */
package obvatia.bl.applicationaccess;

import obvatia.util.MessageQueueThread;

import java.io.Serializable;

/**
 * What the server keeps of a system setting: its value, of the setting's type, and whether the
 * setting is used as default.
 */
public class SystemSettingMin implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	private boolean usedAsDefault;

	public SystemSettingMin() {
	}

	/**
	 * A value that does not parse as the setting's type is written to the error log and kept as
	 * null.
	 */
	public SystemSettingMin(MessageQueueThread errorLog, SystemSetting systemSetting) {
		try {
			value = systemSetting.getTypedValue();
		} catch (RuntimeException e) {
			value = null;
			if (errorLog != null) {
				errorLog.add("System setting " + systemSetting.getName() + " has a value of the wrong type: " + systemSetting.getValue());
			}
		}
		// Copied after the try, so the flag is kept even when the value could not be converted.
		usedAsDefault = systemSetting.isUsedAsDefault();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}

	public void setUsedAsDefault(boolean usedAsDefault) {
		this.usedAsDefault = usedAsDefault;
	}

}
