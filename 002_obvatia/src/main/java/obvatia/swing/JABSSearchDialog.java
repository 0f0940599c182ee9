/*
 * Modal search dialog working for a JABSSearchField: the field supplies the column list, filters,
 * results table and lookups, while the dialog gathers conditions, runs the search and returns the
 * chosen object. The constructor calls the overridable hooks initialiseInputControls,
 * paint_searchDialog and createAddToolPanel, then jbInit wires the buttons and lays out the
 * panels. launchFinding builds the criteria on the event thread and fills the field's results
 * table on a SwingWorker, one search at a time. closeDialog stops any search, writes the column
 * layout to a per-field file under the static path, hides the dialog and tells the field.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSFindButton;
import obvatia.swing.button.JABSLoadAllButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * The dialog of a search field: the conditions on top (by default: the column searched on and the text
 * it starts with), Find / Stop, the results in a table; OK or a double click selects the row in the
 * search field. The columns of the results (order and widths) are kept per search field in the user's
 * settings folder (setPath) when the dialog closes.
 * Screens' dialogs give their own conditions: initialiseInputControls, paint_searchDialog, checkAllFields,
 * createSelectionCriteria and createAddToolPanel.
 */
public class JABSSearchDialog extends JDialog {

	private static final Logger logger = Logger.getLogger(JABSSearchDialog.class);

	/**
	 * Shared by every dialog; while it is null, no column layout is read, written or deleted.
	 */
	protected static String path;

	protected JABSSearchField searchField;
	protected transient ABSResourceBundle res;

	protected ABSGridBagPanel myPanel = new ABSGridBagPanel();
	protected JPanel find_stop_Panel = new JPanel(new GridLayout(2, 1, 2, 2));
	protected JPanel addToolPanel;
	protected JABSFindButton btnFind = new JABSFindButton();
	protected JABSCancelButton btnStop = new JABSCancelButton();
	protected JABSLoadAllButton btnLoadAll = new JABSLoadAllButton();
	protected JABSOKButton btnOK = new JABSOKButton();
	protected JABSCancelButton btnCancel = new JABSCancelButton();
	protected JABSFaddingLabel lblFound = new JABSFaddingLabel();

	/** The default conditions: the column searched on and the text. */
	protected JComboBox cmbSearchOn;
	protected JABSStringTextField txtSearchFor;

	/**
	 * When set, Load all is never shown, even with more records than rows.
	 */
	private boolean noRemoteDataContainer = false;
	/**
	 * The running search, null when none; it is cleared in done on the event thread and blocks a
	 * second launch while set.
	 */
	private SwingWorker<Object, Object> finder;

	public JABSSearchDialog(JABSSearchField sf) {
		this(sf, sf.createDummyFrame());
	}

	public JABSSearchDialog(JABSSearchField sf, JFrame mainFrame) {
		super(mainFrame, sf.getTitle(), true);
		this.searchField = sf;
		this.searchField.setDialog(this);
		// These hooks run from this constructor before any field initialiser of a subclass has
		// run, so an override must not rely on its own subclass's fields being set.
		this.initialiseInputControls();
		this.paint_searchDialog();
		this.createAddToolPanel();
		this.searchField.installDefaultforDialog();
		this.jbInit();
	}

	public static void setPath(String folder) {
		path = folder;
	}

	public static String getPath() {
		return path;
	}

	// ********** what a screen's dialog gives **********

