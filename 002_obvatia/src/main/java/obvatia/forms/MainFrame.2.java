package obvatia.forms;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.forms.delivery.DeliveryNoteForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSMainTabbedPane;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideBar;
import obvatia.swing.JABSSideButton;
import obvatia.swing.JABSSideIconButton;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.PullDownMenuIC;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * This is the Frame responsible for the central interface of the application.
 */

public class MainFrame extends JFrame implements PullDownMenuIC, AWTEventListener {
	static ABSResourceBundle res;

	private JABSMenuBar menuBar;
	private JABSSideBar sideBar;
	private JABSSideBar sideBar2;
	private JABSPanel splitPane;
	private JPanel leftPanel;
	private JABSMainTabbedPane tabPane;
	//the Control panels connected directly to the logic
	private JABSSearchSideField searchField;
	private JPanel internalAppPanel;
	private transient EmbeddedPanelIC[] rightPanelForm;

	private MenuItem menuItems[];

	JPanel glassPane;

	private transient CloseTabActionListener closeTabActionListener = new CloseTabActionListener();
	public static String keysPressed = "";

	public void eventDispatched(AWTEvent event) {
		if(ClientDiagnostics.getInstance().isStarted()) {
			// The diagnostic key and mouse trail is capped by clearing it once it passes 100
			// characters. It therefore holds only recent events, not a full history.
			if(keysPressed.length() > 100) {
				keysPressed = "";
			}
			keysPressed += getMouseEventAsString(event);
		}
		// With auto-open, clicks on side bar buttons or panels show the glass pane (the overlay
		// side bar) and close any open menus. Clicks on the listed form, table, field and menu
		// components hide it again. Both branches require the pane to be in the opposite state, so
		// repeated events make no change.
		if (ABSSettings.isAutoOpenSidebar()) {
			if (event.getSource().getClass() == JIDCodeField.class
					&& event.getID() == 505) {
				return;
			}
			Component comp = (Component) event.getSource();
			// Exact class comparison is used here, so subclasses of the side buttons do not open
			// the overlay.
			if ((comp.getClass() == JABSSideIconButton.class
					|| comp.getClass() == JABSSideButton.class
					|| isMySideBarPanel(comp))
					&& !glassPane.isVisible() && !popupVisible) {
				menuBar.closeAllOpenMenus();
				glassPane.setVisible(true);
			} else if ((comp.getClass() == JMenu.class
					|| comp.getClass() == JTabbedPane.class
					|| comp.getClass() == JABSTable.class
					|| comp.getClass() == DeliveryNoteForm.class
					|| comp.getClass() == JToolBar.class
					|| comp.getClass().isAssignableFrom(DataEntryFormIC.class)
					|| comp.getClass().isAssignableFrom(JABSButton.class)
                    || comp.getClass().isAssignableFrom(ABSDataEntryField.class)
					|| comp.getClass().isAssignableFrom(MainFrame.class)
					|| comp.getClass().isAssignableFrom(
							JABSRedisplayField.class)
					|| comp.getClass().isAssignableFrom(JScanButton.class)
					|| comp.getClass().getSuperclass() == JABSComboBox.class
					|| comp.getClass().getSuperclass() == JDataEntryPanel.class
					|| isClassDerivedFrom(comp.getClass(),JDataEntryPanel.class)
					|| isClassDerivedFrom(comp.getClass(),JTextField.class)
					|| comp.getClass().getSuperclass() == JABSTable.class
					|| comp.getClass().getSuperclass() == JABSButton.class)
					&& glassPane.isVisible()) {
				glassPane.setVisible(false);
			}
		} else {
			// Without auto-open, only mouse clicks inside the side bar, or inside a scroll pane
			// whose parent is a side bar, toggle the overlay. A press on a menu bar menu always
			// hides it first.
			Component comp = (Component) event.getSource();
			if ((event.getID() == MouseEvent.MOUSE_PRESSED)
					&& (comp.getClass() == JMenu.class)) {
				if (glassPane.isVisible()) {
					glassPane.setVisible(false);
				}
			}
			if (event.getID() != MouseEvent.MOUSE_CLICKED) {
				return;
			}
			// The first branch runs when the pane is hidden and the second when it is shown, so
			// one click flips the overlay. The first branch is skipped while a popup is visible.
			if (((isMySideBarPanel(comp))
					|| (comp.getParent() != null)
					&& (comp.getParent().getClass() == JScrollPane.class)
					&& (comp.getParent().getParent().getClass() == JABSSideBar.class))
					&& !glassPane.isVisible() && !popupVisible) {
				menuBar.closeAllOpenMenus();
				glassPane.setVisible(true);
			} else if ((isMySideBarPanel(comp)
					|| (comp.getParent() != null)
					&& (comp.getParent().getClass() == JScrollPane.class)
					&& (comp.getParent().getParent().getClass() == JABSSideBar.class))
					&& glassPane.isVisible()) {
				glassPane.setVisible(false);
			}
		}
	}

