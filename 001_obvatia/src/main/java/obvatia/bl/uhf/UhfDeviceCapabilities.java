/*
 * Persistent record of what a UHF reader device supports: its reader modes, firmware version,
 * receive sensitivity range with step and index bounds, and a country code. UhfReaderConfiguration
 * holds one as its additional device capabilities. The values are only stored; nothing ties min,
 * step and max together.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

public class UhfDeviceCapabilities extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfDeviceCapabilities() {
		super();
	}

	public UhfDeviceCapabilities(long id) {
		this();
		setID(id);
	}

	/**
	 * The list object itself is kept and handed out, so changes a caller makes to it show up here.
	 * It is null until set.
	 */
	private ArrayList<Integer> availableReaderModes;

	public ArrayList<Integer> getAvailableReaderModes() {
		return availableReaderModes;
	}

	public void setAvailableReaderModes(ArrayList<Integer> availableReaderModes) {
		this.availableReaderModes = availableReaderModes;
	}

	private String readerFirmwareVersion;
	/**
	 * With rxSensitivityStep and maxRxSensitivity this describes a range, but nothing here
	 * requires min to be at most max or the step to be above zero.
	 */
	private int minRxSensitivity;
	private int rxSensitivityStep;
	private int maxRxSensitivity;
	private int minRxSensitivityIndex;
	private int maxRxSensitivityIndex;
	private int countryCode;

	public String getReaderFirmwareVersion() {
		return readerFirmwareVersion;
	}

	public void setReaderFirmwareVersion(String readerFirmwareVersion) {
		this.readerFirmwareVersion = readerFirmwareVersion;
	}

	public int getMinRxSensitivity() {
		return minRxSensitivity;
	}

	public void setMinRxSensitivity(int minRxSensitivity) {
		this.minRxSensitivity = minRxSensitivity;
	}

	public int getRxSensitivityStep() {
		return rxSensitivityStep;
	}

	public void setRxSensitivityStep(int rxSensitivityStep) {
		this.rxSensitivityStep = rxSensitivityStep;
	}

	public int getMaxRxSensitivity() {
		return maxRxSensitivity;
	}

	public void setMaxRxSensitivity(int maxRxSensitivity) {
		this.maxRxSensitivity = maxRxSensitivity;
	}

	public int getMinRxSensitivityIndex() {
		return minRxSensitivityIndex;
	}

	public void setMinRxSensitivityIndex(int minRxSensitivityIndex) {
		this.minRxSensitivityIndex = minRxSensitivityIndex;
	}

	public int getMaxRxSensitivityIndex() {
		return maxRxSensitivityIndex;
	}

	public void setMaxRxSensitivityIndex(int maxRxSensitivityIndex) {
		this.maxRxSensitivityIndex = maxRxSensitivityIndex;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

}
