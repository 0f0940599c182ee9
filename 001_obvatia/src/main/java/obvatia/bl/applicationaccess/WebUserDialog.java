/*
 * Persistent grant of one web menu dialog to one web user, where the user is held by ID only.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WebUserDialog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WebUserDialog() {
		super();
	}

	/**
	 * The web menu dialog that the web user may open.
	 */
	public WebUserDialog(long webUserID, long webMenuDialogID) {
		this();
		// Only the user ID and a WebMenuDialog carrying just its ID are filled; this record's own
		// ID stays unset.
		this.webUserID = webUserID;
		this.webMenuDialog = new WebMenuDialog(webMenuDialogID);
	}

	public WebUserDialog(long id) {
		this();
		setID(id);
	}

	private long webUserID;
	private WebMenuDialog webMenuDialog;

	public WebMenuDialog getWebMenuDialog() {
		return webMenuDialog;
	}

	public void setWebMenuDialog(WebMenuDialog webMenuDialog) {
		this.webMenuDialog = webMenuDialog;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

}
