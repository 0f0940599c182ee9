/*
 * Base screen that shows one record in a presentation object built by the subclass, under a title
 * label and a key-field panel, with an optional tool bar of six buttons at the bottom. Every
 * action first changes the mode through setMode, which passes it to the presentation object and
 * re-enables the buttons through refreshButtons, and only then displays anything. Add and
 * duplicate show a new or copied object. Save maps the screen into the object, validates it,
 * creates or stores it, then reloads it by ID in browse mode. Cancel and delete return to browse
 * mode and hand the focus back to the key fields, and only access level 0 allows writing.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Screen of the main window that shows one record (a master record such as a customer) in its
 * presentation object. The key fields pick the record; actionModify opens it for changes, actionSave
 * stores it, actionCancel drops the changes.
 */
@SuppressWarnings("unchecked")
public abstract class JDataEntryPanel<T extends PersistentObject> extends JPanel implements DataEntryFormIC {

	/**
	 * The delete and close confirmations read their message texts from this bundle.
	 */
	protected ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

	/**
	 * Set once in the constructor; actionAdd, actionDelete and actionCancel use it without a null
	 * check, so a form that reaches them needs a non-null presentation object.
	 */
	protected JABSPresentationObjectGeneric<T> absPresentationObject;

	protected Frame parentFrame;

	protected String title;

	/**
	 * Only 0 enables Add, Duplicate, Delete and Save and lets actionModify and actionOpen enter a
	 * change mode; any other value keeps opened records in browse mode.
	 */
	protected int accessLevel;

	/** 1 add, 2 modify, 3 browse (a form starts browsing: its key fields load records), 4 duplicate */
	protected int mode = 3;

	protected int buttonsConfig;

	protected String keyName;

	protected PersistentObject parentObject;

	protected JTabbedPane parentTabbedPane;

	protected JABSFaddingLabel titleLabel;

	/** panel of the key fields above the record */
	protected JPanel panel;

	/** panel of the record */
	protected JPanel centerPanel2;

	/**
	 * These stay null for a form built without buttons; refreshButtons tests btnAdd and
	 * disableModifyingButtons tests each one before use.
	 */
	protected JABSButton btnAdd;
	protected JABSButton btnModify;
	protected JABSButton btnDuplicate;
	protected JABSButton btnDelete;
	public JABSButton btnSave;
	public JABSButton btnCancel;

	/**
	 * Stays -1 until setParentTabbedPane; setTitle renames the tab only while this index is inside
	 * the tab count.
	 */
	protected int tabIndex = -1;

	/**
	 * Delegates with buttonsConfig 0 and keyName null; of the public constructors, only this one
	 * and the one taking withButtons can leave out the tool bar.
	 */
	public JDataEntryPanel(int accessType, Frame f, String title, boolean withButtons) {
		this(accessType, f, title, 0, withButtons, null);
	}

