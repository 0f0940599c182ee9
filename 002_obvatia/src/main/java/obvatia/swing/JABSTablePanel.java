/*
 * An abstract panel that shows a table model in a JABSTable, with title labels, a header panel, a
 * footer and a tool bar whose standard buttons are chosen by configuration bits. Subclasses supply
 * the model, the data-entry window and the rows (initTableModel, createDataEntryDialog,
 * getCollection). The constructor calls their hooks in a fixed order: model, column model, grid,
 * buttons, header panel, tool bar buttons, tool panel, footer, configureTable and jbInit. Rows
 * arrive through populate, getCollection and populateRows, or page by page from a remote data
 * container; every change of selection or rows runs refreshToolbar and displayCounter. Grid
 * layouts and last selection criteria are kept per screen class and user in files under the static
 * path.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.swing.button.JABSAddButton;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSDeleteButton;
import obvatia.swing.button.JABSModifyButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A list of records (a table of a table model) with a tool bar to add, modify (or view), duplicate and
 * delete them in a data-entry window (createDataEntryDialog). A master table panel is a screen of the
 * main window; a child table panel lies inside a presentation object. The buttons shown come from the
 * configuration bits: 1 add, 2 modify, 4 delete, 8 duplicate, 16 inquiry, 32 refresh, 64 print.
 */
public abstract class JABSTablePanel extends JPanel implements EmbeddedPanelIC, IMasterTable, javax.swing.event.TableModelListener {

	/**
	 * The bits combine with |; for example, the no-argument constructor uses 1|2|4|8|0x40|0x100 =
	 * 0x14F.
	 */
	public static final int BTN_ADD = 1;
	public static final int BTN_MODIFY = 2;
	public static final int BTN_DELETE = 4;
	public static final int BTN_DUPLICATE = 8;
	/** the panel keeps the user's selection criteria */
	public static final int BTN_SELECTION_CRITERIA = 0x10;
	/**
	 * Asks createActionsAndButtons for the button that opens the grid-settings window.
	 */
	public static final int BTN_SHOW_COLUMNS = 0x20;
	public static final int BTN_PRINT = 0x40;
	/**
	 * Asks for a button that deletes every row after one confirmation.
	 */
	public static final int BTN_DELETE_ALL = 0x80;
	public static final int BTN_REFRESH = 0x100;

	/** folder of the user's settings files (column layouts) */
	protected static String path;

	protected ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

	/**
	 * Built by createGrid on the model and column model. Its view rows can differ from the model
	 * rows after sorting, so row numbers are converted both ways.
	 */
	protected JABSTable table;

	protected IABSTableModel tableModel;

	protected JABSScrollTablePane scrollPane;

	protected JPanel headerPanel;

	/**
	 * Made in the constructor from getToolBarButtons, or from the standard buttons only while the
	 * screen's own ones cannot be made yet.
	 */
	protected JABSScrollableToolBar toolBar;

	/**
	 * Each button stays null unless its configuration bit is set, so every use checks for null
	 * first.
	 */
	protected JABSButton btnAdd;
	protected JABSButton btnModify;
	protected JABSButton btnDelete;
	protected JABSButton btnDuplicate;
	protected JABSButton btnPrint;
	protected JABSButton btnShowColumns;
	protected JABSButton btnDeleteAll;
	/** reads the rows again with the user's last selection criteria of the screen */
	protected JABSButton btnChooseSelection;

	/** window of the show-columns button, made when first asked for */
	protected JABSGridSettingsNew customizeTableDialog;

	/** action of the delete button */
	protected AbstractAction actionDelete;

	/** action of the show-columns button; a screen may put its own in its place */
	protected AbstractAction actionShowColumns;

	/** name of the grid view (column layout) the grid shows, null for the default one */
	protected String currentGridView;

	/** lock the screens take while they reload the rows */
	protected final Object myFlag = new Object();

	/** the first row is selected after the rows are loaded */
	protected boolean selectFirstLineAfterPopulate = true;

	/** rows read at a time from a remote data container, 0 for the user's setting */
	protected int numberOfRecordsPerPage = 0;

	/** panel of the header where screens add their own fields and buttons */
	protected JPanel addToolPanel;

	protected TableColumnModel tableColumnModel;

	/** the rows on the server, read page by page (null: all rows are in the model) */
	protected obvatia.dto.util.DTORemoteDataContainerInfo remoteDataContainer;

	protected boolean noRemoteDataContainer = true;

	/** number of records of the selection (on the server for a remote data container) */
	protected int totalNoOfRecords = 0;

	/** read the rows of a remote data container page by page */
	protected boolean fetchOnePage = true;

	protected JABSButton btnRefresh;
	protected JABSButton btnLoadMore;
	protected JABSButton btnLoadAll;

	/** panel under the table (for the footer of sums) */
	protected JPanel footerPanel;

	/** the footer: a header row under the table that shows the footer values of the columns */
	protected javax.swing.table.JTableHeader footer;

	/** the user logged on */
	protected obvatia.bl.applicationaccess.SysUserProfile currentUser;

	/**
	 * Only a master panel registers itself on its table and writes the row counter to the status
	 * bar.
	 */
	protected boolean isMaster;
	/**
	 * The bit mask that createActionsAndButtons and ModifyOrInquiryAction read.
	 */
	protected int currentConfig;
	protected boolean sortOnFirstColumn = true;

	/**
	 * 0 means the panel may write. Any other value keeps modify working for viewing, but disables
	 * add, delete and duplicate.
	 */
	protected int accessLevel = 0;

	/**
	 * Starts empty rather than null, so the labels and withCounter always get text.
	 */
	protected String title = "";

	/** title printed above the grid; the panel's title when none was set */
	protected String reportTitle;

	/** dialog code of the form the panel belongs to (see getFormName) */
	protected String formName;

	/** mode the panel was set to, 0 to follow the parent presentation object */
	protected int mode = 0;

	protected DataEntryFormIC dataEntryDialog;

	protected JABSPresentationObjectGeneric parentPresentationObject;

	protected PersistentObject parentObject;

	protected SelectionCriteria currentSelectionCriteria;

	/**
	 * When false, deleting only removes rows from the table, and deleteRecord is not called.
	 */
	protected boolean delFromDatabase = true;

	protected boolean displayCounterInStatusBar = true;

	protected JTabbedPane parentTabbedPane;

	/**
	 * -1 until setParentTabbedPane gives the panel's tab; setTitle only renames a tab with a valid
	 * index.
	 */
	protected int tabIndex = -1;

	/** label above the header panel that shows the title */
	protected JABSFaddingLabel titleLabel;

	/**
	 * label below the header panel: its text and, when asked, the number of rows; made before the
	 * constructor's body, as screens hide it while they build their header panel
	 */
	protected JABSFaddingLabel innerTitleLabel = new JABSFaddingLabel();

	/**
	 * Null means the label below the header panel shows the title.
	 */
	protected String innerFaddingLabelText;

	protected boolean showCounterOnInnerTitleLabel = true;

	/** false once a screen hides the label below the header panel */
	protected boolean showInnerTitleLabel = true;

	/** the rows are read with every column, not only the visible ones */
	protected boolean loadAllColumns = false;

	/** the selection criteria read from the user's settings by restoreLastSelectionCriteriaFromDB */
	protected SelectionCriteria selectionCriteriaFromDB;

	public JABSTablePanel() {
		// A master panel with add, modify, delete, duplicate, print and refresh.
		this(true, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_DUPLICATE | BTN_PRINT | BTN_REFRESH);
	}

	public JABSTablePanel(boolean isMaster, int currentConfig) {
		this(isMaster, currentConfig, false, true);
	}

	public JABSTablePanel(boolean isMaster, int currentConfig, boolean unused) {
		this(isMaster, currentConfig, unused, true);
	}

	public JABSTablePanel(boolean isMaster, int currentConfig, boolean unused, boolean sortOnFirstColumn) {
		this(isMaster, currentConfig, unused, sortOnFirstColumn, false, false);
	}

	public JABSTablePanel(boolean isMaster, int currentConfig, boolean unused, boolean sortOnFirstColumn, boolean unused2) {
		this(isMaster, currentConfig, unused, sortOnFirstColumn, unused2, false);
	}

