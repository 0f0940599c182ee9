/*
 * Builds the main window's menu bar from server data and routes every menu command to a
 * PullDownMenuIC. The constructor first loads the saved view settings into ABSSettings. loadMenus
 * then fetches the user's menus and picks the current workspot, and refresh builds the menus from
 * the menus and menugroups fields. Changing the workspot or the dialog-code view swaps menugroups
 * and calls refresh again. The last bar constructed is kept in a static field for getInstance, and
 * setPath must be called before construction for the settings file to be read from that folder.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * Pull-down menu of the main window. It reads the menus (workspots) the user's group may use from the
 * server: File, Workspot (one entry per menu), one menu per menu group of the current workspot with its
 * screens, View (the view settings, kept in the user's settings folder) and Help. The commands are run by
 * the interface controller (the main frame).
 */
public class JABSMenuBar extends JMenuBar {

	private static final String VIEW_SETTINGS_FILE = "ViewSettings.properties";

	/** user group of the administrators, which sees every menu */
	private static final long ADMIN_USER_GROUP = -999;

	/**
	 * Set by every constructor, so getInstance returns the most recently constructed bar, or null
	 * before any exists.
	 */
	private static JABSMenuBar instance;

	/**
	 * Folder of the view settings file; while it is null the file is looked up in the working
	 * directory.
	 */
	private static String path;

	/**
	 * Read again by refresh, so the captions follow a language change.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("MenuBar_Res");

	/**
	 * Every menu listener calls this directly, so it must be set with setInterfaceControler before
	 * the user can pick an item; only actionWorkspotChanged, selectFirstBU and
	 * actionUserInstructions check it for null.
	 */
	protected PullDownMenuIC controler;

	/** the menus (workspots) of the user */
	public ArrayList menus = new ArrayList();

	/** the menu groups of the current workspot */
	public ArrayList menugroups = new ArrayList();

	/** the menu items of the group being built */
	public ArrayList miList = new ArrayList();

	/**
	 * The first menu flagged as default, else the first menu loaded; null when the server returned
	 * no menus.
	 */
	public Menu defaultMenu;

	/**
	 * Compared by identity with the loaded menus to decide which workspot radio item is ticked.
	 */
	protected Menu selectedWorkspot;

	protected ButtonGroup workspotGroup = new ButtonGroup();

	protected JMenu workspotMenu;

	protected JMenuItem refreshGridItem;

	protected JCheckBoxMenuItem showDialogCodeItem;

	/**
	 * Read and written only through isWorkflowToolbarEnabled and enableWorkflowToolbar; the bar's
	 * own code does not act on it.
	 */
	protected boolean workflowToolbarEnabled = true;

	/** the menus this bar builds itself */
	protected ArrayList ownMenus = new ArrayList();

	public JABSMenuBar() {
		super();
		instance = this;
		// Settings are loaded before the menus are built, so the View check boxes start from the
		// saved values; loadMenus runs before refresh so that the workspot and its groups exist
		// when the menus are built.
		this.loadViewSettings();
		this.loadMenus();
		this.refresh();
	}

	public static JABSMenuBar getInstance() {
		return instance;
	}

	public static void setPath(String folder) {
		path = folder;
	}

	public void setInterfaceControler(PullDownMenuIC controler) {
		this.controler = controler;
	}

