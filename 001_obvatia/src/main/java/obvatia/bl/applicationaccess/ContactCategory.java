/*
 * Describes one contact category as a described persistent object with a short code and a default
 * flag; this class does not stop several categories from having the flag set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ContactCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ContactCategory() {
		super();
	}

	public ContactCategory(long id) {
		this();
		setID(id);
	}

	private String code;
	private boolean defaultContactCategory;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefaultContactCategory() {
		return defaultContactCategory;
	}

	public void setDefaultContactCategory(boolean defaultContactCategory) {
		this.defaultContactCategory = defaultContactCategory;
	}

}