	public JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig) {
		this(accessType, f, title, buttonsConfig, true, null);
	}

	public JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig, boolean withButtons) {
		this(accessType, f, title, buttonsConfig, withButtons, null);
	}

	public JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig, String keyName) {
		this(accessType, f, title, buttonsConfig, true, keyName);
	}

	private JDataEntryPanel(int accessType, Frame f, String title, int buttonsConfig, boolean withButtons, String keyName) {
		super(new BorderLayout());
		this.accessLevel = accessType;
		this.parentFrame = f;
		this.title = title;
		this.buttonsConfig = buttonsConfig;
		this.keyName = keyName;
		this.titleLabel = new JABSFaddingLabel(title);
		this.panel = new JPanel(new BorderLayout());
		this.centerPanel2 = new JPanel(new BorderLayout());
		JPanel north = new JPanel(new BorderLayout());
		north.add(this.titleLabel, BorderLayout.NORTH);
		north.add(this.panel, BorderLayout.CENTER);
		this.add(north, BorderLayout.NORTH);
		this.add(this.centerPanel2, BorderLayout.CENTER);
		// createPresentationObject runs inside the superclass constructor, before the subclass's
		// own field initialisers, so it must not depend on subclass fields.
		this.absPresentationObject = this.createPresentationObject();
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setParentDataEntryForm(this);
			this.absPresentationObject.setAccessLevel(accessType);
			this.absPresentationObject.setMode(this.mode);
			this.centerPanel2.add(this.absPresentationObject, BorderLayout.CENTER);
			// The class of the first current object is remembered so newRecord can still build a
			// record after the screen has shown null.
			if (this.absPresentationObject.getCurrentObject() != null) {
				this.recordClass = this.absPresentationObject.getCurrentObject().getClass();
			}
		}
		if (withButtons) {
			// The tool bar comes last because refreshButtons reads the mode and the presentation
			// object set above.
			this.createButtons();
		}
	}

	protected abstract JABSPresentationObjectGeneric<T> createPresentationObject();

	private obvatia.forms.AccessControllerCustomer accessController;

	private javax.swing.JScrollPane scrollPane;

	/** The customer access rights of the user, read once per form. */
	public obvatia.forms.AccessControllerCustomer getAccessController() {
		// Built lazily on first use and then reused for the life of the form.
		if (this.accessController == null) {
			this.accessController = new obvatia.forms.AccessControllerCustomer();
		}
		return this.accessController;
	}

	/**
	 * The viewport of a form that lays itself out whole: its view then replaces the title, key and
	 * record panels of this form.
	 */
	public javax.swing.JViewport getViewport() {
		// Only the first call rebuilds the form: removeAll also drops the tool bar and the
		// presentation object, and later calls reuse the same scroll pane.
		if (this.scrollPane == null) {
			this.removeAll();
			this.scrollPane = new javax.swing.JScrollPane();
			this.add(this.scrollPane, BorderLayout.CENTER);
			this.revalidate();
		}
		return this.scrollPane.getViewport();
	}

	/**
	 * The tool bar of the record: add, modify, duplicate, delete, save and cancel.
	 */
	protected void createButtons() {
		this.btnAdd = new obvatia.swing.button.JABSAddButton(true);
		this.btnModify = new obvatia.swing.button.JABSModifyButton(true);
		this.btnDuplicate = new JABSButton(true, "btnDuplicate", "Duplicate.gif");
		this.btnDelete = new obvatia.swing.button.JABSDeleteButton(true);
		this.btnSave = new obvatia.swing.button.JABSSaveButton(true);
		this.btnCancel = new obvatia.swing.button.JABSCancelButton(true);
		this.btnAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JDataEntryPanel.this.actionAdd();
			}
		});
		this.btnModify.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JDataEntryPanel.this.actionModify();
			}
		});
		this.btnDuplicate.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JDataEntryPanel.this.actionDuplicate();
			}
		});
		this.btnDelete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JDataEntryPanel.this.actionDelete();
			}
		});
		this.btnSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JDataEntryPanel.this.actionSave();
			}
		});
		this.btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				JDataEntryPanel.this.actionCancel();
			}
		});
		java.util.ArrayList buttons = new java.util.ArrayList();
		buttons.add(this.btnAdd);
		buttons.add(this.btnModify);
		buttons.add(this.btnDuplicate);
		buttons.add(this.btnDelete);
		buttons.add(this.btnSave);
		buttons.add(this.btnCancel);
		JABSScrollableToolBar toolBar = new JABSScrollableToolBar(buttons);
		// The tool bar is registered with the shared settings instance so it follows settings
		// changes.
		ABSSettings.getInstance().addABSSettingsListener(toolBar);
		this.add(toolBar, BorderLayout.SOUTH);
		// In the starting browse mode with no stored record, this leaves only Add on, and only at
		// access level 0.
		this.refreshButtons();
	}

	/**
	 * Enables the buttons for the mode (no record, or a record being changed) and the access level.
	 */
	protected void refreshButtons() {
		// A null Add button means the form was built without a tool bar, so there is nothing to
		// update.
		if (this.btnAdd == null) {
			return;
		}
		boolean editing = this.mode == 1 || this.mode == 2 || this.mode == 4;
		boolean writable = this.accessLevel == 0;
		// a stored record is shown (forms whose getPersistentObject gives none still show theirs)
		boolean record = this.shownRecord() != null;
		this.btnAdd.setEnabled(!editing && writable);
		this.btnModify.setEnabled(!editing && record);
		this.btnDuplicate.setEnabled(!editing && record && writable);
		this.btnDelete.setEnabled(!editing && record && writable);
		this.btnSave.setEnabled(editing && writable);
		this.btnCancel.setEnabled(editing);
	}

	/**
	 * Disables the buttons that change the record shown (none is chosen); a new record can still be added.
	 */
	public void disableModifyingButtons() {
		// Add and Cancel keep their state, and the next setMode or refreshButtons recomputes all
		// six.
		JABSButton[] buttons = { this.btnModify, this.btnDuplicate, this.btnDelete, this.btnSave };
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].setEnabled(false);
			}
		}
	}

	/**
	 * A new record: the form goes into add mode first (the screens read the mode while they show the
	 * record), then a new object of the form's records is shown.
	 */
	public boolean actionAdd() {
		// setMode(1) also switches the buttons to Save and Cancel before any field is touched.
		this.setMode(1);
		this.enableAllFields();
		T po = this.newRecord();
		// the screen puts its default values in the new record (fillDefaultValues) before it is shown
		if (po != null) {
			this.absPresentationObject.setCurrentObject(po);
			this.absPresentationObject.fillDefaultValues();
		}
		// displayObject runs even when newRecord gave null, so the form then stays in add mode
		// with no object.
		this.absPresentationObject.displayObject(po);
		this.firstModifiableFieldGetFocus();
		return true;
	}

	/** class of the records of the form: of the record its presentation object holds when made */
	private Class recordClass;

	/**
	 * A new object of the class of the record shown (or of the form's records), null when the form
	 * never held one and names none.
	 */
	private T newRecord() {
		// The class of the current object wins and is remembered for later calls.
		PersistentObject po = this.absPresentationObject.getCurrentObject();
		if (po != null) {
			this.recordClass = po.getClass();
		}
		// else the class the form is declared for (JDataEntryPanel<TheRecord>)
		if (this.recordClass == null && this.getClass().getGenericSuperclass() instanceof java.lang.reflect.ParameterizedType) {
			java.lang.reflect.Type type = ((java.lang.reflect.ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
			if (type instanceof Class) {
				this.recordClass = (Class) type;
			}
		}
		if (this.recordClass == null) {
			return null;
		}
		try {
			// Needs an accessible no-argument constructor; any reflective failure is reported and
			// gives null.
			return (T) this.recordClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			ExceptionHandler.handle(e);
			return null;
		}
	}

	/**
	 * A new record with the values of the one shown.
	 */
	public boolean actionDuplicate() {
		// Unlike Delete, this accepts a current object that was never stored.
		PersistentObject po = this.getPersistentObject();
		if (po == null) {
			return false;
		}
		po = po.makeCopy();
		// An ID of -1 keeps shownRecord from treating the copy as stored, and mode 4 makes
		// storeRecord create it rather than store it.
		po.setID(-1);
		this.setMode(4);
		this.enableAllFields();
		this.absPresentationObject.displayObject((T) po);
		this.firstModifiableFieldGetFocus();
		return true;
	}

	/**
	 * Deletes the record shown after the user agrees.
	 */
	public void actionDelete() {
		// Nothing happens for an empty screen or for a record that has no positive ID yet.
		if (this.shownRecord() == null) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this, this.resButtons.getString("msgDeleteRecord"), this.resButtons.getString("msgConfirmation"),
				JOptionPane.YES_NO_OPTION);
		// No, or closing the dialog, keeps the record.
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// If remove throws, the error is reported and the mode, record and buttons stay as
			// they were.
			this.absPresentationObject.remove();
			this.setMode(3);
			this.showNoRecord();
			this.enableKeyFields();
			this.firstKeyFieldGetFocus();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * No record is shown after Delete: the screen is told so, its fields and tables are emptied and
	 * the buttons that change a record are off.
	 */
	private void showNoRecord() {
		this.absPresentationObject.displayObject(null);
		this.absPresentationObject.clearAllFields();
		clearTables(this.absPresentationObject);
		this.refreshButtons();
	}

	/**
	 * Walks the component tree depth first; it stops descending at a table panel and clears every
	 * one it finds.
	 */
	private static void clearTables(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof JABSTablePanel) {
				((JABSTablePanel) c).clearTable();
			} else if (c instanceof java.awt.Container) {
				clearTables((java.awt.Container) c);
			}
		}
	}

	/**
	 * Saves the record; after saving the record is shown again as stored.
	 */
	protected boolean saveCurrentRecord() {
		// In browse mode storeRecord succeeds at once, so this still reloads and refreshes without
		// writing anything.
		if (!this.storeRecord()) {
			return false;
		}
		// Browse mode is set before the reload so the screen displays the stored record read only.
		this.setMode(3);
		try {
			// reloaded, so its lines lose the add flags of this save (a second save would add them again)
			PersistentObject po = this.absPresentationObject == null ? null : this.absPresentationObject.getCurrentObject();
			// Only an object with a positive ID after saving is reloaded; otherwise the screen
			// keeps the object as it is. A failed reload is reported, but the save still counts as
			// done.
			PersistentObject stored = po != null && po.getID() > 0 ? this.absPresentationObject.load(po.getID()) : null;
			if (stored != null) {
				this.absPresentationObject.displayObject((T) stored);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		this.actionAfterLoad();
		return true;
	}

	/**
	 * Called when a record was loaded (or saved) and is shown.
	 */
	protected void actionAfterLoad() {
		// setMode refreshed the buttons before the reloaded record was displayed, so they are
		// refreshed again here against the record now shown.
		this.refreshButtons();
	}

	/** Enables every data-entry field of the record. */
	public void enableAllFields() {
		setFieldsEnabled(this.absPresentationObject, true);
	}

	/** Disables every data-entry field of the record (read only). */
	public void disableAllFields() {
		setFieldsEnabled(this.absPresentationObject, false);
	}

	/**
	 * Only components that are ABSDataEntryField change state; the recursion does not enter them,
	 * and other components such as buttons are left alone.
	 */
	private static void setFieldsEnabled(java.awt.Container container, boolean enabled) {
		if (container == null) {
			return;
		}
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof ABSDataEntryField) {
				c.setEnabled(enabled);
			} else if (c instanceof java.awt.Container) {
				setFieldsEnabled((java.awt.Container) c, enabled);
			}
		}
	}

	/**
	 * Empties the fields of the record.
	 */
	public void clearAllFields() {
		this.absPresentationObject.clearAllFields();
		// The buttons depend on the current object, so they are recomputed after the fields are
		// emptied.
		this.refreshButtons();
	}

	/**
	 * Enter was pressed in a key field.
	 */
	protected void actionEnterPressed() {
	}

	/**
	 * A record was picked in the search of a key field: it is loaded and shown as on Enter.
	 */
	protected void actionLocate() {
		// A subclass that overrides actionEnterPressed gets the same loading for a record picked
		// in the search.
		this.actionEnterPressed();
	}

	public abstract void firstKeyFieldGetFocus();

	public abstract void enableKeyFields();

	public abstract void firstModifiableFieldGetFocus();

	public JABSPresentationObjectGeneric<T> getPresentationObject() {
		return this.absPresentationObject;
	}

	protected PersistentObject getPersistentObject() {
		// Unlike shownRecord, this also returns a new or duplicated object that was never stored.
		return this.absPresentationObject == null ? null : this.absPresentationObject.getCurrentObject();
	}

	/** The stored record the presentation shows, null when none (or a new one) is shown. */
	private PersistentObject shownRecord() {
		PersistentObject po = this.absPresentationObject == null ? null : this.absPresentationObject.getCurrentObject();
		return po != null && po.getID() > 0 ? po : null;
	}

	public Frame getParentFrame() {
		return this.parentFrame;
	}

	/**
	 * Opens the record for changes (inquiry when the access level is read only).
	 */
	public void actionModify() {
		// Example: at access level 1 the form stays in mode 3 and the buttons again show Modify as
		// the only one on.
		this.setMode(this.accessLevel == 0 ? 2 : 3);
		if (this.getMode() == 2 && this.absPresentationObject != null) {
			// the screen's own rule for its fields in this mode (JProduct.setEnabled: setFieldsEnabled)
			this.absPresentationObject.setEnabled(true);
		}
		this.firstModifiableFieldGetFocus();
	}

	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
		PersistentObject po = null;
		try {
			// Add mode never loads; otherwise the table's selected ID is loaded, and a failure is
			// reported, returns false and leaves the mode unchanged.
			if (recordMode != 1 && tablePanel != null) {
				po = this.absPresentationObject.load(tablePanel.getSelectedID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return this.actionOpen(recordMode, tablePanel == null ? null : tablePanel.getTable(), po);
	}

	/**
	 * Shows the object in the mode.
	 */
	/**
	 * As actionOpen(recordMode, tablePanel), the record shown as a child of the parent presentation
	 * object.
	 */
	public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
		// The parent is attached before loading, so it is already in place when the record is
		// loaded and shown.
		if (parentPresentationObject != null) {
			this.absPresentationObject.setParentPresentationObject(parentPresentationObject);
		}
		return this.actionOpen(recordMode, tablePanel);
	}

	public boolean actionOpen(int recordMode, JABSTable table, PersistentObject po) {
		// Example: access level 1 with recordMode 2 gives 3; recordMode 1 is kept at any access
		// level, and refreshButtons still keeps Save off unless the level is 0.
		this.setMode(this.accessLevel != 0 && recordMode != 1 ? 3 : recordMode);
		this.absPresentationObject.displayObject((T) po);
		return true;
	}

	public boolean actionSave() {
		return this.saveCurrentRecord();
	}

	/**
	 * Validates the record and creates or stores it (screens that override actionSave save through
	 * saveCurrentRecord, which comes here and not back to their actionSave).
	 */
	private boolean storeRecord() {
		// With no presentation object, or in browse mode, nothing is written and the save counts
		// as a success.
		if (this.absPresentationObject == null || this.getMode() == 3) {
			return true;
		}
		try {
			// the screens' checks read the object (JPurchaseOrder.validateObject): it takes the screen first
			T po = this.absPresentationObject.getCurrentObject();
			if (po != null) {
				this.absPresentationObject.mapScreenToObject(po);
			}
			if (!this.absPresentationObject.validateObject()) {
				return false;
			}
			// Modes 1, 4 and 6 create a new record; every other mode stores the existing one.
			if (this.getMode() == 1 || this.getMode() == 4 || this.getMode() == 6) {
				this.absPresentationObject.create();
			} else {
				this.absPresentationObject.store();
			}
			// Clearing the flag keeps actionDestroy from asking about changes that are already
			// saved.
			this.absPresentationObject.setSomethingChanged(false);
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Drops the changes: the record is shown again as stored.
	 */
	public void actionCancel() {
		// Browse mode is set first so the reloaded record is shown read only.
		this.setMode(3);
		try {
			PersistentObject po = this.absPresentationObject.getCurrentObject();
			if (po != null && po.getID() > 0) {
				// A failed load is reported, and the key fields are still re-enabled below.
				this.absPresentationObject.displayObject((T) this.absPresentationObject.load(po.getID()));
			} else {
				// a record never stored is not shown again (the screen told: no record; its fields are not
				// cleared, some screens' field listeners take a cleared field for a mistake)
				this.absPresentationObject.displayObject(null);
				this.refreshButtons();
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// The key fields are re-enabled even when the reload failed.
		this.enableKeyFields();
		this.firstKeyFieldGetFocus();
	}

	/**
	 * Closes the screen, asking first when something was changed (not in view mode, where the fields
	 * left open are the screen's filters): Yes saves the changes, No drops them (as the
	 * windows take the answer), Cancel stays.
	 */
	public boolean actionDestroy() {
		if (this.isSomethingChanged() && this.getMode() != 3) {
			int answer = JOptionPane.showConfirmDialog(this, this.resButtons.getString("msgYou_made_some_changes"),
					this.resButtons.getString("msgConfirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes closes only when the save succeeds; No closes without saving; Cancel or closing
			// the dialog returns false and the screen stays.
			if (answer == JOptionPane.YES_OPTION ? !this.saveCurrentRecord() : answer != JOptionPane.NO_OPTION) {
				return false;
			}
		}
		// The ports are closed before the presentation object is torn down.
		this.closeComports();
		if (this.absPresentationObject != null) {
			this.absPresentationObject.actionDestroy();
		}
		return true;
	}

	public boolean cleanUpAllComponents() {
		JABSPresentationObject.destroyComponents(this);
		return true;
	}

	public void setTitle(String title) {
		this.title = title;
		// Without a tab pane, or with an index outside it, only the stored title changes.
		if (this.parentTabbedPane != null && this.tabIndex >= 0 && this.tabIndex < this.parentTabbedPane.getTabCount()) {
			this.parentTabbedPane.setTitleAt(this.tabIndex, title);
		}
	}

	public String getTitle() {
		return this.title;
	}

	public void setParentObject(PersistentObject po) {
		this.parentObject = po;
	}

	public PersistentObject getParentObject() {
		return this.parentObject;
	}

	public void setAccessLevel(int accessLevel) {
		// The presentation object is kept in step, so its own rules see the same level.
		this.accessLevel = accessLevel;
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setAccessLevel(accessLevel);
		}
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public void setMode(int mode) {
		// All shown code changes the mode through this method, so the presentation object and the
		// buttons always follow it.
		this.mode = mode;
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setMode(mode);
		}
		this.refreshButtons();
	}

	public int getMode() {
		return this.mode;
	}

	public boolean isSomethingChanged() {
		// A form without a presentation object never reports changes.
		return this.absPresentationObject != null && this.absPresentationObject.isSomethingChanged();
	}

	public void setSomethingChanged(boolean somethingChanged) {
		if (this.absPresentationObject != null) {
			this.absPresentationObject.setSomethingChanged(somethingChanged);
		}
	}

	public void setFocusFields() {
		// When its tab is selected, the form gives the focus to its first key field.
		this.firstKeyFieldGetFocus();
	}

	public void displayCounter() {
	}

	public void setParentTabbedPane(JTabbedPane tabPane, int index) {
		this.parentTabbedPane = tabPane;
		this.tabIndex = index;
	}

	public void parentTabSelected() {
		this.setFocusFields();
	}

	public JABSTablePanel getTableToExport() {
		return null;
	}

	public void openComports() throws Exception {
	}

	/**
	 * Called by actionDestroy before the presentation object is destroyed.
	 */
	public void closeComports() {
	}

	public void settingChanged(ABSSettingsEvent ev) {
	}
}
