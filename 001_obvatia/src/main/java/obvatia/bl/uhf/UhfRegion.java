/*
 * Persistent UHF region: a name, a flag that disables fixed-frequency mode, a maximum power held
 * as a double, and a maximum total power held as an int. UhfReaderConfiguration references a
 * region.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfRegion extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfRegion() {
		super();
	}

	public UhfRegion(long id) {
		this();
		setID(id);
	}

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	private boolean disableFixedFreqMode;
	/**
	 * A double here, while maxTotalPower and the configuration's maxPower are ints.
	 */
	private double maxPower;
	private int maxTotalPower;

	public boolean isDisableFixedFreqMode() {
		return disableFixedFreqMode;
	}

	public void setDisableFixedFreqMode(boolean disableFixedFreqMode) {
		this.disableFixedFreqMode = disableFixedFreqMode;
	}

	public String getName() {
		return name;
	}

	public double getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(double maxPower) {
		this.maxPower = maxPower;
	}

	public int getMaxTotalPower() {
		return maxTotalPower;
	}

	public void setMaxTotalPower(int maxTotalPower) {
		this.maxTotalPower = maxTotalPower;
	}

}
