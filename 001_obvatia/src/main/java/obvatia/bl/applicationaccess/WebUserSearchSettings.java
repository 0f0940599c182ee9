/*
 * Persistent text value stored per web user, page and property, so one user can keep several
 * values on the same page, one per property. The value is held as plain text and is neither parsed
 * nor checked here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.customer.WEBUser;

import obvatia.bl.PersistentObject;

public class WebUserSearchSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WebUserSearchSettings() {
		super();
	}

	public WebUserSearchSettings(long id) {
		this();
		setID(id);
	}

	private String value;
	private WEBUser webUser;
	private String page;
	private String property;

	public void setValue(String value) {
		this.value = value;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public String getPage() {
		return page;
	}

	public String getProperty() {
		return property;
	}

}
