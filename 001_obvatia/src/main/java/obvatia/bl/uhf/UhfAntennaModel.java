/*
 * Persistent antenna model, a name and a gain, which UhfAntennaConfiguration points to for each
 * antenna.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfAntennaModel extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfAntennaModel() {
		super();
	}

	public UhfAntennaModel(long id) {
		this();
		setID(id);
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A plain double with no range check.
	 */
	private double gain;

	public double getGain() {
		return gain;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

}
