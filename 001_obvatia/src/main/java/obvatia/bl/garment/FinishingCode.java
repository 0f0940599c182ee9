/*
 * A persistent object carrying one code string, set through a constructor or the setter.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Finishing Code, a persistent object of the garment area.
 */
public class FinishingCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;

	public FinishingCode() {
		super();
	}

	public FinishingCode(long id) {
		super(id);
	}

	/**
	 * Runs the id constructor first, so the id reaches PersistentObject before the code is set.
	 */
	public FinishingCode(long id, String code) {
		this(id);
		this.code = code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
