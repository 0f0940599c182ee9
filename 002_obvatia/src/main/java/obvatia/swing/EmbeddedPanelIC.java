/*
 * Declares what the main window calls on a hosted screen: access level and title, focus and
 * counter refresh, closing and clean-up, tab placement, table export, and com port handling. As an
 * ABSSettingsListener, each screen is also told about setting changes.
 */
package obvatia.swing;

import javax.swing.JTabbedPane;

/**
 * A screen shown inside the main window (in its right panel or in one of its tabs).
 */
public interface EmbeddedPanelIC extends ABSSettingsListener {

	public void setAccessLevel(int accessLevel);

	public void setTitle(String title);

	public String getTitle();

	public void setFocusFields();

	public void displayCounter();

	/**
	 * Closes the screen; false when it refuses (for example unsaved changes kept).
	 */
	public boolean actionDestroy();

	public boolean cleanUpAllComponents();

	public void setParentTabbedPane(JTabbedPane tabPane, int index);

	public void parentTabSelected();

	public JABSTablePanel getTableToExport();

	public void openComports() throws Exception;

	public void closeComports();
}
