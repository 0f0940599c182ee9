/*
 * Persistent record of a UHF concentrator: the plant it belongs to, an HTTP port number and a
 * code, all held in plain get/set fields with no checks.
 */
package obvatia.bl.uhf;

import obvatia.bl.plant.Plant;

import obvatia.bl.PersistentObjectDesc;

public class UHFConcentrator extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public UHFConcentrator() {
		super();
	}

	/**
	 * Sets the ID after the no-argument constructor, so a record can stand for an existing row by
	 * its key alone.
	 */
	public UHFConcentrator(long id) {
		this();
		setID(id);
	}

	private Plant plant;
	private int httpPortNumber;
	private String code;

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getHttpPortNumber() {
		return httpPortNumber;
	}

	public void setHttpPortNumber(int httpPortNumber) {
		this.httpPortNumber = httpPortNumber;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
