/*
 * Shows one record of a table panel in its own frame and lets the user add, modify, duplicate or
 * inspect it. A subclass supplies the presentation object that displays the fields. actionOpen
 * binds the dialog to the panel, sets the mode and displays the selected or new record. The
 * navigation buttons move the panel's selection through a RowIterator and load the row's record,
 * but only after canChangeRecord has settled any unsaved changes. saveCurrentRecord validates the
 * record, then creates, stores or flags it and writes it back into the panel's model. The rowShown
 * and screenTaken flags let subclass overrides of updatePresentationObject and saveCurrentRecord
 * cooperate with the base steps.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSSaveAndExitButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableMap;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Window that adds, modifies or shows one row of a table panel. Its fields are a presentation object
 * (createPresentationObject); saving stores the object and puts it into the table model of the panel.
 * It is a frame of its own (the screens own their dialogs by it, iconify and pack it as one) and does
 * not block its opener (JProduct marks it changed after opening it).
 */
public abstract class JDataEntryDialog extends JFrame implements DataEntryFormIC {

	protected ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

	protected JABSPresentationObjectGeneric absPresentationObject;

	protected IABSTableModel tableModel;

	protected JABSTablePanel tablePanel;

	protected PersistentObject parentObject;

	/**
	 * 0 allows editing: any other level makes actionOpen use inquiry mode except for add, and
	 * refreshToolbar enables Save only at 0.
	 */
	protected int accessLevel;

	/**
	 * 1 add, 2 modify, 3 inquiry, 4 duplicate; 6 is saved as a new record like 1 and 4. setMode
	 * copies it to the presentation object.
	 */
	protected int mode;

	protected String titleForm = "";

	protected JPanel buttonPanel;

	protected JABSSaveAndExitButton btnSave;

	protected JABSCancelButton btnCancel;

	/**
	 * When set, a duplicate-key failure on save is only logged under the form title instead of
	 * being reported to the user.
	 */
	protected boolean suppressUniqueConstrainedExceptionWarning = false;

	/** whether saving stores the record on the server (else only in the table model) */
	protected boolean dbAccessEnabled = true;

	protected JABSFaddingLabel titleLabel;

	protected JABSButton btnFirst;
	protected JABSButton btnPrevious;
	protected JABSButton btnNext;
	protected JABSButton btnLast;
	protected JABSButton btnExit;

	/** goes through the rows of the table panel as they are shown (the navigation buttons) */
	protected RowIterator rowIterator = new RowIterator();

	/** the rows the dialog goes through; the table panel may give its own (updateIterator) */
	protected obvatia.util.IndexIterator iterator = rowIterator;

	/**
	 * Goes through the view rows of the table panel from the row shown.
	 */
	public class RowIterator implements obvatia.util.IndexIterator {

		protected int rowCount() {
			// With no panel the count is 0, so hasNext is false and getLastIndex gives -1.
			return JDataEntryDialog.this.tablePanel == null ? 0 : JDataEntryDialog.this.tablePanel.getTableModel().getRowCount();
		}

		protected int current() {
			// The selected view row, or -1 when nothing is selected. Then hasPrevious is false and
			// the next index is 0. Example: with 5 rows and row 4 selected, hasNext is 4 + 1 < 5,
			// which is false, and hasPrevious is true.
			return JDataEntryDialog.this.tablePanel == null ? -1 : JDataEntryDialog.this.tablePanel.getTable().getSelectedRow();
		}

		public boolean hasNext() {
			return this.current() + 1 < this.rowCount();
		}

		public boolean hasPrevious() {
			return this.current() > 0;
		}

		public int getNextIndex() {
			return this.current() + 1;
		}

		public int getPreviousIndex() {
			return this.current() - 1;
		}

		public int getFirstIndex() {
			return 0;
		}

		public int getLastIndex() {
			return this.rowCount() - 1;
		}
	}

	public JDataEntryDialog(int accessLevel) {
		this(accessLevel, null, true, false);
	}

