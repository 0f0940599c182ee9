/*
 * Persistent UHF reader model: a model number, a name, a maximum sensitivity held as a long, and
 * the brand both as a UhfReaderBrand object and as a plain int number.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfReaderModel extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfReaderModel() {
		super();
	}

	public UhfReaderModel(long id) {
		this();
		setID(id);
	}

	private int modelNumber;
	private UhfReaderBrand uhfBrand;
	private String name;
	private long maxSensitivity;

	public int getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(int modelNumber) {
		this.modelNumber = modelNumber;
	}

	public UhfReaderBrand getUhfBrand() {
		return uhfBrand;
	}

	public void setUhfBrand(UhfReaderBrand uhfBrand) {
		this.uhfBrand = uhfBrand;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMaxSensitivity(long maxSensitivity) {
		this.maxSensitivity = maxSensitivity;
	}

	/**
	 * Held apart from uhfBrand; setting either one leaves the other unchanged, so both must be set
	 * to agree.
	 */
	private int brandNumber;

	public void setBrandNumber(int brandNumber) {
		this.brandNumber = brandNumber;
	}


	public String getName() {
		return name;
	}

	public long getMaxSensitivity() {
		return maxSensitivity;
	}

	public int getBrandNumber() {
		return brandNumber;
	}

}
