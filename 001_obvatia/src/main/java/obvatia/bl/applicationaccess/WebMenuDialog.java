/*
 * Persistent web menu entry that refers to one Dialogs record, which is set and read through its
 * accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WebMenuDialog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WebMenuDialog() {
		super();
	}

	public WebMenuDialog(long id) {
		this();
		setID(id);
	}

	private Dialogs dialog;

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

}