	public JDataEntryDialog(int accessLevel, IABSTableModel tableModel) {
		this(accessLevel, tableModel, true, false);
	}

	public JDataEntryDialog(int accessLevel, IABSTableModel tableModel, boolean modal) {
		this(accessLevel, tableModel, modal, false);
	}

	/**
	 * The modal and resizable arguments are not stored anywhere.
	 */
	public JDataEntryDialog(int accessLevel, IABSTableModel tableModel, boolean modal, boolean resizable) {
		// a frame: modal only tells what the screens ask for, the window blocks nothing
		super();
		// opened from a modal dialog (a table of it), the window still takes input
		this.setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		this.accessLevel = accessLevel;
		this.tableModel = tableModel;
		this.setResizable(true);
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				JDataEntryDialog.this.actionClose();
			}
		});
		// This call runs inside the base constructor, before a subclass's own field initialisers,
		// so the subclass implementation cannot rely on them yet.
		this.absPresentationObject = this.createPresentationObject();
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setParentPresentationObject(this);
			this.absPresentationObject.setParentDataEntryForm(this);
			this.absPresentationObject.setAccessLevel(accessLevel);
			if (this.absPresentationObject.getCurrentObject() != null) {
				// Remembers the record class so that newRecord can create records later, even when
				// the presentation object holds none.
				this.recordClass = this.absPresentationObject.getCurrentObject().getClass();
			}
		}
		this.getContentPane().setLayout(new BorderLayout());
		if (this.absPresentationObject != null) {
			this.getContentPane().add(this.absPresentationObject, BorderLayout.CENTER);
		}
		this.titleLabel = new JABSFaddingLabel();
		this.getContentPane().add(this.titleLabel, BorderLayout.NORTH);
		// The numbers 0 to 3 are the directions that navigationButton passes to actionFirst,
		// actionPrevious, actionNext and actionLast.
		this.btnFirst = this.navigationButton("/obvatia/ts/icons/First.gif", "|<", 0);
		this.btnPrevious = this.navigationButton("/obvatia/icons/Left.gif", "<", 1);
		this.btnNext = this.navigationButton("/obvatia/icons/Right.gif", ">", 2);
		this.btnLast = this.navigationButton("/obvatia/ts/icons/Last.gif", ">|", 3);
		this.btnExit = new obvatia.swing.button.JABSExitButton();
		this.btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JDataEntryDialog.this.actionClose();
			}
		});
		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		this.buttonPanel.add(this.btnFirst);
		this.buttonPanel.add(this.btnPrevious);
		this.buttonPanel.add(this.btnNext);
		this.buttonPanel.add(this.btnLast);
		this.btnSave = new JABSSaveAndExitButton();
		this.btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Save and exit closes the window only when the save succeeded; after a failed
				// check or save the window stays open with its fields.
				if (JDataEntryDialog.this.actionSave()) {
					JDataEntryDialog.this.actionDestroy();
				}
			}
		});
		this.btnCancel = new JABSCancelButton();
		this.btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JDataEntryDialog.this.actionCancel();
			}
		});
		this.buttonPanel.add(this.btnSave);
		this.buttonPanel.add(this.btnCancel);
		this.buttonPanel.add(this.btnExit);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
		// at least the screen's own size, so that no field is squeezed
		this.pack();
		// Example: a packed size of 620x540 becomes 700x540.
		this.setSize(Math.max(700, this.getWidth()), Math.max(500, this.getHeight()));
		this.setLocationRelativeTo(obvatia.forms.MainFrame.getInstance());
	}

	/**
	 * Direction 0 means first, 1 previous and 2 next; any other value means last.
	 */
	private JABSButton navigationButton(String icon, String text, final int direction) {
		// the icons are blank stand-ins: the text tells the direction
		JABSButton b = new JABSButton(text);
		b.setIcon(obvatia.util.ABSIconProvider.getInstance().getImageIcon(icon));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				switch (direction) {
				case 0:
					JDataEntryDialog.this.actionFirst();
					break;
				case 1:
					JDataEntryDialog.this.actionPrevious();
					break;
				case 2:
					JDataEntryDialog.this.actionNext();
					break;
				default:
					JDataEntryDialog.this.actionLast();
					break;
				}
			}
		});
		return b;
	}

	/**
	 * Shows the first (0), previous (1), next (2) or last (3) row of the table panel, after the changes
	 * of the record shown are dealt with.
	 */
	protected boolean navigate(int direction) {
		if (this.tablePanel == null) {
			return false;
		}
		int viewRow;
		// The target is computed from the selection before canChangeRecord runs, because a save
		// there may leave the grid without a selection.
		switch (direction) {
		case 0:
			viewRow = this.rowIterator.getFirstIndex();
			break;
		case 1:
			viewRow = this.rowIterator.getPreviousIndex();
			break;
		case 2:
			viewRow = this.rowIterator.getNextIndex();
			break;
		default:
			viewRow = this.rowIterator.getLastIndex();
			break;
		}
		// the row is taken from the row shown before saving it: a grid read again after the save has lost its selection
		if (!this.canChangeRecord()) {
			return false;
		}
		// Rejects targets that fall outside the table: previous from row 0 gives -1, next from the
		// last row gives rowCount, and last on an empty table gives -1.
		if (viewRow < 0 || viewRow >= this.tablePanel.getTableModel().getRowCount()) {
			return false;
		}
		// Selecting first makes RowIterator read the new row when the buttons are updated.
		this.tablePanel.getTable().setRowSelectionInterval(viewRow, viewRow);
		try {
			// Reset so that afterwards it tells whether this class's updatePresentationObject ran;
			// an override may skip it.
			this.rowShown = false;
			// The view row is converted to a model row because updatePresentationObject and
			// getRowID work with model rows.
			this.updatePresentationObject(this.tablePanel.getTable().convertViewRowToModelRow(viewRow));
			// a dialog's own updatePresentationObject only makes the row's record the current one (ProductListPerCustomerDialog): it is shown here
			// as made current (getCurrentObject would take the fields of the row left into it)
			if (!this.rowShown && this.absPresentationObject.getObject() != null) {
				this.absPresentationObject.displayObject(this.absPresentationObject.getObject());
				this.updateNavigationButtons();
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return true;
	}

	/** set when updatePresentationObject of this class shows the row */
	private boolean rowShown;

	/**
	 * Shows the first row of the table panel; false when the record shown stays.
	 */
	public boolean actionFirst() {
		return this.navigate(0);
	}

	public boolean actionPrevious() {
		return this.navigate(1);
	}

	public boolean actionNext() {
		return this.navigate(2);
	}

	public boolean actionLast() {
		return this.navigate(3);
	}

	/**
	 * True when the window may show another record: nothing changed, or the changes were saved or dropped.
	 */
	protected boolean canChangeRecord() {
		// Inquiry mode never asks, because nothing there can be saved.
		if (!this.isSomethingChanged() || this.getMode() == 3) {
			return true;
		}
		int answer = JOptionPane.showConfirmDialog(this, this.resButtons.getString("msgYou_made_some_changes"),
				this.resButtons.getString("msgConfirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			return this.saveCurrentRecord();
		}
		// Yes counts only if the save succeeds. No drops the changes and returns true. Cancel, or
		// closing the question, gives false.
		return answer == JOptionPane.NO_OPTION;
	}

	/** Saves the record shown (Save and exit); the screens' dialogs add their own work to saveCurrentRecord. */
	public boolean actionSave() {
		// a dialog's own saveCurrentRecord reads the record before the base saves it (PurchaseOrderLinesDialog): the screen is taken first
		PersistentObject po = this.getMode() == 3 || this.absPresentationObject == null ? null : this.absPresentationObject.getCurrentObject();
		// The screen is copied into the record once here; screenTaken stops the base
		// saveCurrentRecord from copying it again. The finally clears the flag even when the save
		// throws.
		if (po != null) {
			this.absPresentationObject.mapScreenToObject(po);
			this.screenTaken = true;
		}
		try {
			return this.saveCurrentRecord();
		} finally {
			this.screenTaken = false;
		}
	}

	/** set while Save has taken the screen into the record (saveCurrentRecord does not take it again) */
	private boolean screenTaken;

	/**
	 * Shows the object of the row of the model.
	 */
	protected void updatePresentationObject(int modelRow) throws Exception {
		// Set before loading so that navigate knows this class has already displayed the row.
		this.rowShown = true;
		try {
			long id = this.tableModel.getRowID(modelRow);
			PersistentObject po = this.absPresentationObject.load(id);
			this.absPresentationObject.displayObject(po);
			// After a stored row is shown, add and duplicate mode become modify at access level 0
			// and inquiry otherwise, so a later save stores the record instead of creating it
			// again.
			if (this.getMode() == 1 || this.getMode() == 4) {
				this.setMode(this.accessLevel == 0 ? 2 : 3);
			}
		} catch (Exception e) {
			// Load errors are reported here, so navigate still returns true and the buttons are
			// still refreshed.
			ExceptionHandler.handle(e);
		}
		this.updateNavigationButtons();
	}

	protected void updateNavigationButtons() {
		// Add mode turns navigation off. First and Previous follow hasPrevious, Next and Last
		// follow hasNext. Example: on row 0 of 3, First and Previous are off and Next and Last are
		// on.
		boolean rows = this.tablePanel != null && this.getMode() != 1;
		this.btnFirst.setEnabled(rows && this.rowIterator.hasPrevious());
		this.btnPrevious.setEnabled(rows && this.rowIterator.hasPrevious());
		this.btnNext.setEnabled(rows && this.rowIterator.hasNext());
		this.btnLast.setEnabled(rows && this.rowIterator.hasNext());
	}

	/**
	 * Puts the record shown into the row of the table panel again.
	 */
	public void updateCurrentRecordGrid() {
		this.updateTableModel(this.absPresentationObject.getCurrentObject());
	}

	/**
	 * Places the dialog in the middle of the screen (a dialog larger than the screen at its top left).
	 */
	public void centerDialog() {
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// getSize returns a copy, so clamping it only moves the window and never resizes it.
		// Example: on a 1920x1080 screen a 700x500 window goes to (610, 290), and a 2000-wide
		// window gets x = 0.
		java.awt.Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	public void setTextLabel(String text) {
		this.titleLabel.setText(text);
	}

	/**
	 * Enables the buttons for the mode and the access level.
	 */
	public void refreshToolbar() {
		// Save is enabled only outside inquiry mode and at access level 0.
		this.btnSave.setEnabled(this.getMode() != 3 && this.accessLevel == 0);
		this.updateNavigationButtons();
	}

	public void refreshToolbar(int accessLevel) {
		this.setAccessLevel(accessLevel);
		this.refreshToolbar();
	}

	/**
	 * The presentation object that shows the fields of the record.
	 */
	protected abstract JABSPresentationObjectGeneric createPresentationObject();

	public JABSTablePanel getTablePanel() {
		return this.tablePanel;
	}

	public IABSTableModel getTableModel() {
		return this.tableModel;
	}

	/**
	 * Model row of the record shown (the selected row of the table panel), -1 if none.
	 */
	public int getCurrentRowInModel() {
		return this.tablePanel == null ? -1 : this.tablePanel.getSelectedModelRow();
	}

	/**
	 * Without the warning a duplicate record is only logged when saving.
	 */
	public void setSuppressUniqueConstrainedExceptionWarning(boolean suppress) {
		this.suppressUniqueConstrainedExceptionWarning = suppress;
	}

	/**
	 * Saves the record and keeps the window open (the record stays in modify mode).
	 */
	public boolean actionSaveDontClose() {
		boolean saved = this.actionSave();
		// Example: a record saved in add mode 1 switches to mode 2, so a second save stores it
		// instead of creating a copy.
		if (saved && (this.getMode() == 1 || this.getMode() == 4 || this.getMode() == 6)) {
			this.setMode(2);
		}
		return saved;
	}

	public JABSPresentationObjectGeneric getPresentationObject() {
		return this.absPresentationObject;
	}

	public void setTitleForm(String title) {
		this.titleForm = title;
		this.setTitle(title);
	}

	public String getTitleForm() {
		return this.titleForm;
	}

	/**
	 * Opens the window for the table panel's row; its screen's parent is the screen that holds the
	 * table panel (JWorkOrderLine, JDeliveryNoteLines read it as getParentPresObj()).
	 */
	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
		return this.actionOpen(recordMode, tablePanel, tablePanel == null ? null : tablePanel.getParentPresentationObjectGeneric());
	}

	/**
	 * Opens the window in the mode (1 add, 2 modify, 3 inquiry, 4 duplicate) for the selected row of
	 * the table panel.
	 */
	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
		this.tablePanel = tablePanel;
		// A model or parent object given earlier is kept; the panel fills them only when they are
		// missing.
		if (tablePanel != null && this.tableModel == null) {
			this.tableModel = tablePanel.getTableModel();
		}
		if (parentPresentationObject != null && this.absPresentationObject != null) {
			this.absPresentationObject.setParentPresentationObject(parentPresentationObject);
		}
		if (tablePanel != null && this.parentObject == null) {
			this.parentObject = tablePanel.getParentObject();
		}
		// Example: access level 1 with record mode 2 gives 3, while record mode 1 stays 1 (and
		// Save then stays disabled).
		this.setMode(this.accessLevel != 0 && recordMode != 1 ? 3 : recordMode);
		try {
			PersistentObject po = null;
			if (recordMode != 1 && tablePanel != null && tablePanel.isParentNew()) {
				// a line of a parent not saved yet is only in the table
				po = (PersistentObject) tablePanel.getSelectedObject();
				// A duplicate works on a copy with ID -1, so the row's own object stays unchanged
				// and the save creates a new record.
				if (po != null && recordMode == 4) {
					po = po.makeCopy();
					po.setID(-1);
				}
			} else if (recordMode != 1 && tablePanel != null) {
				long id = tablePanel.getSelectedID();
				po = this.absPresentationObject.load(id);
				// a screen without a load of its own shows the object it was made with (JAlternativeSupplierProduct)
				if (po == null) {
					po = this.absPresentationObject.getCurrentObject();
				}
				if (po != null && recordMode == 4) {
					// ID -1 marks the loaded record as new, so saveCurrentRecord creates it (mode
					// 4).
					po.setID(-1);
				}
			} else if (recordMode == 1) {
				// Without a panel, a mode other than 1 leaves po null, and null is displayed.
				po = this.newRecord();
			}
			this.absPresentationObject.displayObject(po);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		// The toolbar is refreshed after the mode is set, and the window is shown last, already
		// filled.
		this.refreshToolbar();
		this.setTitle(this.titleForm);
		this.setVisible(true);
		return true;
	}

	/**
	 * Checks the fields, stores the record (new in add and duplicate mode) and puts it into the table model.
	 */
	/**
	 * A new record: the fields are cleared for it.
	 */
	public boolean actionAdd() {
		// The mode is set before the record is displayed, so the presentation object is already in
		// add mode when it shows the empty record.
		this.setMode(1);
		this.absPresentationObject.displayObject(this.newRecord());
		this.absPresentationObject.setFocusOnFirstField();
		return true;
	}

	/** class of the records of the dialog: of the record its presentation object holds when made */
	private Class recordClass;

	/**
	 * A new object of the class of the record shown (or of the dialog's records), null when the
	 * dialog never held one.
	 */
	private PersistentObject newRecord() {
		// the record as held, without taking the (empty) fields into it
		PersistentObject po = (PersistentObject) this.absPresentationObject.getObject();
		if (po != null) {
			// The class of the record currently held replaces the one remembered earlier.
			this.recordClass = po.getClass();
		}
		if (this.recordClass == null) {
			return null;
		}
		try {
			// The class needs a no-argument constructor; otherwise the error is reported and null
			// is returned.
			return (PersistentObject) this.recordClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			ExceptionHandler.handle(e);
			return null;
		}
	}

	/**
	 * A new record with the values of the one shown.
	 */
	public boolean actionDuplicate() {
		PersistentObject po = this.absPresentationObject.getCurrentObject();
		if (po == null) {
			return false;
		}
		// The copy gets ID -1 and mode 4, so saving creates a new record and leaves the original
		// stored one unchanged.
		po = po.makeCopy();
		po.setID(-1);
		this.setMode(4);
		this.absPresentationObject.displayObject(po);
		this.absPresentationObject.setFocusOnFirstField();
		return true;
	}

	/**
	 * Called after the record was saved (and put in the table); nothing by default.
	 */
	public void actionAfterSave() {
	}

	protected boolean saveCurrentRecord() {
		if (this.getMode() == 3 || this.absPresentationObject == null) {
			// Inquiry mode counts as saved, so closing and navigation go on without storing
			// anything.
			return true;
		}
		try {
			// the screens' checks read the object (JPurchaseOrder.validateObject): it takes the screen first
			PersistentObject po = this.absPresentationObject.getCurrentObject();
			if (po != null && !this.screenTaken) {
				this.absPresentationObject.mapScreenToObject(po);
			}
			// A failed check stores nothing and leaves the table model and the changed flag as
			// they were.
			if (!this.absPresentationObject.validateObject()) {
				return false;
			}
			if (this.tablePanel != null && this.tablePanel.isParentNew()) {
				// the line stays in the table, flagged, until its new parent is saved with it
				PersistentObject line = this.absPresentationObject.getCurrentObject();
				// Example: a new line, or an inserted line edited again, keeps 'I'; a line already
				// stored gets 'U'.
				boolean adding = this.getMode() == 1 || this.getMode() == 4 || this.getMode() == 6;
				line.setDbFlag(adding || line.getDbFlag() == 'I' ? 'I' : 'U');
			} else if (this.getMode() == 1 || this.getMode() == 4 || this.getMode() == 6) {
				// Mode 1, 4 or 6 creates a new record; any other mode stores the existing one.
				this.absPresentationObject.create();
			} else {
				this.absPresentationObject.store();
			}
			// The table is updated first, then the changed flag is cleared, so the actionAfterSave
			// hook sees a saved, unchanged record.
			this.updateTableModel(this.absPresentationObject.getCurrentObject());
			this.absPresentationObject.setSomethingChanged(false);
			this.actionAfterSave();
			return true;
		} catch (obvatia.exceptions.UniqueConstrainedException e) {
			if (this.suppressUniqueConstrainedExceptionWarning) {
				ExceptionHandler.handleWithLogOnly(e, this.titleForm);
			} else {
				ExceptionHandler.handle(e);
			}
			return false;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Puts the saved object into the table model: a new row after adding, the selected row after modifying.
	 */
	protected void updateTableModel(PersistentObject po) {
		// a table seen through a map (StandardDeliveryLineTable) holds its rows in the model behind it
		IABSTableModel rows = this.tableModel instanceof ABSTableMap ? ((ABSTableMap) this.tableModel).getActualModel() : this.tableModel;
		// With no object, or rows not held as persistent objects, the whole grid is refreshed
		// instead.
		if (po == null || !(rows instanceof ABSPOTableModel)) {
			if (this.tablePanel != null) {
				this.tablePanel.actionRefreshGrid();
			}
			return;
		}
		ABSPOTableModel model = (ABSPOTableModel) rows;
		// a grid whose rows are lists of column values (read by a query of its own) is read again
		if (this.tablePanel != null && !holdsObjects(model, po)) {
			this.tablePanel.populate(this.tablePanel.getCurrentSelectionCriteria());
			return;
		}
		// the row of the object (a new one, not stored yet, only as itself), else of its ID
		int row = model.getIndexOf((Object) po);
		if (row < 0 && po.getID() > 0) {
			row = model.getIndexOf(po.getID());
		}
		if (row >= 0) {
			// An existing row is replaced; otherwise the saved object is appended as a new row.
			model.updateObject(row, po);
		} else {
			model.addObject(po);
		}
	}

	/** Whether the rows of the model are objects like the one given (not lists of column values). */
	private static boolean holdsObjects(ABSPOTableModel model, PersistentObject po) {
		// a grid edited in place holds lists of column values (DeliveryVariationsChildTable reads its rows as lists)
		if (model instanceof obvatia.swing.table.ABSEditableTableModel) {
			return false;
		}
		if (model.getRowCount() > 0) {
			// rows of another class (DTOs of a list) are read again as well
			Object row = model.getObjectAt(0);
			return row instanceof PersistentObject && (row.getClass().isInstance(po) || po.getClass().isInstance(row));
		}
		model.getDataArray().add(po);
		try {
			for (int column = 0; column < model.getColumnCount(); column++) {
				model.getValueAt(0, column);
			}
			return true;
		} catch (ClassCastException e) {
			return false;
		} catch (RuntimeException e) {
			// the model reads the object (a field of it is still empty)
			return true;
		} finally {
			model.getDataArray().remove(po);
		}
	}

	/**
	 * Leaves the window as Exit does (asking first when something was changed).
	 */
	public void actionCancel() {
		this.actionClose();
	}

	/**
	 * Closes the window, asking first when something was changed: Yes saves the changes, No drops them
	 * (as the windows take the answer), Cancel stays.
	 */
	public boolean actionClose() {
		// When the user cancels the question or the save fails, the window stays open and false is
		// returned.
		if (!this.canChangeRecord()) {
			return false;
		}
		return this.actionDestroy();
	}

	public boolean actionDestroy() {
		// Hides and disposes the window without asking; Save and exit calls this directly after a
		// successful save.
		this.setVisible(false);
		this.dispose();
		return true;
	}

	public boolean cleanUpAllComponents() {
		JABSPresentationObject.destroyComponents(this.getContentPane());
		return true;
	}

	public void setParentObject(PersistentObject po) {
		this.parentObject = po;
	}

	public PersistentObject getParentObject() {
		return this.parentObject;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
		// Copying the level to the presentation object keeps its fields in step with the toolbar.
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setAccessLevel(accessLevel);
		}
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setMode(mode);
		}
	}

	public int getMode() {
		return this.mode;
	}

	public boolean isSomethingChanged() {
		return this.absPresentationObject != null && this.absPresentationObject.isSomethingChanged();
	}

	public void setSomethingChanged(boolean somethingChanged) {
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setSomethingChanged(somethingChanged);
		}
	}

	public void setFocusFields() {
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setFocusOnFirstField();
		}
	}

	/**
	 * These DataEntryFormIC members do nothing in this dialog, and getTableToExport gives no
	 * table.
	 */
	public void displayCounter() {
	}

	public void setParentTabbedPane(JTabbedPane tabPane, int index) {
	}

	public void parentTabSelected() {
	}

	public JABSTablePanel getTableToExport() {
		return null;
	}

	public void openComports() throws Exception {
	}

	public void closeComports() {
	}

	public void settingChanged(ABSSettingsEvent ev) {
	}

	/** The rows the dialog goes through, given by the table panel. */
	public void updateIterator(obvatia.util.IndexIterator iterator) {
		// Null restores the dialog's own RowIterator.
		this.iterator = iterator == null ? this.rowIterator : iterator;
	}
}