	private class SideBtnActionListener implements ActionListener {
		private MenuItem mi;
		private boolean append;

		SideBtnActionListener(MenuItem mi, boolean append) {
			this.mi = mi;
			this.append = append;
		}

		public void actionPerformed(ActionEvent e) {
			// Append mode and replace mode are passed as opposites, so a button opens either into
			// a new tab or into the current one. Clearing popupVisible lets the next side bar
			// click open the overlay again.
			openMenuItem(mi, append, !append);
			popupVisible = false;
		}
	}

	private final class ModificationInProgressException extends
			RuntimeException {
		public ModificationInProgressException() {
			super("There is a modification in progress");
		}
	}

	/**
	 * Destroys the components of each icon button. The caller clears the list afterwards.
	 */
	private void disposeIconList(ArrayList<JABSSideIconButton> list) {
		if (list != null && list.size() > 0) {
			for (Iterator<JABSSideIconButton> it = list.iterator(); it
					.hasNext();) {
				JABSSideIconButton btn = it.next();
				JABSPresentationObject.destroyComponents(btn);
				btn = null;
			}
		}
	}

	private void disposeBtnList(ArrayList<JABSSideButton> list) {
		if (list != null && list.size() > 0) {
			for (Iterator<JABSSideButton> it = list.iterator(); it.hasNext();) {
				JABSSideButton btn = it.next();
				// Removes only the first registered action listener and the first mouse listener.
				// Each side button is expected to carry at least one of each, otherwise indexing
				// element 0 throws.
				btn.removeActionListener(btn.getActionListeners()[0]);
				btn.removeMouseListener(btn.getMouseListeners()[0]);
				JABSPresentationObject.destroyComponents(btn);
				btn.actionDestroy();
				btn = null;				
			}
			ABSUtil.tryToRunGc();
		}
	}

	private int noOfForms = 0;
	private int currentForm = -1;
	// List to keep track of the SideButton's added to the interface
	ArrayList<JABSSideButton> sideButtonList = new ArrayList<JABSSideButton>();
	// List to keep track of the SideIconButton's added to the interface
	ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<JABSSideIconButton>();

	ArrayList<JABSSideButton> sideButtonList2 = new ArrayList<JABSSideButton>();
	// List to keep track of the SideIconButton's added to the interface
	ArrayList<JABSSideIconButton> sideIconButtonList2 = new ArrayList<JABSSideIconButton>();

	boolean popupVisible = false;