	public JABSTablePanel(boolean isMaster, int currentConfig, boolean unused, boolean sortOnFirstColumn, boolean unused2, boolean unused3) {
		super(new BorderLayout());
		this.isMaster = isMaster;
		this.currentConfig = currentConfig;
		this.sortOnFirstColumn = sortOnFirstColumn;
		// The model and the column model must exist before createGrid, which builds the table on
		// both.
		this.tableModel = this.initTableModel();
		this.tableColumnModel = this.initTableColumnModel();
		this.createGrid();
		// Only a master table registers this panel on its table.
		if (isMaster) {
			this.table.setMasterTable(this);
		}
		this.headerPanel = new JPanel(new BorderLayout());
		this.addToolPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
		// The buttons are made before createHeaderPanel and getToolBarButtons, which read them.
		this.createActionsAndButtons();
		// the screens' own buttons may read what their header panel sets, and their tool panel what
		// their buttons set
		this.createHeaderPanel();
		boolean toolBarBuilt = true;
		ArrayList buttons;
		try {
			buttons = this.getToolBarButtons();
		} catch (NullPointerException e) {
			// the screen's buttons read its own fields, which are set only after this constructor:
			// they are made at the first call after its construction (completeToolBar)
			toolBarBuilt = false;
			// The standard buttons alone fill the tool bar for now; toolBarPending, set at the end
			// of the constructor, later lets completeToolBar add the screen's full list.
			buttons = this.getButtonsToolBarStandard();
		}
		this.toolBar = new JABSScrollableToolBar(buttons);
		// The tool bar is registered to hear setting changes.
		ABSSettings.getInstance().addABSSettingsListener(this.toolBar);
		this.createAddToolPanel();
		// the screens may have made a header panel or tool panel of their own
		// (or none: a screen that shows no header controls leaves its header panel null)
		if (this.addToolPanel != null && this.addToolPanel.getParent() == null && this.headerPanel != null) {
			if (this.headerPanel.getLayout() instanceof BorderLayout) {
				// under the screen's own header controls, if it put them in the centre
				BorderLayout bl = (BorderLayout) this.headerPanel.getLayout();
				// Example: a screen that put its controls in CENTER gets the tool panel in SOUTH,
				// below them; otherwise the tool panel takes CENTER.
				this.headerPanel.add(this.addToolPanel, bl.getLayoutComponent(BorderLayout.CENTER) == null ? BorderLayout.CENTER : BorderLayout.SOUTH);
			} else {
				this.headerPanel.add(this.addToolPanel);
			}
		}
		// The label is made only after the header hooks ran. A title set inside them reaches the
		// label here, since setTitle skips the label while it is null.
		this.titleLabel = new JABSFaddingLabel(this.title);
		JPanel north = new JPanel(new BorderLayout());
		north.add(this.titleLabel, BorderLayout.NORTH);
		// Without a header panel of its own, the tool panel alone fills the header position.
		JPanel header = this.headerPanel != null ? this.headerPanel : this.addToolPanel;
		if (header != null) {
			north.add(header, BorderLayout.CENTER);
		}
		north.add(this.innerTitleLabel, BorderLayout.SOUTH);
		this.add(north, BorderLayout.NORTH);
		// The counter and the title texts can be worked out only once both labels exist.
		this.refreshInnerTitleLabel();
		this.createFooterPanel();
		JPanel center = new JPanel(new BorderLayout());
		center.add(this.scrollPane, BorderLayout.CENTER);
		// a screen may leave the footer out (its createFooterPanel makes none)
		if (this.footerPanel != null) {
			center.add(this.footerPanel, BorderLayout.SOUTH);
		}
		this.add(center, BorderLayout.CENTER);
		this.add(this.toolBar, BorderLayout.SOUTH);
		// configureTable runs once the table sits in its scroll pane and before the listeners
		// below are added.
		this.configureTable();
		this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events while the selection is still adjusting are skipped, so a mouse drag
				// refreshes the buttons only once.
				if (!e.getValueIsAdjusting()) {
					JABSTablePanel.this.refreshToolbar();
				}
			}
		});
		this.table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the row only while a modify button exists and is enabled;
				// without BTN_MODIFY a double click does nothing.
				if (e.getClickCount() == 2 && JABSTablePanel.this.btnModify != null && JABSTablePanel.this.btnModify.isEnabled()) {
					new ModifyOrInquiryAction().actionPerformed(null);
				}
			}
		});
		// Model changes reach tableChanged, which keeps the selection, buttons and counter in
		// step.
		this.tableModel.addTableModelListener(this);
		this.jbInit();
		this.refreshButtons();
		// The flag is set last, after this constructor's own refreshButtons, so that call does not
		// try to make the screen's buttons while the screen's fields are still unset.
		this.toolBarPending = !toolBarBuilt;
	}

	/**
	 * Makes the panel under the table (footerPanel), where the footer line of the columns goes;
	 * screens make their own footer (buttons, totals) here.
	 */
	protected void createFooterPanel() {
		// A BorderLayout panel, into whose centre addFooter puts the footer row.
		this.footerPanel = new JPanel(new BorderLayout());
	}

	/** the screen's own tool bar buttons are still to be made (see the constructor) */
	private boolean toolBarPending;

	/**
	 * Makes the tool bar with the screen's own buttons once its fields are set, for a screen whose
	 * buttons could not be made in the constructor.
	 */
	private void completeToolBar() {
		// The flag is cleared before the buttons are added, so the refreshButtons below, which
		// calls this method again, does not add them twice.
		if (this.toolBarPending) {
			this.toolBarPending = false;
			this.toolBar.addButtonsToolBar(this.getToolBarButtons(), true);
			this.refreshButtons();
		}
	}

	@Override
	public void addNotify() {
		// Runs when the panel joins a displayable container, so the screen's own buttons are there
		// before the panel is first shown.
		this.completeToolBar();
		super.addNotify();
	}

	/**
	 * Builds the screen's own parts of the panel (called at the end of the construction); none by
	 * default.
	 */
	protected void jbInit() {
	}

	/**
	 * The rows of the model changed: the buttons and the counter follow them.
	 */
	public void tableChanged(javax.swing.event.TableModelEvent e) {
		// this listener runs before the table drops a selection whose row the model no longer holds:
		// such a row counts as no selection
		int row = this.getSelectedModelRow();
		// Example: the model drops from 10 rows to 3 while view row 7 is selected; the converted
		// row falls out of range, so the selection is cleared before the buttons are refreshed.
		if (this.table.getSelectedRow() >= 0 && (row < 0 || row >= this.tableModel.getRowCount())) {
			this.table.clearSelection();
		}
		this.refreshToolbar();
		this.displayCounter();
	}

	/**
	 * Closes the panel: it is destroyed when it allows it; false when it stays.
	 */
	public boolean actionClose() {
		// Closing also destroys the data-entry window, and fails when that window refuses.
		return this.actionDestroy();
	}

	/**
	 * Makes the grid (createJustGrid) with its headers and first sorting, and the scroll pane
	 * around it.
	 */
	protected void createGrid() {
		this.createJustGrid();
		// The saved layout is restored first, so the first-column sort below uses the column the
		// user placed first.
		this.restoreDefaultGridInfo();
		this.table.setParentPanel(this);
		TableColumnModel tcm = this.table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			// Only headers with no value take the model's column name.
			if (tc.getHeaderValue() == null) {
				tc.setHeaderValue(this.tableModel.getColumnName(tc.getModelIndex()));
			}
		}
		if (this.sortOnFirstColumn && this.tableModel.getColumnCount() > 0) {
			// Sorts on the model index of the first shown column, and only when the model has
			// columns.
			this.table.addSortCriteria(tcm.getColumnCount() > 0 ? tcm.getColumn(0).getModelIndex() : 0, true, false);
		}
		this.scrollPane = new JABSScrollTablePane(this.table);
	}

	/**
	 * Makes the table of the grid on the table model and the column model of the panel.
	 */
	protected void createJustGrid() {
		this.table = new JABSTable(this.tableModel, this.tableColumnModel);
	}

	/**
	 * Whether the row is shown in bold; none is by default.
	 */
	protected boolean isRowShowInBold(int row) {
		return false;
	}

	/**
	 * Table of a panel's grid that keeps the first row in view when the rows are loaded.
	 */
	protected class JABSTablePanelTable extends JABSTable {

		/**
		 * A panel gets this table by building one in its own createJustGrid; the default
		 * createJustGrid builds a plain JABSTable.
		 */
		public JABSTablePanelTable(javax.swing.table.TableModel dm, TableColumnModel cm) {
			super(dm, cm);
		}

		/**
		 * Whether the first row is scrolled into view after the rows are loaded.
		 */
		protected boolean isShowingFirstRow() {
			// populateRows scrolls back to the first row only for this table class.
			return true;
		}
	}

	public static void setPath(String folder) {
		// One folder for all panels. It must be set before panels are built, because the
		// constructor already reads the saved grid layout from it.
		path = folder;
	}

	public static String getPath() {
		return path;
	}

	// ********** what the screens give **********

	protected abstract IABSTableModel initTableModel();

	/**
	 * The columns shown (null: every column of the model that it shows).
	 */
	protected TableColumnModel initTableColumnModel() {
		return null;
	}

	/**
	 * The window that adds, modifies or shows a row.
	 */
	protected abstract DataEntryFormIC createDataEntryDialog() throws Exception;

	/**
	 * The objects that match the conditions (null: the rows stay as they are).
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// Null makes populate leave the current rows as they are.
		return null;
	}

	/**
	 * Deletes the record with the ID on the server.
	 */
	public void deleteRecord(long id) throws Exception {
	}

	protected void configureTable() {
	}

	protected void createHeaderPanel() {
	}

	protected void createAddToolPanel() {
	}

	/**
	 * Enables or disables the controls of the header panel.
	 */
	protected void setHeaderControlsEnabled(boolean enabled) {
		// Only direct children are switched; Swing does not pass setEnabled on to the controls
		// inside a nested panel.
		for (int i = 0; i < this.headerPanel.getComponentCount(); i++) {
			this.headerPanel.getComponent(i).setEnabled(enabled);
		}
	}

	/**
	 * Makes the standard buttons of the configuration.
	 */
	protected void createActionsAndButtons() {
		// Each button is made only when its bit is set; otherwise its field stays null.
		if ((this.currentConfig & BTN_ADD) != 0) {
			this.btnAdd = new JABSAddButton();
			this.btnAdd.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					try {
						// a new parent takes its screen's fields first: its lines read them (currency, type, priority)
						if (JABSTablePanel.this.isParentNew()) {
							// The screen's fields are copied into the new parent object before the
							// window opens.
							JABSTablePanel.this.parentPresentationObject.mapScreenToObject(JABSTablePanel.this.parentPresentationObject.getCurrentObject());
						}
						// A refusal from actionsBeforeAdd keeps the window closed; otherwise it
						// opens in mode 1, add.
						if (JABSTablePanel.this.actionsBeforeAdd()) {
							JABSTablePanel.this.openDialogHandled(1);
						}
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
				}
			});
		}
		if ((this.currentConfig & BTN_MODIFY) != 0) {
			this.btnModify = new JABSModifyButton();
			this.btnModify.addActionListener(new ModifyOrInquiryAction());
		}
		if ((this.currentConfig & BTN_DUPLICATE) != 0) {
			this.btnDuplicate = new JABSButton(false, "btnDuplicate", "Duplicate.gif");
			this.btnDuplicate.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Duplicating opens mode 4, and only when a row is selected.
						if (JABSTablePanel.this.actionsBeforeDuplicate()) {
							JABSTablePanel.this.openDialogFromExistingRow(4);
						}
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
				}
			});
		}
		if ((this.currentConfig & BTN_REFRESH) != 0) {
			this.btnRefresh = new JABSButton(false, "btnRefresh", "Refresh.gif");
			this.btnRefresh.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JABSTablePanel.this.actionRefresh();
				}
			});
		}
		// The load buttons are always made but stay hidden until refreshLoadAllBtn finds a remote
		// data container.
		this.btnLoadMore = new JABSButton(false, "btnLoadMore", "LoadMore.gif");
		this.btnLoadMore.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JABSTablePanel.this.actionLoadRows(false);
			}
		});
		this.btnLoadAll = new JABSButton(false, "btnLoadAll", "LoadAll.gif");
		this.btnLoadAll.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JABSTablePanel.this.actionLoadRows(true);
			}
		});
		this.btnLoadMore.setVisible(false);
		this.btnLoadAll.setVisible(false);
		if ((this.currentConfig & BTN_PRINT) != 0) {
			// createPrintButton may be overridden; the listener is added after it, so a screen's
			// own print button also prints with the print dialog.
			this.createPrintButton();
			this.btnPrint.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JABSTablePanel.this.actionPrint(true);
				}
			});
		}
		if ((this.currentConfig & BTN_SHOW_COLUMNS) != 0) {
			this.btnShowColumns = new JABSButton(false, "btnShowColumns", "ShowColumns.gif");
			this.actionShowColumns = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// The window is built on the first click and reused after that.
					if (JABSTablePanel.this.customizeTableDialog == null) {
						JABSTablePanel.this.customizeTableDialog = new JABSGridSettingsNew(JABSTablePanel.this, JABSTablePanel.this.getTitle(),
								JABSTablePanel.this.getClass().getName(), (JABSTablePanel.this.currentConfig & BTN_SELECTION_CRITERIA) != 0,
								JABSTablePanel.this.getCurrentGridView());
					}
					JABSTablePanel.this.customizeTableDialog.setVisible(true);
				}
			};
			this.btnShowColumns.addActionListener(this.actionShowColumns);
		}
		if ((this.currentConfig & BTN_SELECTION_CRITERIA) != 0) {
			this.btnChooseSelection = new JABSButton(false, "btnChooseSelection", "ChooseSelection.gif");
			this.btnChooseSelection.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JABSTablePanel.this.populateLastSelectionCriteria();
				}
			});
		}
		if ((this.currentConfig & BTN_DELETE_ALL) != 0) {
			this.btnDeleteAll = new JABSButton(false, "btnDeleteAll", "DeleteAll.gif");
			this.btnDeleteAll.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JABSTablePanel.this.actionDeleteAll();
				}
			});
		}
		if ((this.currentConfig & BTN_DELETE) != 0) {
			this.btnDelete = new JABSDeleteButton();
			// The delete action is kept in a field so that other bindings can run the same action.
			this.actionDelete = new DeleteAction(this);
			this.btnDelete.addActionListener(this.actionDelete);
		}
	}

	/**
	 * The buttons of the tool bar: the standard ones, then the screen's own.
	 */
	protected ArrayList getToolBarButtons() {
		// The tool bar shows the buttons in this order: standard, load, special, then others; null
		// lists are skipped.
		ArrayList buttons = new ArrayList();
		ArrayList standard = this.getButtonsToolBarStandard();
		if (standard != null) {
			buttons.addAll(standard);
		}
		ArrayList load = this.getButtonsToolBarLoad();
		if (load != null) {
			buttons.addAll(load);
		}
		ArrayList special = this.getButtonsToolBarSpecial();
		if (special != null) {
			buttons.addAll(special);
		}
		ArrayList others = this.getButtonsToolBarOthers();
		if (others != null) {
			buttons.addAll(others);
		}
		return buttons;
	}

	/**
	 * The standard buttons of the tool bar that the configuration asks for.
	 */
	protected ArrayList<JABSButton> getButtonsToolBarStandard() {
		// The standard buttons appear in this fixed order, whatever the order of their bits.
		ArrayList<JABSButton> buttons = new ArrayList<JABSButton>();
		if (this.btnAdd != null) {
			buttons.add(this.btnAdd);
		}
		if (this.btnModify != null) {
			buttons.add(this.btnModify);
		}
		if (this.btnDuplicate != null) {
			buttons.add(this.btnDuplicate);
		}
		if (this.btnDelete != null) {
			buttons.add(this.btnDelete);
		}
		if (this.btnDeleteAll != null) {
			buttons.add(this.btnDeleteAll);
		}
		if (this.btnChooseSelection != null) {
			buttons.add(this.btnChooseSelection);
		}
		if (this.btnShowColumns != null) {
			buttons.add(this.btnShowColumns);
		}
		if (this.btnPrint != null) {
			buttons.add(this.btnPrint);
		}
		if (this.btnRefresh != null) {
			buttons.add(this.btnRefresh);
		}
		return buttons;
	}

	/**
	 * Buttons of the screen shown after the standard ones.
	 */
	protected ArrayList getButtonsToolBarSpecial() {
		return null;
	}

	/**
	 * More buttons of the screen, shown after the special ones; the screens add theirs to this list.
	 */
	protected ArrayList<JABSButton> getButtonsToolBarOthers() {
		// A new list on each call; a screen adds its own buttons to it.
		return new ArrayList<JABSButton>();
	}

	/**
	 * A data-entry window of the panel opened: the panel waits for it.
	 */
	public void dialogOpened() {
		// While a data-entry window is open, the whole tool bar and the table are disabled, so the
		// selected row cannot change under the window.
		this.toolBar.setEnableAllButtons(false);
		this.table.setEnabled(false);
	}

	public void dialogClosed() {
		this.table.setEnabled(true);
		// The buttons are all enabled again first, and refreshToolbar then applies the selection
		// and access rules once more.
		this.toolBar.setEnableAllButtons(true);
		this.refreshToolbar();
	}

	/**
	 * Stores every row of the panel (children of the parent record) on the server: new rows are
	 * created, changed ones stored, through the data-entry window's presentation object.
	 */
	public void saveAllLines() {
		try {
			// The window is made on first use and reused after that.
			if (this.dataEntryDialog == null) {
				this.dataEntryDialog = this.createDataEntryDialog();
			}
			// Only a JDataEntryDialog has a presentation object; with any other window nothing is
			// saved.
			if (!(this.dataEntryDialog instanceof JDataEntryDialog)) {
				return;
			}
			JABSPresentationObjectGeneric po = ((JDataEntryDialog) this.dataEntryDialog).getPresentationObject();
			for (Iterator it = this.tableModel.getDataArray().iterator(); it.hasNext();) {
				Object obj = it.next();
				if (!(obj instanceof PersistentObject)) {
					continue;
				}
				po.setCurrentObject((PersistentObject) obj);
				// The flag chooses the call: 'I' create, 'U' store, 'D' remove; rows with any
				// other flag are skipped. The first failure ends the loop and is reported.
				char flag = ((PersistentObject) obj).getDbFlag();
				if (flag == 'I') {
					po.create();
				} else if (flag == 'U') {
					po.store();
				} else if (flag == 'D') {
					po.remove();
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Enables the buttons for the selection and the access level.
	 */
	public void refreshButtons() {
		// The screen's pending buttons are made first, so the enabling below reaches them.
		this.completeToolBar();
		this.enableDisableToolbarButtons();
	}

	/**
	 * Enables the tool bar buttons for the access level and the selected row; the screens enable
	 * their own buttons after the standard ones.
	 */
	protected void enableDisableToolbarButtons() {
		// Example: with accessLevel 1 and a selected row, modify is enabled (it then opens for
		// viewing), while add, delete and duplicate are disabled.
		boolean rowSelected = this.getSelectedModelRow() >= 0;
		boolean writable = this.accessLevel == 0;
		if (this.btnAdd != null) {
			this.btnAdd.setEnabled(writable);
		}
		if (this.btnModify != null) {
			this.btnModify.setEnabled(rowSelected);
		}
		if (this.btnDelete != null) {
			this.btnDelete.setEnabled(rowSelected && writable);
		}
		if (this.btnDuplicate != null) {
			this.btnDuplicate.setEnabled(rowSelected && writable);
		}
	}

	/**
	 * Refreshes the tool bar after a change of the selection or the rows (the screens add theirs to
	 * it): the standard buttons, then the screen's refreshButtons.
	 */
	protected void refreshToolbar() {
		// Screens override this to enable their own buttons after calling it.
		this.refreshButtons();
	}

	/**
	 * With readOnly the buttons that change rows (add, delete, delete all, duplicate) are disabled;
	 * without it the buttons follow the selection, the access level and the screen's own rules
	 * (refreshToolbar) again. A screen's refreshToolbar ends with this call: the buttons its rules
	 * set there stay.
	 */
	public void adjustToolbarButtons(boolean readOnly) {
		if (!readOnly) {
			// A screen's refreshToolbar ends with adjustToolbarButtons(false), which would
			// otherwise call refreshToolbar again without end; the flag cuts off that cycle.
			if (!this.adjustingToolbar) {
				this.adjustingToolbar = true;
				try {
					this.refreshToolbar();
				} finally {
					this.adjustingToolbar = false;
				}
			}
			if (this.btnDeleteAll != null) {
				// Delete all needs write access and at least one row.
				this.btnDeleteAll.setEnabled(this.accessLevel == 0 && this.tableModel.getRowCount() > 0);
			}
			return;
		}
		// Read only: the buttons that change rows are disabled, while modify keeps its state.
		JABSButton[] buttons = { this.btnAdd, this.btnDelete, this.btnDeleteAll, this.btnDuplicate };
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].setEnabled(false);
			}
		}
	}

	/** set while adjustToolbarButtons runs the panel's refreshToolbar */
	private boolean adjustingToolbar;

	/**
	 * Sets the access level of the panel, then the buttons as adjustToolbarButtons(boolean) does;
	 * a level other than 0 also makes the panel read only.
	 */
	public void adjustToolbarButtons(boolean readOnly, int accessLevel) {
		this.accessLevel = accessLevel;
		// Example: adjustToolbarButtons(false, 2) stores level 2 and still takes the read-only
		// path.
		this.adjustToolbarButtons(readOnly || accessLevel != 0);
	}

	public void setEnabledAddButton(boolean enabled) {
		if (this.btnAdd != null) {
			this.btnAdd.setEnabled(enabled);
		}
	}

	// ********** rows **********

	public JABSTable getTable() {
		return this.table;
	}

	public IABSTableModel getTableModel() {
		return this.tableModel;
	}

	/**
	 * Model row of the selected row, -1 if none.
	 */
	public int getSelectedModelRow() {
		int viewRow = this.table.getSelectedRow();
		// The selection is held in view rows; sorting can make the view row differ from the model
		// row.
		return viewRow < 0 ? -1 : this.table.convertViewRowToModelRow(viewRow);
	}

	/**
	 * The object of the selected row, null if none.
	 */
	public Object getSelectedObject() {
		int row = this.getSelectedModelRow();
		return row < 0 ? null : this.tableModel.getObjectAt(row);
	}

	/**
	 * Selects the row of the model.
	 */
	public void setSelectedModelIndex(int modelRow) {
		int viewRow = this.table.convertModelRowToViewRow(modelRow);
		// A model row with no view row, as conversion reports with a negative value, selects
		// nothing.
		if (viewRow >= 0) {
			this.table.setRowSelectionInterval(viewRow, viewRow);
			this.table.scrollRectToVisible(this.table.getCellRect(viewRow, 0, true));
		}
	}

	/**
	 * The standard button of the configuration bit (1 add, 2 modify, 4 delete, 8 duplicate, 0x20 show
	 * columns, 0x40 print, 0x80 delete all, 0x100 refresh),
	 * null if the panel has none.
	 */
	public JABSButton getButtonForOption(int option) {
		// The pending screen buttons are made first. BTN_SELECTION_CRITERIA, like any other value,
		// gives null here.
		this.completeToolBar();
		switch (option) {
		case BTN_ADD:
			return this.btnAdd;
		case BTN_MODIFY:
			return this.btnModify;
		case BTN_DELETE:
			return this.btnDelete;
		case BTN_DUPLICATE:
			return this.btnDuplicate;
		case BTN_PRINT:
			return this.btnPrint;
		case BTN_SHOW_COLUMNS:
			return this.btnShowColumns;
		case BTN_DELETE_ALL:
			return this.btnDeleteAll;
		case BTN_REFRESH:
			return this.btnRefresh;
		default:
			return null;
		}
	}

	/**
	 * Hides the tool bar (the panel is used as a plain list).
	 */
	public void setNoToolBar() {
		this.completeToolBar();
		// The screen's buttons are added first, so they are hidden with the rest of the tool bar.
		this.toolBar.setVisible(false);
	}

	/**
	 * The persistent object of a row: the row itself, or for a row of values the object with its ID.
	 */
	public PersistentObject mapToPersistentObject(Object row) {
		if (row instanceof PersistentObject) {
			return (PersistentObject) row;
		}
		// A row that is a List starting with a Number is read as an ID; for example [42, "Name"]
		// gives a PersistentObject with ID 42. Empty lists and other rows give null.
		if (row instanceof java.util.List && !((java.util.List) row).isEmpty() && ((java.util.List) row).get(0) instanceof Number) {
			return new PersistentObject(((Number) ((java.util.List) row).get(0)).longValue());
		}
		return null;
	}

	/**
	 * Opens the data-entry window for the selected row in the mode (2 modify, 3 inquiry, 4 duplicate).
	 */
	protected void openDialogFromExistingRow(int mode) throws Exception {
		// Without a selected row nothing opens.
		if (this.getSelectedModelRow() >= 0) {
			this.openDialog(mode);
		}
	}

	/**
	 * Binds the action to the button and to the key (in the whole window).
	 */
	public static void linkActionToButton(javax.swing.Action action, JABSButton button, javax.swing.KeyStroke keyStroke) {
		button.addActionListener(action);
		if (keyStroke != null) {
			// the key works anywhere in the button's window
			String name = button.getClass().getName() + "@" + System.identityHashCode(button);
			// The binding name is built from the button's class and identity hash.
			// WHEN_IN_FOCUSED_WINDOW lets the key work while any component of the window has
			// focus, and binding the same button again replaces the earlier entry.
			button.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
			button.getActionMap().put(name, action);
		}
	}

	/** Links the key to the action while the grid of the panel has the focus. */
	public void linkActionToTable(javax.swing.AbstractAction action, javax.swing.KeyStroke keyStroke) {
		String name = action.getClass().getName() + "@" + System.identityHashCode(action);
		// WHEN_FOCUSED makes the key work only while the table itself has the focus.
		this.table.getInputMap(WHEN_FOCUSED).put(keyStroke, name);
		this.table.getActionMap().put(name, action);
	}

	public SelectionCriteria getCurrentSelectionCriteria() {
		return this.currentSelectionCriteria;
	}

	public void setNoRemoteDataContainer(boolean noRemoteDataContainer) {
		this.noRemoteDataContainer = noRemoteDataContainer;
	}

	public boolean isNoRemoteDataContainer() {
		return this.noRemoteDataContainer;
	}

	/**
	 * Ends the editing of a cell, keeping the value typed.
	 */
	public void cancelEditing() {
		if (this.table.isEditing()) {
			// stopCellEditing commits the value being edited before editing ends.
			this.table.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * The parent record as set, without asking the parent presentation object.
	 */
	public PersistentObject getParentObjectSimple() {
		return this.parentObject;
	}

	/**
	 * The frame the panel is shown in; null while it is not in a frame yet (subclasses read that as "still being built").
	 */
	public java.awt.Frame getParentFrame() {
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
		return w instanceof java.awt.Frame ? (java.awt.Frame) w : null;
	}

	/**
	 * The mode of the parent presentation object (0 without one).
	 */
	public int getMode() {
		// A mode set on the panel wins over the parent's; 0 defers to the parent presentation
		// object.
		if (this.mode != 0) {
			return this.mode;
		}
		return this.parentPresentationObject == null ? 0 : this.parentPresentationObject.getMode();
	}

	/**
	 * Sets the mode of the panel itself (1 add, 2 modify, 3 inquiry), in place of its parent's.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isDelFromDatabase() {
		return this.delFromDatabase;
	}

	/**
	 * The lines printed above the grid (the selections of the screen); none by default.
	 */
	protected ArrayList getHeaderForPrint() {
		return null;
	}

	/**
	 * Prints the grid as shown, with the title and the header lines; with the print dialog when asked.
	 */
	/** Prints the grid, asking for the printer first. */
	public void actionPrint() {
		this.actionPrint(true);
	}

	public void actionPrint(boolean showPrintDialog) {
		// The report title wins over the panel title.
		String printTitle = this.reportTitle != null ? this.reportTitle : this.title;
		StringBuffer headerText = new StringBuffer(printTitle == null ? "" : printTitle);
		ArrayList header = this.getHeaderForPrint();
		if (header != null) {
			for (Iterator it = header.iterator(); it.hasNext();) {
				ABSPrintGridHeaderRow row = (ABSPrintGridHeaderRow) it.next();
				// Each header row adds its label and value to the same line, separated by two
				// spaces.
				headerText.append("  ").append(row.getLabel()).append(' ').append(row.getValueText());
			}
		}
		try {
			// MessageFormat treats ' as a quote character, so each one is doubled to print as
			// written. "{0}" prints the page number in the footer, and FIT_WIDTH shrinks the
			// columns to the page width.
			this.table.print(javax.swing.JTable.PrintMode.FIT_WIDTH, new java.text.MessageFormat(headerText.toString().replace("'", "''")),
					new java.text.MessageFormat("{0}"), showPrintDialog, null, true);
		} catch (java.awt.print.PrinterException e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Writes the grid as shown to a CSV file the user chooses (in the user's reports folder).
	 */
	public void exportTableToFile() {
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(ABSPrintGrid.getPathReports());
		// Characters other than letters, digits, _ and - become _, so "Orders 2/3" gives
		// "Orders_2_3.csv"; an empty title gives "export.csv". Without a reports folder the
		// current directory is used.
		chooser.setSelectedFile(new java.io.File(ABSPrintGrid.getPathReports() == null ? "." : ABSPrintGrid.getPathReports(),
				(this.title == null || this.title.length() == 0 ? "export" : this.title.replaceAll("[^A-Za-z0-9_-]", "_")) + ".csv"));
		if (chooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			new ABSPrintGrid(this.table, this.getHeaderForPrint()).writeCsv(chooser.getSelectedFile());
		} catch (java.io.IOException e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * ID of the selected row, 0 if none.
	 */
	public long getSelectedID() {
		int row = this.getSelectedModelRow();
		// The model's row ID is returned; no selection gives 0.
		return row < 0 ? 0 : this.tableModel.getRowID(row);
	}

	/**
	 * Reads the rows again with the last conditions.
	 */
	public void populate() {
		this.populate(this.currentSelectionCriteria);
	}

	public void populate(SelectionCriteria conditions) {
		// The criteria are kept even when null. They are written as the user's last criteria only
		// with the BTN_SELECTION_CRITERIA bit and non-null criteria.
		this.currentSelectionCriteria = conditions;
		if ((this.currentConfig & BTN_SELECTION_CRITERIA) != 0 && conditions != null) {
			this.storeLastSelectionCriteria(conditions);
		}
		try {
			// the criteria carry the columns the table shows: the delegates join only the tables of those
			Collection c = this.getCollection(this.encapsulateIndexes(conditions));
			// The total is the size of the collection, since all of its rows go into the model.
			if (c != null) {
				this.totalNoOfRecords = c.size();
				this.populateRows(new ArrayList(c));
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Shows the rows in the table.
	 */
	public void populateRows(ArrayList rows) {
		// A null list empties the model instead of passing null on.
		this.tableModel.setDataArray(rows == null ? new ArrayList() : rows);
		if (this.selectFirstLineAfterPopulate && this.table.getRowCount() > 0) {
			// Selects the first view row, so after sorting this is the top row shown.
			this.table.setRowSelectionInterval(0, 0);
		}
		if (this.table instanceof JABSTablePanelTable && ((JABSTablePanelTable) this.table).isShowingFirstRow() && this.table.getRowCount() > 0) {
			this.table.scrollRectToVisible(this.table.getCellRect(0, 0, true));
		}
		this.displayCounter();
		this.refreshToolbar();
	}

	public void setSelectFirstLineAfterPopulate(boolean selectFirstLineAfterPopulate) {
		this.selectFirstLineAfterPopulate = selectFirstLineAfterPopulate;
	}

	public void setNumberOfRecordsPerPage(int numberOfRecordsPerPage) {
		this.numberOfRecordsPerPage = numberOfRecordsPerPage;
	}

	public String getCurrentGridView() {
		return this.currentGridView;
	}

	public void setCurrentGridView(String currentGridView) {
		this.currentGridView = currentGridView;
	}

	public void clearTable() {
		this.tableModel.removeAllRows();
		this.refreshButtons();
	}

	public void actionRefreshGrid() {
		if (!this.actionsBeforeRefresh()) {
			return;
		}
		// The row is kept by position, not by object, so after the reload whatever row sits at
		// that position is selected again; a position past the end selects nothing.
		int row = this.table.getSelectedRow();
		this.populate();
		if (row >= 0 && row < this.tableModel.getRowCount()) {
			this.table.setRowSelectionInterval(row, row);
		}
		this.actionsAfterRefresh();
	}

	public void actionRefresh() {
		this.actionRefreshGrid();
	}

	/**
	 * Reads the rows again (as the refresh button does), for example on a timer.
	 */
	public void refreshTable() {
		this.actionRefresh();
	}

	/**
	 * True when the panel is shown in a modal dialog.
	 */
	public boolean getModal() {
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
		// Only a Dialog ancestor can be modal; a frame or no window gives false.
		return w instanceof java.awt.Dialog && ((java.awt.Dialog) w).isModal();
	}

	/**
	 * Puts the columns the table shows and the columns it is sorted by into the criteria (a new one
	 * when none is given): visible columns as model indexes, sorted ones as n (ascending) or -(n + 1)
	 * (descending).
	 */
	protected SelectionCriteria encapsulateIndexes(SelectionCriteria sc) {
		if (sc == null) {
			sc = new SelectionCriteria();
		}
		ArrayList<Integer> visible = new ArrayList<Integer>();
		String spec = this.getColumnsSpecificationForLoad();
		if (spec != null && spec.length() > 0) {
			// The specification lists model indexes separated by commas; "0,2,5" gives [0, 2, 5].
			for (String col : spec.split(",")) {
				visible.add(Integer.valueOf(col.trim()));
			}
		}
		sc.setVisibleColumns(visible);
		ArrayList<Integer> ordered = new ArrayList<Integer>();
		// The table gives a sort specification only when its model is an ABSTableSorter.
		String sorted = this.table.getModel() instanceof obvatia.swing.table.ABSTableSorter ? this.table.getSortedColumnsSpecification() : null;
		if (sorted != null && sorted.length() > 0) {
			for (String col : sorted.split(",")) {
				col = col.trim();
				if (col.startsWith("-")) {
					// "-3" becomes -(3 + 1) = -4, while "3" stays 3. Column 0 descending thus
					// gives -1, which differs from column 0 ascending (0).
					ordered.add(Integer.valueOf(-(Integer.parseInt(col.substring(1)) + 1)));
				} else {
					ordered.add(Integer.valueOf(col));
				}
			}
		}
		sc.setOrderedColumns(ordered);
		return sc;
	}

	/**
	 * Checks before the rows are read again; false keeps the rows.
	 */
	public boolean actionsBeforeRefresh() {
		return true;
	}

	protected void actionsAfterRefresh() {
	}

	/**
	 * Reads the next page (or all the rest) of the rows of the remote data container.
	 */
	protected void actionLoadRows(boolean all) {
		// Without a remote data container every row is already in the model.
		if (this.remoteDataContainer == null) {
			return;
		}
		try {
			obvatia.proxy.ProxyAppServer proxy = obvatia.proxy.ProxyAppServer.getInstance();
			// Page size: 0 for all rows, else numberOfRecordsPerPage when positive, else the
			// user's chunk size from ABSSettings. The returned list replaces the model's rows.
			ArrayList rows = proxy.getRows(this.remoteDataContainer.getUuid(), this.getColumnsSpecificationForLoad(),
					this.table.getSortedColumnsSpecification(), all ? 0 : (this.numberOfRecordsPerPage > 0 ? this.numberOfRecordsPerPage : ABSSettings.getChunkSizeRowLoad()));
			this.tableModel.setDataArray(rows);
			this.totalNoOfRecords = this.remoteDataContainer.getNoOfRecords();
			this.refreshLoadAllBtn();
			this.displayCounter();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * A reading of the rows in cycles is complete once a whole cycle has run and the table holds
	 * the totalNumberOfRecords rows, less the offset rows that are not shown.
	 */
	public boolean isProcessCompleted(boolean oneCycleComplete, int totalNumberOfRecords, int offset) {
		// Example: 100 records, an offset of 2 and 98 rows in the table, after a whole cycle, give
		// true.
		return oneCycleComplete && this.tableModel.getRowCount() + offset >= totalNumberOfRecords;
	}

	/**
	 * The load buttons show while a remote data container has rows not yet read.
	 */
	public void refreshLoadAllBtn() {
		// Example: 50 of 120 rows read shows both load buttons enabled; once 120 are read they
		// stay visible but disabled. Without a container they are hidden.
		boolean more = this.remoteDataContainer != null && this.tableModel.getRowCount() < this.totalNoOfRecords;
		this.btnLoadMore.setVisible(this.remoteDataContainer != null);
		this.btnLoadAll.setVisible(this.remoteDataContainer != null);
		this.enableLoadButtons(more);
	}

	public void enableLoadButtons(boolean enabled) {
		this.btnLoadMore.setEnabled(enabled);
		this.btnLoadAll.setEnabled(enabled);
	}

	/**
	 * Puts the footer under the table: a row with the footer values of the columns (the screen's
	 * renderer takes them from its model).
	 */
	protected void addFooter() {
		// A second JTableHeader on the table's own column model, so the footer follows the
		// columns' order and widths.
		this.footer = new javax.swing.table.JTableHeader(this.table.getColumnModel());
		// the footer renderers find the panel (and its footer values) through the table
		this.footer.setTable(this.table);
		this.footer.setReorderingAllowed(false);
		this.footer.setResizingAllowed(false);
		// the footer values follow the rows loaded or changed
		this.table.getModel().addTableModelListener(e -> {
			if (JABSTablePanel.this.footer != null)
				JABSTablePanel.this.footer.repaint();
		});
		// A screen's ABSGridBagPanel gets the footer at grid position 0,1, two cells wide,
		// stretched horizontally; a plain panel gets it in the centre.
		if (this.footerPanel instanceof ABSGridBagPanel) {
			// a footer panel of the screen's own: the footer line above its first row
			((ABSGridBagPanel) this.footerPanel).addFilledComponent(this.footer, 0, 1, 2, 1, java.awt.GridBagConstraints.HORIZONTAL);
		} else {
			this.footerPanel.add(this.footer, BorderLayout.CENTER);
		}
		this.scrollPane.getHorizontalScrollBar().addAdjustmentListener(new java.awt.event.AdjustmentListener() {
			public void adjustmentValueChanged(java.awt.event.AdjustmentEvent e) {
				// The footer sits outside the scroll pane, so it is shifted left by the horizontal
				// scroll offset to stay under its columns.
				JABSTablePanel.this.footer.setLocation(-e.getValue(), JABSTablePanel.this.footer.getY());
			}
		});
	}

	/**
	 * Takes the footer line off the grid.
	 */
	public void removeFooter() {
		// removeAll clears the whole footer panel, including any components a screen placed in it.
		this.footerPanel.removeAll();
		this.footer = null;
		this.footerPanel.revalidate();
		this.footerPanel.repaint();
	}

	/**
	 * The name of the form opened from the menu when the panel first asks (its dialog code), under which its print
	 * configurations are kept.
	 */
	public String getFormName() {
		// Read from the settings on the first call and cached, so the panel keeps the form that
		// was open at that moment.
		if (formName == null) {
			formName = ABSSettings.getOpenedFormForReportEngine();
		}
		return formName;
	}

	/**
	 * The user logged on (read from the server the first time).
	 */
	public obvatia.bl.applicationaccess.SysUserProfile getCurrentUser() {
		// Loaded once. A failure is reported and null returned, and the load is tried again on the
		// next call.
		if (this.currentUser == null) {
			try {
				this.currentUser = (obvatia.bl.applicationaccess.SysUserProfile) obvatia.proxy.ProxyAppServer.getInstance().getApplicationAccessMgr()
						.genericLoad(obvatia.proxy.ProxyAppServer.getInstance().getCurrentSysUserID(), obvatia.bl.applicationaccess.SysUserProfile.class);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		return this.currentUser;
	}

	/**
	 * Whether the cells of the table may be edited.
	 */
	public void setEditable(boolean editable) {
		this.table.setEditingAllowed(editable);
	}

	public void setTitleVisible(boolean visible) {
		this.titleLabel.setVisible(visible);
		this.refreshInnerTitleLabel();
	}

	// ********** data-entry window **********

	/**
	 * Opens the data-entry window in the mode (1 add, 2 modify, 3 inquiry, 4 duplicate).
	 */
	protected void openDialog(int mode) throws Exception {
		this.openDataEntryDialog(mode);
	}

	/** Opens the data-entry window in the mode (what openDialog does unless a screen overrides it). */
	private void openDataEntryDialog(int mode) throws Exception {
		if (this.dataEntryDialog == null) {
			this.dataEntryDialog = this.createDataEntryDialog();
		}
		if (this.dataEntryDialog != null) {
			// The parent object is handed over at every opening, because the window is reused.
			this.dataEntryDialog.setParentObject(this.getParentObject());
			this.dataEntryDialog.actionOpen(mode, this);
		}
	}

	/**
	 * Opens the data-entry window in the mode when activeMode is set, else for viewing only.
	 */
	protected void openDialogReadOnly(boolean activeMode, int mode) throws Exception {
		// screens call this from their own openDialog: the window is opened here directly
		this.openDataEntryDialog(activeMode ? mode : 3);
	}

	/**
	 * Opens the data-entry window, reporting a failure to the user.
	 */
	private void openDialogHandled(int mode) {
		try {
			// Failures are reported to the user here instead of being passed on to the button
			// listener.
			this.openDialog(mode);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public DataEntryFormIC getDataEntryFormIC() {
		return this.dataEntryDialog;
	}

	/**
	 * Opens the selected row: for changes when the panel may write, else for viewing.
	 */
	public class ModifyOrInquiryAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			if (JABSTablePanel.this.getSelectedModelRow() < 0) {
				return;
			}
			// Modify needs write access and the BTN_MODIFY bit; otherwise the row opens in mode 3,
			// inquiry. Example: accessLevel 1 always gives 3.
			boolean modify = JABSTablePanel.this.accessLevel == 0 && (JABSTablePanel.this.currentConfig & BTN_MODIFY) != 0;
			JABSTablePanel.this.openDialogHandled(modify ? 2 : 3);
		}
	}

	/**
	 * Makes the print button of the tool bar.
	 */
	public void createPrintButton() {
		this.btnPrint = new JABSButton(false, "btnPrint", "Print.gif");
	}

	/**
	 * Checks whether a row may be added; the screens refuse here.
	 */
	protected boolean actionsBeforeAdd() throws Exception {
		return true;
	}

	/**
	 * Checks whether the selected row may be duplicated; the screens refuse here.
	 */
	protected boolean actionsBeforeDuplicate() throws Exception {
		return true;
	}

	/**
	 * Before the grid sorts its rows: rows of a remote data container not read yet are read first,
	 * so that all of them are sorted.
	 */
	public void actionBeforeSort() {
		// Only rows in the model can be sorted, so the missing rows of the container are read
		// first.
		if (this.remoteDataContainer != null && this.tableModel.getRowCount() < this.totalNoOfRecords) {
			this.actionLoadRows(true);
		}
	}

	/**
	 * Checks whether the object may be deleted; the screens refuse here.
	 */
	protected boolean actionsBeforeDelete(Object obj) throws Exception {
		return true;
	}

	protected void actionsAfterDelete() {
	}

	/**
	 * Deletes the selected row after the user agrees (and the record on the server).
	 */
	public void actionDelete() {
		// The order is: selected row, the screen's check, the user's confirmation, deletion on the
		// server, removal from the table, then the hooks, counter and buttons.
		int row = this.getSelectedModelRow();
		if (row < 0) {
			return;
		}
		Object obj = this.tableModel.getObjectAt(row);
		try {
			if (!this.actionsBeforeDelete(obj)) {
				return;
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this, this.resButtons.getString("msgDeleteRecord"), this.resButtons.getString("msgConfirmation"),
				JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// Rows of a new parent exist only in the table until the parent is saved, so nothing
			// is deleted on the server.
			if (this.delFromDatabase && !this.isParentNew()) {
				this.deleteRecord(this.tableModel.getRowID(row));
			}
			// A persistent-object model drops the row directly; any other model is read again.
			if (this.tableModel instanceof ABSPOTableModel) {
				((ABSPOTableModel) this.tableModel).removeRow(row);
			} else {
				this.populate();
			}
			this.actionsAfterDelete();
			this.displayCounter();
			this.refreshToolbar();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Deletes every row of the grid after the user confirms (from the database too when the panel
	 * deletes there).
	 */
	public void actionDeleteAll() {
		if (this.tableModel.getRowCount() == 0) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this, this.resButtons.getString("msgDeleteAllRecords"), this.resButtons.getString("msgConfirmation"),
				JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// Walking backwards keeps removals from shifting rows still to visit; rows 0..2 are
			// removed as 2, 1, 0. Refused rows stay. A failure stops the loop, rows already
			// removed stay removed, and the counter and buttons are still refreshed.
			for (int row = this.tableModel.getRowCount() - 1; row >= 0; row--) {
				if (!this.actionsBeforeDelete(this.tableModel.getObjectAt(row))) {
					continue;
				}
				if (this.delFromDatabase && !this.isParentNew()) {
					this.deleteRecord(this.tableModel.getRowID(row));
				}
				this.tableModel.removeRow(row);
			}
			this.actionsAfterDelete();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		this.displayCounter();
		this.refreshToolbar();
	}

	public void setDelFromDatabase(boolean delFromDatabase) {
		this.delFromDatabase = delFromDatabase;
	}

	// ********** parent **********

	public void setParentPresentationObject(JABSPresentationObjectGeneric po) {
		this.parentPresentationObject = po;
	}

	public JABSPresentationObjectGeneric getParentPresentationObjectGeneric() {
		return this.parentPresentationObject;
	}

	public JABSPresentationObject getParentPresentationObject() {
		return this.parentPresentationObject instanceof JABSPresentationObject ? (JABSPresentationObject) this.parentPresentationObject : null;
	}

	/**
	 * The object whose children the rows are: the parent presentation object's object, else the one set.
	 */
	public PersistentObject getParentObject() {
		// The presentation object's current object wins over the parent object set on the panel.
		if (this.parentPresentationObject != null && this.parentPresentationObject.getCurrentObject() != null) {
			return this.parentPresentationObject.getCurrentObject();
		}
		return this.parentObject;
	}

	public void setParentObject(PersistentObject parentObject) {
		this.parentObject = parentObject;
	}

	/**
	 * Whether the parent record is new (its screen adds it, mode 1, 4 or 6): the rows then stay in the
	 * table until the parent is saved, which stores them with it.
	 */
	public boolean isParentNew() {
		JABSPresentationObjectGeneric parent = this.parentPresentationObject;
		// Modes 1, 4 and 6 count as a new parent, and only when the parent presentation object has
		// a current object.
		return parent != null && parent.getCurrentObject() != null && (parent.getMode() == 1 || parent.getMode() == 4 || parent.getMode() == 6);
	}

	// ********** EmbeddedPanelIC **********

	/** set while setAccessLevel runs the screen's toolbar rule (JDeliveryNote's lines set the level in it) */
	private boolean settingAccessLevel;

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
		// The screen's refreshToolbar may call setAccessLevel again; that nested call only enables
		// the buttons, which prevents endless recursion.
		if (this.settingAccessLevel) {
			this.refreshButtons();
			return;
		}
		this.settingAccessLevel = true;
		try {
			this.refreshToolbar();
		} finally {
			this.settingAccessLevel = false;
		}
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public void setTitle(String title) {
		// The pending buttons are made first, so they are there whenever the title changes.
		this.completeToolBar();
		this.title = title;
		if (this.titleLabel != null) {
			this.titleLabel.setText(title);
		}
		this.refreshInnerTitleLabel();
		// The tab title follows the panel title only while the stored tab index is valid.
		if (this.parentTabbedPane != null && this.tabIndex >= 0 && this.tabIndex < this.parentTabbedPane.getTabCount()) {
			this.parentTabbedPane.setTitleAt(this.tabIndex, title);
		}
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getReportTitle() {
		return this.reportTitle;
	}

	public String getTitle() {
		return this.title;
	}

	public void setFocusFields() {
		this.table.requestFocusInWindow();
	}

	public boolean isDisplayCounterInStatusBar() {
		return this.displayCounterInStatusBar;
	}

	public void setDisplayCounterInStatusBar(boolean display) {
		this.displayCounterInStatusBar = display;
	}

	/**
	 * Shows the number of rows in the status bar of the main window.
	 */
	public void displayCounter() {
		this.refreshInnerTitleLabel();
		// The status bar gets the count only for a master panel, with the setting on and the main
		// frame existing.
		if (this.displayCounterInStatusBar && this.isMaster && obvatia.forms.MainFrame.getInstance() != null) {
			obvatia.forms.MainFrame.getInstance().statusBarPanel.displayCounterLines(this.tableModel.getRowCount());
		}
	}

	public boolean actionDestroy() {
		return this.actionDestroy(true);
	}

	/**
	 * Closes the panel and its data-entry window.
	 */
	public boolean actionDestroy(boolean destroyDialog) {
		if (destroyDialog && this.dataEntryDialog != null) {
			// When the data-entry window refuses to close, the panel stays and false is returned.
			if (!this.dataEntryDialog.actionDestroy()) {
				return false;
			}
			this.dataEntryDialog = null;
		}
		this.table.actionDestroy();
		return true;
	}

	public boolean cleanUpAllComponents() {
		JABSPresentationObject.destroyComponents(this);
		return true;
	}

	public void setParentTabbedPane(JTabbedPane tabPane, int index) {
		this.parentTabbedPane = tabPane;
		this.tabIndex = index;
	}

	public void parentTabSelected() {
		this.displayCounter();
	}

	public JABSTablePanel getTableToExport() {
		return this;
	}

	public void openComports() throws Exception {
	}

	public void closeComports() {
	}

	public void settingChanged(ABSSettingsEvent ev) {
	}

	/**
	 * The IDs of all rows.
	 */
	public ArrayList getIDsFromTable() {
		ArrayList ids = new ArrayList();
		for (Iterator it = this.tableModel.getDataArray().iterator(); it.hasNext();) {
			Object obj = it.next();
			// Only persistent-object rows give an ID; other rows are skipped.
			if (obj instanceof PersistentObject) {
				ids.add(Long.valueOf(((PersistentObject) obj).getID()));
			}
		}
		return ids;
	}

	/** The buttons that read more rows of a remote data container. */
	protected ArrayList getButtonsToolBarLoad() {
		ArrayList buttons = new ArrayList();
		buttons.add(this.btnLoadMore);
		buttons.add(this.btnLoadAll);
		return buttons;
	}

	/** Only the title label is shown; the label below the header panel is hidden. */
	public void setOneFaddingLabel() {
		this.setShowFaddingLabelBelowHeaderPanel(false);
	}

	public void setShowFaddingLabelBelowHeaderPanel(boolean show) {
		this.showInnerTitleLabel = show;
		this.refreshInnerTitleLabel();
	}

	/** The text of the label below the header panel (the title when none is set). */
	public void setInnerFaddingLabelText(String text) {
		this.innerFaddingLabelText = text;
		this.refreshInnerTitleLabel();
	}

	public void showCounterOnInnerTitleLabel(boolean show) {
		this.showCounterOnInnerTitleLabel = show;
		this.refreshInnerTitleLabel();
	}

	protected void refreshInnerTitleLabel() {
		if (this.innerTitleLabel == null) {
			return;
		}
		// The counter reads "(n)", or is null when the counter is switched off or no model exists
		// yet.
		String counter = this.showCounterOnInnerTitleLabel && this.tableModel != null ? "(" + this.tableModel.getRowCount() + ")" : null;
		boolean titleShown = this.titleLabel != null && this.titleLabel.isVisible();
		// the label below the header panel repeats the title only when the title label is hidden;
		// otherwise the title label carries the counter itself
		boolean inner = this.showInnerTitleLabel && (this.innerFaddingLabelText != null || !titleShown);
		String text = this.innerFaddingLabelText != null ? this.innerFaddingLabelText : this.title;
		this.innerTitleLabel.setVisible(inner);
		// Example: title "Orders" with 5 rows and the title label shown gives a hidden inner label
		// and title "Orders (5)"; with the title label hidden, the inner label shows "Orders (5)".
		this.innerTitleLabel.setText(inner ? withCounter(text, counter) : "");
		if (this.titleLabel != null) {
			this.titleLabel.setText(inner ? this.title : withCounter(this.title, counter));
		}
	}

	private static String withCounter(String text, String counter) {
		if (counter == null) {
			return text;
		}
		// Empty or null text gives the counter alone.
		return text == null || text.length() == 0 ? counter : text + " " + counter;
	}

	public void loadAllColumnsNoMatterVisibleOnes(boolean loadAllColumns) {
		this.loadAllColumns = loadAllColumns;
	}

	/** The columns the rows of a remote data container are read with. */
	protected String getColumnsSpecificationForLoad() {
		if (!this.loadAllColumns) {
			return this.table.getVisibleColumnsSpecification();
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < this.tableModel.getColumnCount(); i++) {
			// Lists every model column, "0,1,...,n-1", whether shown or not.
			result.append(i == 0 ? "" : ",").append(i);
		}
		return result.toString();
	}

	/** Whether the model shows the column. */
	public boolean isColumnSuposeToShow(int column) {
		return this.tableModel.isColumnSuposeToShow(column);
	}

	/**
	 * The value shown in the footer under the column: the sum of the numbers of the column in the
	 * selected rows (in all rows when none is selected); null for a column without numbers.
	 */
	public Object getColumnFooterValueFromSelectedRows(int column) {
		// Uses the selected view rows, or every view row when none is selected, each converted to
		// its model row. The column is a model index. Example: values 2, 3.5 and "x" give 5.5; a
		// column with no numbers gives null.
		int[] rows = this.table.getSelectedRows();
		if (rows.length == 0) {
			rows = new int[this.table.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		double sum = 0;
		boolean numbers = false;
		for (int i = 0; i < rows.length; i++) {
			Object value = this.tableModel.getValueAt(this.table.convertViewRowToModelRow(rows[i]), column);
			if (value instanceof Number) {
				sum += ((Number) value).doubleValue();
				numbers = true;
			}
		}
		return numbers ? Double.valueOf(sum) : null;
	}

	/**
	 * Shows the grid view: its name becomes the current one, the footer is made again for its
	 * columns and the rows are read again with the last conditions.
	 */
	public void refreshGridView(obvatia.bl.applicationaccess.GridView gv) {
		// Null selects the default view.
		this.currentGridView = gv == null ? null : gv.getDescription();
		if (this.footer != null) {
			this.removeFooter();
		}
		// The footer is rebuilt for the columns of the new view before the rows are read again.
		this.addFooter();
		this.populate(this.currentSelectionCriteria);
	}

	/** File of the user's settings folder in which the screen's default grid layout is kept. */
	private java.io.File getDefaultGridInfoFile() {
		if (path == null) {
			return null;
		}
		// One file per screen class and user: the simple class name, "_", the user ID and ".grid".
		return new java.io.File(path, ABSHelpKeysGenerator.getClassNameNoPackage(this.getClass()) + "_" + obvatia.proxy.ProxyAppServer.getInstance().getCurrentSysUserID() + ".grid");
	}

	/**
	 * Keeps the columns of the grid as they are shown now (order and widths, "model index:width"
	 * separated by commas) as the user's default layout of the screen; the grid starts with it the
	 * next time it is made.
	 */
	public void storeDefaultGridInfo() {
		java.io.File file = this.getDefaultGridInfoFile();
		if (file == null || this.table == null) {
			return;
		}
		TableColumnModel tcm = this.table.getColumnModel();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Columns are written in view order as "model index:width"; for example "3:120,0:80".
			sb.append(tcm.getColumn(i).getModelIndex()).append(':').append(tcm.getColumn(i).getWidth());
		}
		java.util.Properties p = new java.util.Properties();
		p.setProperty("columns", sb.toString());
		try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			p.store(out, null);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	/** Gives the shown columns of the grid the order and widths of the user's default layout, when one was kept. */
	private void restoreDefaultGridInfo() {
		java.io.File file = this.getDefaultGridInfoFile();
		if (file == null || !file.exists() || this.table == null) {
			return;
		}
		java.util.Properties p = new java.util.Properties();
		try (java.io.InputStream in = new java.io.FileInputStream(file)) {
			p.load(in);
			TableColumnModel tcm = this.table.getColumnModel();
			// position is the next view slot to fill; each saved column found at or after it moves
			// there. Example: saved "3:120,0:80" on columns [0,1,2,3] gives [3,0,1,2]. Columns not
			// in the file stay behind the saved ones.
			int position = 0;
			for (String column : p.getProperty("columns", "").split(",")) {
				String[] parts = column.split(":");
				// Malformed entries are skipped; a number that cannot be parsed ends the whole
				// restore, and the error is only logged.
				if (parts.length != 2) {
					continue;
				}
				int modelIndex = Integer.parseInt(parts[0].trim());
				for (int i = position; i < tcm.getColumnCount(); i++) {
					if (tcm.getColumn(i).getModelIndex() == modelIndex) {
						// The saved width is applied as the preferred width.
						tcm.getColumn(i).setPreferredWidth(Integer.parseInt(parts[1].trim()));
						tcm.moveColumn(i, position++);
						break;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	/** File of the user's settings folder in which the screen's last selection criteria are kept. */
	private java.io.File getSelectionCriteriaFile() {
		if (path == null) {
			// no settings folder: the criteria are kept for this session only
			return null;
		}
		return new java.io.File(path, ABSHelpKeysGenerator.getClassNameNoPackage(this.getClass()) + "_" + obvatia.proxy.ProxyAppServer.getInstance().getCurrentSysUserID() + ".sc");
	}

	/** Keeps the conditions the rows were read with as the user's last selection criteria of the screen. */
	protected void storeLastSelectionCriteria(SelectionCriteria sc) {
		// a copy: the screens add their own conditions to the criteria while reading the rows
		this.selectionCriteriaFromDB = sc == null ? null : (SelectionCriteria) sc.makeCopy();
		java.io.File file = this.getSelectionCriteriaFile();
		if (sc == null || file == null) {
			return;
		}
		// The copy is written with Java serialization, one file per screen class and user, ending
		// in ".sc".
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
			out.writeObject(this.selectionCriteriaFromDB);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	/** Reads the user's last selection criteria of the screen; null when none were kept. */
	public void restoreLastSelectionCriteriaFromDB() {
		java.io.File file = this.getSelectionCriteriaFile();
		if (file == null || !file.exists()) {
			// nothing kept beyond the criteria of this session
			return;
		}
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file))) {
			this.selectionCriteriaFromDB = (SelectionCriteria) in.readObject();
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
			// An unreadable file counts as no saved criteria.
			this.selectionCriteriaFromDB = null;
		}
	}

	/** A copy of the user's last selection criteria of the screen (read once), or null. */
	public SelectionCriteria getSelectionCriteriaFromDB() {
		// The file is read only while no criteria are in memory. A copy is returned, so callers
		// may change it freely.
		if (this.selectionCriteriaFromDB == null) {
			this.restoreLastSelectionCriteriaFromDB();
		}
		return this.selectionCriteriaFromDB == null ? null : (SelectionCriteria) this.selectionCriteriaFromDB.makeCopy();
	}

	/** Reads the rows again with the user's last selection criteria of the screen. */
	public void populateLastSelectionCriteria() {
		this.populate(this.getSelectionCriteriaFromDB());
	}

	/** Shows the number of rows in the label below the header panel. */
	public void displayCounterInFaddingLabel() {
		this.showCounterOnInnerTitleLabel(true);
	}

	/**
	 * Shows in the label the number of rows read, and of the rows of the selection when not all
	 * were read yet.
	 */
	protected void updateCounters(javax.swing.JLabel countingLabel) {
		if (countingLabel == null) {
			return;
		}
		int rows = this.tableModel.getRowCount();
		// Example: 50 of 120 rows read shows "50 / 120"; once all are read it shows "120".
		countingLabel.setText(this.totalNoOfRecords > rows ? rows + " / " + this.totalNoOfRecords : String.valueOf(rows));
	}

	/** Reads the rows of the selection that were not read yet (of a remote data container). */
	public void addRemainingRowsToModel() throws Exception {
		this.actionLoadRows(true);
	}

	/** Deletes the selected row of the panel (actionDelete). */
	public static class DeleteAction extends AbstractAction {

		private final JABSTablePanel panel;

		public DeleteAction(JABSTablePanel panel) {
			this.panel = panel;
		}

		public void actionPerformed(ActionEvent e) {
			this.panel.actionDelete();
		}
	}

	/** Renders a Color value as a cell of that colour. */
	public static class MyColorCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

		public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// The value is passed on as null, so the cell shows no text and its background alone
			// shows the colour. Any other value gets the table's normal or selection background.
			java.awt.Component comp = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
			if (value instanceof java.awt.Color) {
				comp.setBackground((java.awt.Color) value);
			} else {
				comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			}
			return comp;
		}
	}
}
