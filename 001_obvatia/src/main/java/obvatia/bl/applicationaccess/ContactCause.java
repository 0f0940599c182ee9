/*
 * Describes one contact cause with a code and a default flag, built like ContactCategory; the
 * class itself does not prevent several causes from being flagged default.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ContactCause extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ContactCause() {
		super();
	}

	public ContactCause(long id) {
		this();
		setID(id);
	}

	private String code;
	private boolean defaultCause;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefaultCause() {
		return defaultCause;
	}

	public void setDefaultCause(boolean defaultCause) {
		this.defaultCause = defaultCause;
	}

}
