/*
 * Describes one contact resolution with a code and a default flag, mirroring ContactCategory and
 * ContactCause; the id constructor sets only the ID, leaving the code null and the flag false.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ContactResolution extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ContactResolution() {
		super();
	}

	public ContactResolution(long id) {
		this();
		setID(id);
	}

	private String code;
	private boolean defaultResolution;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefaultResolution() {
		return defaultResolution;
	}

	public void setDefaultResolution(boolean defaultResolution) {
		this.defaultResolution = defaultResolution;
	}

}