	/**
	 * Reads the menus of the user's group (all menus for the administrators' group) for the current plant,
	 * with the screens its licence opens; the default menu (else the first) becomes the current workspot.
	 */
	protected void loadMenus() {
		// The lists and the default are reset before the server read, so a failed read leaves
		// nothing from an earlier load.
		this.menus.clear();
		this.menugroups = new ArrayList();
		this.defaultMenu = null;
		try {
			ProxyAppServer proxy = ProxyAppServer.getInstance();
			// The administrators' group ID is used when there is no profile, the profile has no
			// group, or the group is named ABSADM; otherwise the group's own ID is used. With no
			// current plant, 0 is sent as the plant ID.
			long userGroupID = proxy.getSysUserProfile() == null || proxy.getSysUserProfile().getUserGroup() == null
					|| "ABSADM".equals(proxy.getSysUserProfile().getUserGroup().getGroupName()) ? ADMIN_USER_GROUP
					: proxy.getSysUserProfile().getUserGroup().getID();
			long plantID = proxy.getCurrentPlant() == null ? 0 : proxy.getCurrentPlant().getID();
			ArrayList loaded = proxy.getApplicationAccessMgr().getMenuTreeForUserGroup(userGroupID, plantID);
			if (loaded != null) {
				this.menus.addAll(loaded);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// The first menu flagged as default wins; later menus with the flag are passed over.
		for (int i = 0; i < this.menus.size(); i++) {
			Menu m = (Menu) this.menus.get(i);
			if (m.isDefaultMenu() && this.defaultMenu == null) {
				this.defaultMenu = m;
			}
		}
		if (this.defaultMenu == null && !this.menus.isEmpty()) {
			this.defaultMenu = (Menu) this.menus.get(0);
		}
		this.selectedWorkspot = this.defaultMenu;
		if (this.defaultMenu != null) {
			// The groups are copied into a new list, so the bar does not share the menu's own
			// list; a null list becomes an empty one.
			this.menugroups = this.defaultMenu.getMenuGroups() == null ? new ArrayList() : new ArrayList(this.defaultMenu.getMenuGroups());
			ABSSettings.setCurrentWorkspot(this.defaultMenu);
		}
	}

	/**
	 * Builds the menus again (for example in a new language).
	 */
	public void refresh() {
		// menus added by others (not built here) are kept at the end of the bar
		java.util.ArrayList others = new java.util.ArrayList();
		for (int i = 0; i < this.getMenuCount(); i++) {
			if (this.getMenu(i) != null && !this.ownMenus.contains(this.getMenu(i))) {
				others.add(this.getMenu(i));
			}
		}
		// removeAll also drops the menus added by others, which are added again after the built
		// ones so they keep their order at the end.
		this.removeAll();
		this.ownMenus.clear();
		this.res = ABSResourceBundle.getBundle("MenuBar_Res");
		this.add(this.createFileMenu());
		this.add(this.createWorkspotMenu());
		for (int i = 0; i < this.menugroups.size(); i++) {
			this.add(this.createGroupMenu((MenuGroup) this.menugroups.get(i)));
		}
		this.add(this.createViewMenu());
		this.add(this.createHelpMenu());
		// At this point every menu on the bar was built here; recording them lets the next refresh
		// tell them apart from menus added later.
		for (int i = 0; i < this.getMenuCount(); i++) {
			this.ownMenus.add(this.getMenu(i));
		}
		for (int i = 0; i < others.size(); i++) {
			this.add((JMenu) others.get(i));
		}
		// Menus were swapped on a bar that may already be showing, so its layout and painting are
		// renewed.
		this.revalidate();
		this.repaint();
	}

	protected JMenuItem item(String key, ActionListener l) {
		JMenuItem mi = new JMenuItem(this.res.getString(key));
		mi.addActionListener(l);
		return mi;
	}

	protected JMenu createFileMenu() {
		JMenu file = new JMenu(this.res.getString("menuFile"));
		file.add(this.item("menuFileLogin", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.fileLogin_action();
			}
		}));
		file.add(this.item("menuFileChangePassword", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.fileChangePassword_action();
			}
		}));
		file.add(this.item("menuFilePrint", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.filePrint_action();
			}
		}));
		file.addSeparator();
		file.add(this.item("menuFileExit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.fileExit_action();
			}
		}));
		return file;
	}

	protected JMenu createWorkspotMenu() {
		this.workspotMenu = new JMenu(this.res.getString("menuWorkspot"));
		// A fresh ButtonGroup for each build keeps the radio items of older builds out of the new
		// group. The items are created in the order of menus, and setSelectedWorkspot relies on
		// that order.
		this.workspotGroup = new ButtonGroup();
		for (int i = 0; i < this.menus.size(); i++) {
			final Menu m = (Menu) this.menus.get(i);
			JRadioButtonMenuItem rb = new JRadioButtonMenuItem(ABSSettings.getWorkspotDescription(m));
			rb.setSelected(m == this.selectedWorkspot);
			rb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JABSMenuBar.this.actionWorkspotChanged(m);
				}
			});
			this.workspotGroup.add(rb);
			this.workspotMenu.add(rb);
		}
		return this.workspotMenu;
	}

	protected JMenu createGroupMenu(MenuGroup mg) {
		// The caption is the text of the group's first description when there is one, else the
		// group's own description.
		JMenu menu = new JMenu(stripMnemonic(mg.getFirstDescription() == null ? mg.getDescription() : mg.getFirstDescription().getDescription()));
		ArrayList items = mg.getMenuItems() == null ? new ArrayList() : mg.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			final MenuItem mi = (MenuItem) items.get(i);
			// While the dialog-code view is on and the item has a dialog, the dialog's description
			// is shown; otherwise the first description's text or the item's own description is
			// used.
			String text = this.isShowDialogCode() && mi.getDialogs() != null ? mi.getDialogs().getDescription()
					: (mi.getFirstDescription() == null ? mi.getDescription() : mi.getFirstDescription().getDescription());
			JMenuItem item = new JMenuItem(stripMnemonic(text));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JABSMenuBar.this.controler.menuItem_action(mi);
				}
			});
			menu.add(item);
		}
		return menu;
	}

	/**
	 * Removes only the first '&': "&File" becomes "File", and "Save && Exit" becomes "Save &
	 * Exit". A null text gives an empty string.
	 */
	private static String stripMnemonic(String text) {
		if (text == null) {
			return "";
		}
		int i = text.indexOf('&');
		return i < 0 ? text : text.substring(0, i) + text.substring(i + 1);
	}

	protected JCheckBoxMenuItem check(String key, boolean selected, ActionListener l) {
		JCheckBoxMenuItem cb = new JCheckBoxMenuItem(this.res.getString(key), selected);
		cb.addActionListener(l);
		return cb;
	}

	protected JMenu createViewMenu() {
		JMenu view = new JMenu(this.res.getString("menuView"));
		// Kept in a field so that enableRefreshGrid can enable or disable it later.
		this.refreshGridItem = this.item("menuViewRefreshGrid", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.viewRefreshGrid();
			}
		});
		view.add(this.refreshGridItem);
		view.addSeparator();
		// Each check item writes its new state to ABSSettings before calling the controller, so
		// the controller sees the new value.
		view.add(this.check("menuViewShowSidebar", ABSSettings.isShowSidebar(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowSidebar(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowSidebar();
			}
		}));
		view.add(this.check("menuViewAnimatedSidebar", ABSSettings.isAnimatedSideBar(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setAnimatedSideBar(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewAnimatedSidebar();
			}
		}));
		// This choice is only stored in ABSSettings; no controller method is called.
		view.add(this.check("menuViewAutoOpenSidebar", ABSSettings.isAutoOpenSidebar(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setAutoOpenSidebar(((JCheckBoxMenuItem) e.getSource()).isSelected());
			}
		}));
		view.add(this.check("menuViewSmallIcons1line", ABSSettings.isShowSmallIcons1line(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowSmallIcons1line(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowSmallIcons1line();
			}
		}));
		view.add(this.check("menuViewBigIcons", ABSSettings.isShowBigIcons(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowBigIcons(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowBigIcons();
			}
		}));
		view.add(this.check("menuViewShowAsGrid", ABSSettings.isShowAsGrid(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowAsGrid(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowAsGrid();
			}
		}));
		view.add(this.check("menuViewToolbarText", ABSSettings.isShowToolbarText(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowToolbarText(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowToolbar();
			}
		}));
		view.add(this.check("menuViewFieldHelp", ABSSettings.isShowFieldHelp(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowFieldHelp(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowFieldHelp();
			}
		}));
		view.add(this.check("menuViewMemoryUsage", ABSSettings.isShowMemoryUsage(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSettings.setShowMemoryUsage(((JCheckBoxMenuItem) e.getSource()).isSelected());
				JABSMenuBar.this.controler.viewShowMemoryUsage();
			}
		}));
		// The state is read from the item about to be replaced, so the choice survives each
		// refresh. It starts unchecked and is not among the values kept in the view settings file.
		boolean showCode = this.showDialogCodeItem != null && this.showDialogCodeItem.isSelected();
		this.showDialogCodeItem = this.check("menuViewDialogCode", showCode, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// refresh rebuilds the group menus with the new item captions; workspot_action is
				// then called with the unchanged current workspot.
				JABSMenuBar.this.refresh();
				JABSMenuBar.this.controler.workspot_action(JABSMenuBar.this.selectedWorkspot);
			}
		});
		view.add(this.showDialogCodeItem);
		view.addSeparator();
		view.add(this.item("menuViewSave", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.viewSave();
			}
		}));
		return view;
	}

	protected JMenu createHelpMenu() {
		JMenu help = new JMenu(this.res.getString("menuHelp"));
		help.add(this.item("menuHelpGeneral", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.helpGeneral();
			}
		}));
		help.add(this.item("menuHelpContext", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.helpContext();
			}
		}));
		help.add(this.item("menuHelpSystemInformation", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.helpSystemInformation();
			}
		}));
		help.add(this.item("menuHelpDiagnostics", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.helpDiagnostics();
			}
		}));
		help.add(this.item("menuHelpLicenseInfo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.helpLicenseInfo();
			}
		}));
		help.add(this.item("menuHelpAbout", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSMenuBar.this.controler.helpAboutABS();
			}
		}));
		return help;
	}

	/**
	 * Reads the check item itself, so it is false before the View menu is first built.
	 */
	public boolean isShowDialogCode() {
		return this.showDialogCodeItem != null && this.showDialogCodeItem.isSelected();
	}

	public void enableRefreshGrid(boolean enabled) {
		if (this.refreshGridItem != null) {
			this.refreshGridItem.setEnabled(enabled);
		}
	}

	/**
	 * Makes the menu the current workspot: its groups become the menus of the bar and the side bar.
	 */
	public void actionWorkspotChanged(Menu m) {
		// A null menu is ignored, leaving the workspot and the menus unchanged.
		if (m == null) {
			return;
		}
		this.selectedWorkspot = m;
		// menugroups is replaced before refresh, which builds the group menus from it; the
		// controller is told only after the bar is rebuilt.
		this.menugroups = m.getMenuGroups() == null ? new ArrayList() : new ArrayList(m.getMenuGroups());
		this.refresh();
		if (this.controler != null) {
			this.controler.workspot_action(m);
		}
	}

	/**
	 * Only records the workspot and ticks its radio item; the group menus are not rebuilt and the
	 * controller is not called.
	 */
	public void setSelectedWorkspot(Menu m) {
		this.selectedWorkspot = m;
		if (this.workspotMenu == null) {
			return;
		}
		// Item i of the Workspot menu was built from entry i of menus, so ticking by index
		// matches. The loop stops at the shorter of the two when their sizes differ.
		for (int i = 0; i < this.menus.size() && i < this.workspotMenu.getItemCount(); i++) {
			this.workspotMenu.getItem(i).setSelected(this.menus.get(i) == m);
		}
	}

	/**
	 * Makes the first business unit of the user the current one.
	 */
	public void selectFirstBU() {
		try {
			// Only the first unit is used, and with none nothing changes. The unit is set in
			// ABSSettings and on the proxy before the controller is told.
			ArrayList units = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerSystemUser();
			if (units != null && !units.isEmpty()) {
				BusinessUnit bu = (BusinessUnit) units.get(0);
				ABSSettings.setCurrentBusinessUnit(bu);
				ProxyAppServer.getInstance().setCurrentBusinessUnit(bu);
				if (this.controler != null) {
					this.controler.businessUnit_action();
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public void closeAllOpenMenus() {
		// Clearing the selection path closes the popups held by the menu manager; the loop then
		// hides and deselects each top-level menu of this bar.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		MenuElement[] elements = this.getSubElements();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof JMenu) {
				((JMenu) elements[i]).setPopupMenuVisible(false);
				((JMenu) elements[i]).setSelected(false);
			}
		}
	}

	/**
	 * Allows or forbids changing the workspot (and with it the business unit) while a screen needs the
	 * current one.
	 */
	public void setMenuBUEnabled(boolean enabled) {
		// Only the Workspot menu is enabled or disabled; the other menus stay usable.
		if (this.workspotMenu != null) {
			this.workspotMenu.setEnabled(enabled);
		}
	}

	public boolean isWorkflowToolbarEnabled() {
		return this.workflowToolbarEnabled;
	}

	public void enableWorkflowToolbar(boolean enabled) {
		this.workflowToolbarEnabled = enabled;
	}

	/**
	 * Reads the menus again for the business unit (its plant) after the workflows changed.
	 */
	public void reloadWizardToolbar(BusinessUnit bu) {
		// Reloads the menus from the server and rebuilds the bar, so the current workspot goes
		// back to the default menu.
		this.loadMenus();
		this.refresh();
	}

	/**
	 * Opens the user instructions of the current screen.
	 */
	public void actionUserInstructions() {
		if (this.controler != null) {
			this.controler.helpContext();
		}
	}

	// ********** view settings **********

	protected File getViewSettingsFile() {
		// With no path set, the file is relative to the working directory.
		return new File(path == null ? "." : path, VIEW_SETTINGS_FILE);
	}

	protected void loadViewSettings() {
		File f = this.getViewSettingsFile();
		// With no file, ABSSettings keeps its current values.
		if (!f.exists()) {
			return;
		}
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			// A read error is only logged, and no setting changes.
			ExceptionHandler.handleWithLogOnly(e, f.getPath());
			return;
		}
		// Each key falls back to the current value, so a missing key keeps that setting.
		// Boolean.parseBoolean turns any value other than "true", in any case, into false.
		ABSSettings.setShowSidebar(Boolean.parseBoolean(p.getProperty("ShowSidebar", String.valueOf(ABSSettings.isShowSidebar()))));
		ABSSettings.setAnimatedSideBar(Boolean.parseBoolean(p.getProperty("AnimatedSidebar", String.valueOf(ABSSettings.isAnimatedSideBar()))));
		ABSSettings.setShowBigIcons(Boolean.parseBoolean(p.getProperty("ShowBigIcons", String.valueOf(ABSSettings.isShowBigIcons()))));
		ABSSettings.setShowAsGrid(Boolean.parseBoolean(p.getProperty("ShowAsGrid", String.valueOf(ABSSettings.isShowAsGrid()))));
		ABSSettings.setShowToolbarText(Boolean.parseBoolean(p.getProperty("ShowToolbarText", String.valueOf(ABSSettings.isShowToolbarText()))));
		ABSSettings.setShowFieldHelp(Boolean.parseBoolean(p.getProperty("ShowFieldHelp", String.valueOf(ABSSettings.isShowFieldHelp()))));
		ABSSettings.setShowMemoryUsage(Boolean.parseBoolean(p.getProperty("ShowMemoryUsage", String.valueOf(ABSSettings.isShowMemoryUsage()))));
	}

	/**
	 * Keeps the View menu choices in the user's settings folder.
	 */
	public void actionSaveViewSettings() {
		Properties p = new Properties();
		p.setProperty("ShowSidebar", String.valueOf(ABSSettings.isShowSidebar()));
		p.setProperty("AnimatedSidebar", String.valueOf(ABSSettings.isAnimatedSideBar()));
		p.setProperty("ShowBigIcons", String.valueOf(ABSSettings.isShowBigIcons()));
		p.setProperty("ShowAsGrid", String.valueOf(ABSSettings.isShowAsGrid()));
		p.setProperty("ShowToolbarText", String.valueOf(ABSSettings.isShowToolbarText()));
		p.setProperty("ShowFieldHelp", String.valueOf(ABSSettings.isShowFieldHelp()));
		p.setProperty("ShowMemoryUsage", String.valueOf(ABSSettings.isShowMemoryUsage()));
		// The file is created or overwritten. A write error is reported through
		// ExceptionHandler.handle, unlike the log-only handling used when loading.
		try (FileOutputStream out = new FileOutputStream(this.getViewSettingsFile())) {
			p.store(out, "view settings");
		} catch (IOException e) {
			ExceptionHandler.handle(e);
		}
	}
}
