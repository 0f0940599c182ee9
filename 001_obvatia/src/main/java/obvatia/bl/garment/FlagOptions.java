/*
 * Holds the option switches of a flag (ask accept, confirm, remove, selectable and show) plus a
 * Dialogs object, as plain fields behind getters and setters with no checks. A new object has
 * every switch false and dialogs null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;

/**
 * Flag Options, a persistent object of the garment area.
 */
public class FlagOptions extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean askAccept;
	private boolean confirm;
	/**
	 * The Dialogs reference passed to setDialogs, stored as given; null until then.
	 */
	private Dialogs dialogs;
	private boolean remove;
	private boolean selectable;
	private boolean show;

	public FlagOptions() {
		super();
	}

	public FlagOptions(long id) {
		super(id);
	}

	public void setAskAccept(boolean askAccept) {
		this.askAccept = askAccept;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isAskAccept() {
		return askAccept;
	}

	public boolean isSelectable() {
		return selectable;
	}

}