	/**
	 * Rebuilds both side bars from the menu bar's groups. The first bar is always shown. The
	 * second is the hidden overlay copy, and its buttons mirror the first bar's so either one can
	 * open the same dialogs.
	 */
	public void createSideBar(Menu menu) {
		if (!ABSSettings.isShowSidebar()) {
			splitPane.remove(leftPanel);
		}

		// Old buttons are destroyed before the lists are cleared, so no stale listeners keep
		// references to earlier menu items.
		disposeBtnList(sideButtonList);
		disposeBtnList(sideButtonList2);
		disposeIconList(sideIconButtonList);
		disposeIconList(sideIconButtonList2);
		sideButtonList.clear();
		sideIconButtonList.clear();
		sideButtonList2.clear();
		sideIconButtonList2.clear();

		String textSideIconButton = null;
		String textSideButton = null;
		try {
			searchField = new JABSSearchSideField(menuBar.isShowDialogCode());
			ArrayList<MenuItem> allDialogs = searchField.getMenuItems();
			int nrSearchField = allDialogs.size();
			// Groups are renumbered 0..n-1 in menu bar order before the buttons are built.
			for (int i = 0; i < menuBar.menugroups.size(); i++) {
				((MenuGroup) menuBar.menugroups.get(i))
						.setSequenceNumber(i);
			}
			for (int i = 0; i < nrSearchField; i++) {
				if (menuBar.isShowDialogCode()) {
					textSideIconButton = allDialogs.get(i).getDialogs()
							.getDescription();
				} else {
					// The label falls back in this order: first description, then the description
					// in the current menu language, then the dialog description. Each missing step
					// shows up as a NullPointerException.
					try {
						textSideIconButton = allDialogs.get(i)
								.getFirstDescription().getDescription();
					} catch (NullPointerException npe) {
						try {
							textSideIconButton = allDialogs
									.get(i)
									.getDescription(
											ABSSettings
													.getCurrentLanguageForMenu())
									.getDescription();
						} catch (NullPointerException npe2) {
							textSideIconButton = allDialogs.get(i).getDialogs()
									.getDescription();
						}
					}
				}

				// Only the first '&' mnemonic marker is stripped. For example, "&File" becomes
				// "File", while "A&B&C" becomes "AB&C".
				int mnemonicIndex = textSideIconButton.indexOf("&");
				if (mnemonicIndex >= 0) {
					textSideIconButton = textSideIconButton.substring(0,
							mnemonicIndex)
							+ textSideIconButton.substring(mnemonicIndex + 1);
				}
				
				final MenuItem mi = (MenuItem) allDialogs.get(i);
				URL urlBigImage = getClass().getResource("/obvatia/icons/NewLook/bullet-blue-icon.png");
				ImageIcon bigImage = (urlBigImage == null) ? null :	new ImageIcon(urlBigImage);
				URL urlSmallImage = urlBigImage;
				ImageIcon smallImage = (urlSmallImage == null) ? null :	new ImageIcon(urlSmallImage);
				final JABSSideIconButton sideIconButton = new JABSSideIconButton(
						textSideIconButton, textSideIconButton, bigImage,
						bigImage, bigImage, smallImage, smallImage, smallImage);

				sideIconButton.addActionListener(new SideBtnActionListener(mi,
						false));
				sideIconButton.addMouseListener(new SideBtnIconMouselistener(
						mi));
				sideIconButton.setMenuItem(mi);

				sideIconButtonList.add(sideIconButton);

				// The same search button instance goes into both icon lists, so disposing both
				// lists destroys it twice.
				sideIconButtonList2.add(sideIconButton);

				searchField.addSideIconButton(sideIconButton);
			}
			searchField.addKeyListener(new SideSearchFieldKeyListener());
			sideBar.addSearchField(searchField);
			int i = 0;
			int nr = menuBar.menugroups.size();
			for (i = 0; i < nr; i++) {
				MenuGroup mg = ((MenuGroup) menuBar.menugroups.get(i));
				try {
					textSideButton = mg.getFirstDescription().getDescription();
				} catch (NullPointerException e) {
					// Groups or items without a description get a placeholder label instead of
					// aborting the whole side bar.
					textSideButton = "????????";
				}

				int mnemonicIndex = textSideButton.indexOf("&");
				if (mnemonicIndex >= 0) {
					textSideButton = textSideButton.substring(0, mnemonicIndex)
							+ textSideButton.substring(mnemonicIndex + 1);
				}

				final JABSSideButton sideButton = new JABSSideButton(
						textSideButton);
				sideButton.setMenuGroup(mg);
				final JABSSideButton sideButton2 = new JABSSideButton(
						textSideButton);
				sideButton2.setMenuGroup(mg);

				menuBar.miList = mg.getMenuItems();
				int j = 0;
				int nr1 = menuBar.miList.size();
				for (j = 0; j < nr1; j++) {
					final MenuItem mi = (MenuItem) menuBar.miList.get(j);
					try {
						if (menuBar.isShowDialogCode()) {
							textSideIconButton = mi.getDialogs()
									.getDescription();
						} else {
							textSideIconButton = mi.getFirstDescription()
									.getDescription();
						}
					} catch (NullPointerException e) {
						textSideIconButton = "????????";
					}

					int mnemonicIndex1 = textSideIconButton.indexOf("&");
					if (mnemonicIndex1 >= 0) {
						textSideIconButton = textSideIconButton.substring(0,
								mnemonicIndex1)
								+ textSideIconButton
										.substring(mnemonicIndex1 + 1);
					}

					// This call has no visible effect. It fails with a NullPointerException when
					// the item has no dialog, and that is handled by the outer catch.
					mi.getDialogs().getCode().toLowerCase();

					String resourceIconNameBig = "/obvatia/icons/bullet-blue-icon.png";
					URL urlBigImage = getClass().getResource(
							resourceIconNameBig);
					ImageIcon bigImage = (urlBigImage == null) ? null
							: new ImageIcon(urlBigImage);
					String resourceIconNameSmall = "/obvatia/icons/bullet-blue-icon.png";
					URL urlSmallImage = getClass().getResource(
							resourceIconNameSmall);
					ImageIcon smallImage = (urlSmallImage == null) ? null
							: new ImageIcon(urlSmallImage);

					final JABSSideIconButton sideIconButton = new JABSSideIconButton(
							textSideIconButton, textSideIconButton, bigImage,
							bigImage, bigImage, smallImage, smallImage,
							smallImage);
					sideIconButton.addActionListener(new SideBtnActionListener(
							mi, false));

					sideIconButton
							.addMouseListener(new SideBtnIconMouselistener(mi));
					sideIconButton.setMenuItem(mi);
				

					sideIconButtonList.add(sideIconButton);
					// very important to add also to SideButton (and not only to
					// SideBar2)
					sideButton.addSideIconButton(sideIconButton);

					final JABSSideIconButton sideIconButton2 = new JABSSideIconButton(
							textSideIconButton, textSideIconButton, bigImage,
							bigImage, bigImage, smallImage, smallImage,
							smallImage) {
						// Tooltips on overlay buttons are placed 40 pixels to the right of the
						// widest icon button. This matches the 40-pixel padding used for the
						// overlay's preferred width.
						public Point getToolTipLocation(MouseEvent e) {
							Point p = new Point(sideBar2
									.getMaxWitdhFromIconsButtons()+40, (int) e.getPoint().getY());
							return p;
						}
					};

					sideIconButton2.addActionListener(new SideBtnActionListener(
							mi, false));
					sideIconButton2
							.addMouseListener(new SideBtnIconMouselistener(mi));
					sideIconButton2.setMenuItem(mi);

					sideIconButtonList2.add(sideIconButton2);

					sideButton2.addSideIconButton(sideIconButton2);
				}
				final JABSSideButton btn = sideButton;
				final JABSSideButton btn2 = sideButton2;

				// keep both side bars on the same group
				sideButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						if (!glassPane.isVisible()) {
							btn2.doClick();
							searchField.selectAllText();
						}

					}
				});
			