	public void initialiseInputControls() {
		this.cmbSearchOn = new JComboBox();
		// One combo entry per entry of the field's column selection model, in its order; the
		// chosen index later maps back to a property name.
		for (int i = 0; i < this.searchField.getColumnSelectionModel().size(); i++) {
			this.cmbSearchOn.addItem(this.searchField.getColumnSelectionModel().get(i));
		}
		this.cmbSearchOn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		this.txtSearchFor = new JABSStringTextField();
		this.txtSearchFor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Enter in the text field starts a search directly.
		this.txtSearchFor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSSearchDialog.this.launchFinding();
			}
		});
	}

	public void paint_searchDialog() {
		// The combo and text field are laid out only when there is a column to search on. Find and
		// Stop are always laid out, anchored north and not stretched.
		if (this.cmbSearchOn != null && this.cmbSearchOn.getItemCount() > 0) {
			this.myPanel.addComponent(this.cmbSearchOn, 1, 1);
			this.myPanel.addComponent(this.txtSearchFor, 1, 2);
		}
		this.myPanel.addComponent(this.find_stop_Panel, 1, 3, 1, 2, GridBagConstraints.NORTH, GridBagConstraints.NONE);
	}

	public boolean checkAllFields() {
		return true;
	}

	/**
	 * The filters of the field, and the column chosen starting with the text typed.
	 */
	public SelectionCriteria createSelectionCriteria() {
		SelectionCriteria sc = this.searchField.createSelectionCriteriaFromFilters();
		// An empty or blank text adds nothing, so the search then runs on the field's filters
		// alone.
		if (this.cmbSearchOn != null && this.cmbSearchOn.getSelectedIndex() >= 0 && this.txtSearchFor.getText() != null
				&& this.txtSearchFor.getText().trim().length() > 0) {
			sc.addCondition(this.searchField.getPropertyNameForListIndex(this.cmbSearchOn.getSelectedIndex()), 11,
					this.txtSearchFor.getText().trim(), 9);
		}
		return sc;
	}

	protected void createAddToolPanel() {
		this.addToolPanel = new JPanel();
	}

	// ********** the dialog **********

	private void jbInit() {
		this.find_stop_Panel.add(this.btnFind);
		this.find_stop_Panel.add(this.btnStop);
		// Stop stays disabled until a search runs.
		this.btnStop.setEnabled(false);
		this.btnFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSSearchDialog.this.launchFinding();
			}
		});
		this.btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSSearchDialog.this.stopFinding();
			}
		});
		this.btnLoadAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					JABSSearchDialog.this.searchField.loadRows(true);
					JABSSearchDialog.this.displayCounter();
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		});
		this.btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSSearchDialog.this.selectRow();
			}
		});
		this.btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSSearchDialog.this.closeDialog();
			}
		});
		this.searchField.getTblSearchResults().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					JABSSearchDialog.this.selectRow();
				}
			}
		});
		// Closing from the title bar goes through closeDialog, like Cancel and Escape, so every
		// way out stops the search and saves the columns.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				JABSSearchDialog.this.closeDialog();
			}
		});
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		this.getRootPane().getActionMap().put("close", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JABSSearchDialog.this.closeDialog();
			}
		});

		JPanel north = new JPanel(new BorderLayout());
		north.add(this.myPanel, BorderLayout.CENTER);
		north.add(this.addToolPanel, BorderLayout.SOUTH);
		JPanel center = new JPanel(new BorderLayout());
		this.lblFound.setText(this.searchField.getInnerFaddingLabelText());
		center.add(this.lblFound, BorderLayout.NORTH);
		center.add(new JABSScrollTablePane(this.searchField.getTblSearchResults()), BorderLayout.CENTER);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(this.btnLoadAll);
		south.add(this.btnOK);
		south.add(this.btnCancel);
		// Hidden until displayCounter finds more records than rows loaded.
		this.btnLoadAll.setVisible(false);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(north, BorderLayout.NORTH);
		this.getContentPane().add(center, BorderLayout.CENTER);
		this.getContentPane().add(south, BorderLayout.SOUTH);
		// Enter anywhere else in the dialog presses Find.
		this.getRootPane().setDefaultButton(this.btnFind);
		this.setSize(750, 500);
		this.setLocationRelativeTo(this.getOwner());
	}

	public void showDialog() {
		this.setVisible(true);
	}

	/**
	 * Searches on a worker thread with the criteria of the dialog; Stop cancels it.
	 */
	public void launchFinding() {
		// A failed check, or a search already running, makes this a no-op.
		if (!this.checkAllFields() || this.finder != null) {
			return;
		}
		// The criteria are built here on the event thread, since they read Swing components, and
		// are captured before the worker starts.
		final SelectionCriteria sc = this.createSelectionCriteria();
		this.btnFind.setEnabled(false);
		this.btnStop.setEnabled(true);
		this.finder = new SwingWorker<Object, Object>() {
			protected Object doInBackground() throws Exception {
				JABSSearchDialog.this.searchField.addRowsInTableModelForCondition(null, sc);
				return null;
			}

			// done runs on the event thread; the finder and buttons are reset first so they
			// recover even after a cancel or an error.
			protected void done() {
				JABSSearchDialog.this.finder = null;
				JABSSearchDialog.this.btnFind.setEnabled(true);
				JABSSearchDialog.this.btnStop.setEnabled(false);
				// A cancelled search leaves the counter and selection as they are.
				if (this.isCancelled()) {
					return;
				}
				try {
					// get rethrows a failure of doInBackground wrapped in an ExecutionException,
					// so its cause is what gets handled. The counter is still updated afterwards.
					this.get();
				} catch (Exception e) {
					ExceptionHandler.handle(e.getCause() == null ? e : e.getCause());
				}
				JABSSearchDialog.this.displayCounter();
				// The first row is selected and the table gets focus, so OK takes it at once.
				if (JABSSearchDialog.this.searchField.getTblSearchResults().getRowCount() > 0) {
					JABSSearchDialog.this.searchField.getTblSearchResults().changeSelection(0, 0, false, false);
					JABSSearchDialog.this.searchField.getTblSearchResults().requestFocusInWindow();
				}
			}
		};
		this.finder.execute();
	}

	public void stopFinding() {
		if (this.finder != null) {
			// cancel(true) may interrupt the worker thread. finder is cleared only in done, so
			// Find stays disabled until done runs.
			this.finder.cancel(true);
		}
	}

	protected void displayCounter() {
		// the rows found (the grid's row count also holds the empty rows that fill its view)
		int shown = this.searchField.getTblSearchResultsModel() == null ? 0 : this.searchField.getTblSearchResultsModel().getRowCount();
		int total = this.searchField.getNoOfRecords();
		String text = this.searchField.getInnerFaddingLabelText() == null ? "" : this.searchField.getInnerFaddingLabelText() + " ";
		// For example, 50 rows loaded of 120 records shows the label text, then "50 / 120", and
		// offers Load all when the field has a remote data container. With 120 of 120, only "120"
		// follows the label.
		this.lblFound.setText(text + shown + (total > shown ? " / " + total : ""));
		this.btnLoadAll.setVisible(!this.noRemoteDataContainer && this.searchField.getRemoteDataContainer() != null && total > shown);
	}

	/**
	 * Selects the object of the row chosen in the search field and closes the dialog. A row of a
	 * remote data container (a list) gives its code (the first column of the model), which the
	 * search field looks up as a typed code.
	 */
	public void selectRow() {
		JABSTable table = this.searchField.getTblSearchResults();
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		// The selected view row is turned into a model row before the model is read.
		int modelRow = table.convertViewRowToModelRow(row);
		Object chosen = this.searchField.getTblSearchResultsModel().getObjectAt(modelRow);
		Object code = chosen instanceof PersistentObject ? null : this.searchField.getTblSearchResultsModel().getValueAt(modelRow, 0);
		// The dialog is closed, which stops any search and saves the columns, before the field
		// gets its object; a null code passes null on.
		this.closeDialog();
		this.searchField.selectFoundObject(chosen instanceof PersistentObject ? (PersistentObject) chosen
				: code == null ? null : this.searchField.getPersistentObjectForCode(code.toString()));
	}

	public void closeDialog() {
		this.stopFinding();
		this.saveGridInfo();
		this.setVisible(false);
		this.searchField.closeDialog();
	}

	public void setNoRemoteDataContainer(boolean noRemoteDataContainer) {
		this.noRemoteDataContainer = noRemoteDataContainer;
	}

	public boolean isNoRemoteDataContainer() {
		return this.noRemoteDataContainer;
	}

	// ********** the columns kept **********

	/**
	 * The file with the columns of the results of this search field (null: no settings folder).
	 */
	protected File getGridInfoFile() {
		if (path == null) {
			return null;
		}
		// Named after the search field's simple class name, so all fields of one class share a
		// file. A class Foo gives "Foo.grid", and an anonymous class, whose simple name is empty,
		// gives ".grid".
		return new File(path, this.searchField.getClass().getSimpleName() + ".grid");
	}

	/**
	 * The columns kept (null: none kept).
	 */
	public GridInfo getGridInfo() {
		File f = this.getGridInfoFile();
		if (f == null || !f.exists()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Exception e) {
			// An unreadable file is logged and treated as if no columns were kept.
			logger.error("Grid info not readable: " + f, e);
			return null;
		}
		return new GridInfo(p.getProperty("columns"));
	}

	public void deleteSavedGridInfo() {
		File f = this.getGridInfoFile();
		if (f != null && f.exists() && !f.delete()) {
			logger.warn("Grid info not deleted: " + f);
		}
	}

	protected void saveGridInfo() {
		File f = this.getGridInfoFile();
		TableColumnModel tcm = this.searchField.getTblSearchResults().getColumnModel();
		// Nothing is written without a folder or with no columns, so an earlier file survives an
		// empty table.
		if (f == null || tcm.getColumnCount() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			if (i > 0) {
				sb.append(',');
			}
			// One "modelIndex:width" per column in view order. For example, model column 2 shown
			// first at 120 px and column 0 at 80 px give "2:120,0:80".
			sb.append(tc.getModelIndex()).append(':').append(tc.getWidth());
		}
		Properties p = new Properties();
		p.setProperty("columns", sb.toString());
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		} catch (Exception e) {
			logger.error("Grid info not saved: " + f, e);
		}
	}

	/**
	 * The columns of the results as kept: "model index:width" in the order shown, separated by commas.
	 */
	public static class GridInfo {

		private final String columns;

		public GridInfo(String columns) {
			this.columns = columns;
		}

		/**
		 * The columns kept; fails when they don't fit a model of that many columns.
		 */
		public TableColumnModel getTableColumnModel(int columnCount) {
			DefaultTableColumnModel tcm = new DefaultTableColumnModel();
			// Columns absent from the text are not added, so a layout saved with fewer columns
			// rebuilds only those.
			String[] parts = this.columns.split(",");
			for (int i = 0; i < parts.length; i++) {
				String[] col = parts[i].split(":");
				int modelIndex = Integer.parseInt(col[0].trim());
				if (modelIndex < 0 || modelIndex >= columnCount) {
					// For example, "2:120,0:80" fits a model of 3 columns but fails for 2. A
					// missing width or a non-number also fails, through the array access or
					// Integer.parseInt.
					throw new IllegalArgumentException("Column " + modelIndex + " not in a model of " + columnCount + " columns");
				}
				tcm.addColumn(new TableColumn(modelIndex, Integer.parseInt(col[1].trim())));
			}
			return tcm;
		}
	}
}
