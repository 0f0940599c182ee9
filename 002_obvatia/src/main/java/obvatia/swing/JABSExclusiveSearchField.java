/*
 * Disables the field each time a dialog is created, then builds that dialog over a frame from
 * createDummyFrame.
 */
package obvatia.swing;

/**
 * A search field whose dialog is its own: while the dialog is open the field is disabled, and it is
 * enabled again when the dialog closes.
 */
public abstract class JABSExclusiveSearchField extends JABSSearchField {

	public JABSExclusiveSearchField() {
		super();
	}

	public JABSSearchDialog createDialog() {
		this.setEnabled(false);
		return new JABSExclusiveSearchDialog(this, this.createDummyFrame());
	}
}