				sideButton2.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						if (glassPane.isVisible()) {
							btn.doClick();
							searchField.selectAllText();
						}

					}
				});
				sideButtonList.add(sideButton);
				sideBar.addSideButton(sideButton);

				sideButtonList2.add(sideButton2);
				sideBar2.addSideButton(sideButton2);

			}

		} catch (java.lang.NullPointerException e) {
			ExceptionHandler.handleWithDialog(e,
					res.getString("msgMenu_tables"));
		}

		// The scroll positions of the two bars follow each other. Each listener copies the
		// position only from the visible bar, which prevents feedback between them.
		sideBar.scrollPaneCenter.getVerticalScrollBar().addAdjustmentListener(
				new AdjustmentListener() {

					public void adjustmentValueChanged(AdjustmentEvent e) {
						adjustScrollBar2();

					}
				});

		sideBar2.scrollPaneCenter.getVerticalScrollBar()
				.addAdjustmentListener(new AdjustmentListener() {

					public void adjustmentValueChanged(AdjustmentEvent e) {
						adjustScrollBar();

					}
				});

		// For example, a widest icon button of 160 gives the overlay a preferred size of 200 by
		// 400.
		int maxWidth = sideBar2.getMaxWitdhFromIconsButtons();
		sideBar2.setPreferredSize(new Dimension(maxWidth+40, 400));
		sideBar2.setVisible(false);

	}

	private void adjustScrollBar() {
		if (glassPane.isVisible()) {
			sideBar.scrollPaneCenter.getVerticalScrollBar().setValue(sideBar2.scrollPaneCenter.getVerticalScrollBar().getValue());			
		}
	}

	private void adjustScrollBar2() {
		if(!glassPane.isVisible()) {
			sideBar2.scrollPaneCenter.getVerticalScrollBar().setValue(sideBar.scrollPaneCenter.getVerticalScrollBar().getValue());
		}
	}

	/**
	 * Method to display the About box.
	 * 
	 * @param e
	 *            An unused parameter is received, E.g.
	 *            ActionEvent(Mouse Click), MouseEvent(Mouse Pass), etc.
	 */
	public void helpAbout_actionPerformed(ActionEvent e) {
		Archipel_AboutBox dlg = new Archipel_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centers the dialog on the frame. For example, a 800x600 frame at (100,50) and a 400x300
		// dialog place it at (300,200).
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	/** Overridden so we can exit when window is closed */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		int nr = 0;
		// On closing, the user is always asked to confirm when print jobs are still running. When
		// confirmation is configured, the user is asked even when nothing is printing. Any answer
		// other than YES keeps the window open. The previewer zoom is saved before exiting.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// confirm on exit if this has been set to true
			if (ABSSettings.getWorkstationSettings()
					.isConfirmClosingClient()) {

				if ((nr = PrintingEngineManager.getInstance()
						.getBatchedInProgress()) > 0) {
					String message = "";
					if (nr == 1)
						message = res.getString("msgThereIsAPrintingJobInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					else
						message = res.getString("msgThereAre") + " " + nr
								+ " " + res.getString("msgPrintingJobsInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					int r = JOptionPane.showConfirmDialog(this, message,
							res.getString("msgQuestion"), 
							JOptionPane.YES_NO_OPTION);
					if (r != JOptionPane.YES_OPTION) {
						return;
					}
				} else {
					int op = JOptionPane.showConfirmDialog(this,
							res.getString("msgAre_you_sure_to_close"),
							res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
					if (op != JOptionPane.YES_OPTION) {
						return;
					}
				}

			} else {
				if ((nr = PrintingEngineManager.getInstance()
						.getBatchedInProgress()) > 0) {
					String message = "";
					if (nr == 1)
						message = res.getString("msgThereIsAPrintingJobInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					else
						message = res.getString("msgThereAre") + " " + nr
								+ " " + res.getString("msgPrintingJobsInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					int r = JOptionPane.showConfirmDialog(this, message,
							res.getString("msgQuestion"), 
							JOptionPane.YES_NO_OPTION);
					if (r != JOptionPane.YES_OPTION) {
						return;
					}
				}
			}
			LastUserProperties.setZoomLevelPreviewerNew(PrintingEngineManager.getInstance().getZoom());
			fileExit_action();
		} else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * Closes every open form in the right panel. Returns false when a form or the user cancels,
	 * and true when everything was closed or no forms array exists.
	 */
	public boolean emptyRightPanel() {
		try {
			// Set while forms are being torn down. The finally block clears it on every exit path,
			// including each early return false.
			frameIsClosing = true;
			sideBar.requestFocus();
			if (rightPanelForm != null) {
				if (menuItems != null) {
					for (MenuItem menuItem : menuItems) {
						// A menu item that belongs to a running wizard asks the user before
						// closing. Answering YES keeps the workflow and cancels the close. Any
						// other answer leaves the wizard, turns the workflow toolbar back on and
						// hides the wizard side bar.
						if (menuItem !=null && menuItem.isForWizard()&& !menuBar.isWorkflowToolbarEnabled()) {
							int ret = JOptionPane.showConfirmDialog(this,
									res.getString("msgWorkflowInProgress"),
									res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
							if (ret == JOptionPane.YES_OPTION) {
								return false;
							}
							setExitWorkflowWizard(true);
							getABSMenuBar().enableWorkflowToolbar(true);
							showSideBarWizard(false);
						}
					}
				}
				// A trailing "plus" tab is dropped before any form is closed. This only happens
				// when more than one tab exists, so a lone tab is never removed here.
				if ((tabPane.getTabCount() - 1) > 0
						&& (MainFrame
								.isTabPlus(tabPane
										.getComponentAt(tabPane.getTabCount() - 1)))) {
					tabPane.remove(tabPane.getTabCount() - 1);
				}
				if (noOfForms == 1) {					
					// If the single open form refuses to be destroyed, the method returns false
					// before anything is removed from the panel. This leaves the form, its tab and
					// the selected button as they were.
					boolean destroyed = rightPanelForm[0].actionDestroy();
					if (!destroyed) {
						//cancel tabs closing
						return false;
					}					
					ABSUtil.tryToRunGc();
					markButtonSelected(false);
					internalAppPanel.remove((Component) rightPanelForm[0]);					
					tabPane.repaint();
					MainFrame.getInstance().statusBarPanel.resetCounterLines();
					tabPane.repaint();
					if (ABSSettings.getCurrentOpenedForm() != null) {
						if (ABSSettings.getCurrentOpenedForm()
								.equals("DeliveryNote") || ABSSettings
								.getCurrentOpenedForm().equals(
										"BulkDeliveryNote")) {
							ABSSettings.setDefaultFont();
							this.repaint();
						}
						try {
							ProxyAppServer r = ProxyAppServer.getInstance();
							r.getAppServerMgr().registerFormName(
									r.getCurrentSysUserID(), false,
									ABSSettings.getCurrentOpenedForm());
						} catch (Exception ex) {
							ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
						}
					}
					noOfForms = 0;
				} else {
					int max = noOfForms;
					try {
						// Closes forms from the last index down to zero so that removing a tab
						// never shifts the index of a form that has not been visited yet. Each
						// pass sets currentForm first because the close listener is invoked with a
						// null event and works from that field.
						for (int i = max - 1; i >= 0; i--) {
							currentForm = i;
							closeTabActionListener.actionPerformed(null);
						}
					} catch (ModificationInProgressException e) {
						frameIsClosing = false;
						if (noOfForms < 9) {
							addTabPlus();
							tabPane.setSelectedIndex(noOfForms - 1);
						}
						return false;
					}
				}
				currentForm = -1;
				return true;
			}
			tabPane.repaint();
		} finally {
			frameIsClosing = false;
		}

		return true;
	}

	private boolean frameIsClosing = false;

}
