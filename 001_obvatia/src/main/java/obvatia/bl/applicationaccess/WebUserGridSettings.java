/*
 * Persistent text value that one web user keeps for one page. The class stores it as given and
 * neither parses nor checks it.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.customer.WEBUser;

import obvatia.bl.PersistentObject;

public class WebUserGridSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WebUserGridSettings() {
		super();
	}

	public WebUserGridSettings(long id) {
		this();
		setID(id);
	}

	private String value;
	private WEBUser webUser;
	private String page;

	public void setValue(String value) {
		this.value = value;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public void setPage(String page) {
		this.page = page;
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

}
