package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WebUserDialog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WebUserDialog() {
		super();
	}

	public WebUserDialog(long id) {
		this();
		setID(id);
	}

	private WebMenuDialog webMenuDialog;

	public WebMenuDialog getWebMenuDialog() {
		return webMenuDialog;
	}

	public void setWebMenuDialog(WebMenuDialog webMenuDialog) {
		this.webMenuDialog = webMenuDialog;
	}

}
