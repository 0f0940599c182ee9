/*
 * Declares the life cycle of a record window that works on the rows of a JABSTablePanel.
 * actionOpen shows it in a record mode, actionAdd or actionDuplicate start a new record, and
 * actionSave or actionCancel end the edit. It also inherits the embedded-screen and
 * settings-listener calls, tracks unsaved edits through the somethingChanged flag, and holds a
 * parent record.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.util.IndexIterator;

/**
 * A data-entry window opened from a table panel to add, modify or view one record.
 */
public interface DataEntryFormIC extends EmbeddedPanelIC {

	/**
	 * Opens the window in the record mode (add, modify, inquiry) for the table panel's current row.
	 */
	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel);

	/**
	 * Opens the record of the table panel as a child of the parent presentation object.
	 */
	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject);

	/**
	 * Starts a new record; false when none could be started.
	 */
	public boolean actionAdd();

	/**
	 * Starts a new record with the values of the one shown; false when none is shown.
	 */
	public boolean actionDuplicate();

	public boolean actionSave();

	public void actionCancel();

	public void setParentObject(PersistentObject po);

	public PersistentObject getParentObject();

	public int getAccessLevel();

	public void setMode(int mode);

	public int getMode();

	public boolean isSomethingChanged();

	public void setSomethingChanged(boolean somethingChanged);

	public boolean isVisible();

	public void setVisible(boolean visible);

	/**
	 * The table panel's rows were sorted or filtered again: the window goes through them in the order of the
	 * iterator. A window that follows the table's own view order (as JDataEntryDialog does) needs nothing.
	 */
	public default void updateIterator(IndexIterator iterator) {
	}
}
