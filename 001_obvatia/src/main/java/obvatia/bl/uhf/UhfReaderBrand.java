/*
 * Persistent UHF reader brand, a brand number and a name, which UhfReaderModel references.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfReaderBrand extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfReaderBrand() {
		super();
	}

	public UhfReaderBrand(long id) {
		this();
		setID(id);
	}

	/**
	 * A long here, while UhfReaderModel keeps its own brand number as an int.
	 */
	private long brandNumber;
	private String name;

	public long getBrandNumber() {
		return brandNumber;
	}

	public void setBrandNumber(long brandNumber) {
		this.brandNumber = brandNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
