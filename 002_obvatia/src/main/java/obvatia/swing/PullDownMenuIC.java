/*
 * Commands a menu bar invokes, one method per menu entry. The file, view and help commands take no
 * argument, while workspot_action and menuItem_action receive the Menu or MenuItem that was
 * chosen. The implementor decides what each command does.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuItem;

/**
 * The window whose pull-down menu (JABSMenuBar) runs the commands of the client: the menu bar calls
 * these methods for its items.
 */
public interface PullDownMenuIC {

	public void fileLogin_action();

	public void fileChangePassword_action();

	public void fileLanguage_action();

	public void filePrint_action();

	public void fileExit_action();

	public void workspot_action(Menu m);

	public void menuItem_action(MenuItem menuItem);

	public void businessUnit_action();

	public void viewRefreshGrid();

	public void viewAnimatedSidebar();

	public void viewShowSidebar();

	public void viewShowBigIcons();

	public void viewShowSmallIcons1line();

	public void viewShowAsGrid();

	public void viewShowToolbar();

	public void viewShowFieldHelp();

	public void viewShowCounter();

	public void viewShowMemoryUsage();

	public void viewSave();

	public void helpGeneral();

	public void helpContext();

	public void helpSystemInformation();

	public void helpLicenseInfo();

	public void helpAboutABS();

	public void helpDiagnostics();
}
