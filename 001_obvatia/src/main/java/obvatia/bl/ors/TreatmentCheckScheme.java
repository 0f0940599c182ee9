/*
 * Described, persistent check scheme with a code, an active flag and a raw list of its details,
 * all held as given with no checks.
 */
package obvatia.bl.ors;

import java.util.ArrayList;

import obvatia.bl.PersistentObjectDesc;

public class TreatmentCheckScheme extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public TreatmentCheckScheme() {
		super();
	}

	public TreatmentCheckScheme(long id) {
		this();
		setID(id);
	}

	private ArrayList checkSchemeDetails;
	private String code;
	private boolean active;

	/**
	 * Returns the list itself, so changes made by a caller alter the scheme; the raw type does not
	 * fix what the elements are.
	 */
	public ArrayList getCheckSchemeDetails() {
		return checkSchemeDetails;
	}

	public void setCheckSchemeDetails(ArrayList checkSchemeDetails) {
		this.checkSchemeDetails = checkSchemeDetails;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
