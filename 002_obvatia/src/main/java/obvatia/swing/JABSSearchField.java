/*
 * Holds one selected persistent object and routes both typed codes and search-dialog picks into
 * it. Typing goes from the editor's key and focus listeners through withActionCommand into
 * selectEnteredItem. That method looks the code up through the subclass and calls
 * setPersistentObject. It then fires a property change and an action event whose ID and command
 * tell how the record was chosen. Opening the dialog creates the dialog and a results grid, runs
 * the two hooks, then shows it; the subclass fills the results through setRemoteDataContainer and
 * loadRows or through setDataArrayNoRemoteDataContainer, and closeDialog releases the server
 * container and resets the field. displayedCode and displayedDescription are the shared state the
 * editor reads to switch between the bare code while focused and "code - description" otherwise.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * A field that selects one persistent object: the user types its code (checked on Enter or when the
 * field loses the focus, through getPersistentObjectForCode) or opens the search dialog with the arrow
 * button or F4 and picks a row of the results. The code and the description of the object selected are
 * shown in the field; the action listeners are told whenever the selection changes.
 * The screens' search fields give the lookup of a code, the columns the dialog searches on, the
 * results table model and how it is filled.
 */
public abstract class JABSSearchField extends JComboBox {

	private static final Logger logger = Logger.getLogger(JABSSearchField.class);

	/** The field itself, for the code of the subclasses and the dialog. */
	protected JABSSearchField searchField = this;

	/** 1: the field finds a record, 2: it shows the record being edited */
	protected int mode = 1;

	/** The object selected (null: none). */
	protected PersistentObject po;

	/** Set by getPersistentObjectForCode when it has already told the user why the code gives nothing. */
	protected boolean notFoundShown;

	/**
	 * The open search dialog; openSearchDialog replaces it each time, and closeDialog and
	 * actionDestroy set it back to null.
	 */
	protected JABSSearchDialog dialog;

	/** The labels of the columns the dialog can search on, in the order of getPropertyNameForListIndex. */
	protected DefaultListModel columnSelectionModel = new DefaultListModel();

	/**
	 * Created by initTableModel in the constructor; loadRows reads its column count to know which
	 * container columns to request.
	 */
	protected ABSPOTableModel tblSearchResultsModel;
	protected JABSTable tblSearchResults = new JABSTable();
	protected TableColumnModel tableColumnModel;
	protected ABSTableSorter tableSorter;

	/**
	 * Read from the look and feel once, when the field is built, so a later change of look and
	 * feel does not update them.
	 */
	protected Color bgColor = UIManager.getColor("TextField.background");
	protected Color bgColorDisabled = UIManager.getColor("TextField.inactiveBackground");

	/**
	 * Non-null while the results come from a container on the server; getNoOfRecords prefers its
	 * count, and closeDialog releases it through destroyDataRemoteContainer.
	 */
	protected DTORemoteDataContainerInfo remoteDataContainer;

	/** The results grid of the dialog (set when the dialog is built). */
	protected SearchResultsGrid table1;

	private String title;
	private String faddingLabelText;
	private String innerFaddingLabelText;
	private String errorMessageNotFound;
	/**
	 * Kept apart from the text field's content, so that selectEnteredItem can compare what was
	 * typed with the selection and the editor can restore the text.
	 */
	private String displayedCode;
	private String displayedDescription;
	private boolean displayOneColumn = false;
	private boolean filterForActive = false;
	private boolean filterForBusinessUnit = false;
	private boolean searchable = true;
	private boolean allowAsterix = false;
	private boolean enableFieldOnClose = true;
	private boolean resetAfterCalendarClose = true;
	/**
	 * Checked by both fireActionEvent overloads, so false silences typed, focus-lost and dialog
	 * notifications alike.
	 */
	private boolean firingActionEvent = true;
	private SelectionCriteria additionalSelectionCriteria;

	public JABSSearchField() {
		super();
		// Must be in place before anything calls getCodeField, which casts the editor's component
		// to JABSStringTextField.
		this.editor = new ABSSearchControlEditor();
		this.setEditor(this.editor);
		this.setEditable(true);
		// Called from this constructor, so the subclass's initTableModel runs before the
		// subclass's field initializers and constructor body, and cannot depend on them.
		this.initTableModel();
		// the arrow button shows the combo box's list itself, not through setPopupVisible: the dialog instead
		this.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Deferred so that the UI finishes showing its own list first; the list is then
				// hidden, and the overridden setPopupVisible(true) opens the dialog instead.
				EventQueue.invokeLater(() -> {
					JABSSearchField.this.getUI().setPopupVisible(JABSSearchField.this, false);
					JABSSearchField.this.setPopupVisible(true);
				});
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	// ********** what the screens' search fields give **********

	/**
	 * The object with the code typed (null: none).
	 */
	public abstract PersistentObject getPersistentObjectForCode(String code);

	/**
	 * Selects the object and shows its code and description (setDisplayedCode, setDisplayedDescription).
	 */
	public abstract void setPersistentObject(PersistentObject po);

	/**
	 * The property the dialog searches on and sorts by for a row of columnSelectionModel.
	 */
	public abstract String getPropertyNameForListIndex(int selectionCriteriaRow);

	/**
	 * Fills columnSelectionModel with the labels of the columns the dialog can search on.
	 */
	public abstract void addRowsInListModel();

	/**
	 * Creates tblSearchResultsModel.
	 */
	public abstract void initTableModel();

	/**
	 * Puts the results table of the dialog together (tblSearchResults, tableColumnModel, tableSorter).
	 */
	public abstract void installDefaultforDialog();

	/**
	 * Fills the results with the objects that match the conditions (setRemoteDataContainer or
	 * setDataArrayNoRemoteDataContainer).
	 */
	public abstract void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception;

	/**
	 * Releases the remote data container on the server.
	 */
	protected abstract void destroyDataRemoteContainer() throws Exception;

	/**
	 * The criteria made of the filters of the field.
	 */
	public SelectionCriteria createSelectionCriteriaFromFilters() {
		// A copy, so the extra conditions added below don't pile up in the field's additional
		// criteria over repeated searches.
		SelectionCriteria sc = this.additionalSelectionCriteria == null ? new SelectionCriteria()
				: (SelectionCriteria) this.additionalSelectionCriteria.makeCopy();
		ArrayList extra = this.generateExtraConditions();
		if (extra != null) {
			for (Object o : extra) {
				Object[] c = (Object[]) o;
				// Each entry is unpacked by position: element 0 is the String field, elements 1
				// and 3 are Integers, and element 2 is the value; an entry of another shape throws
				// ClassCastException or ArrayIndexOutOfBoundsException.
				sc.addCondition((String) c[0], ((Integer) c[1]).intValue(), c[2], ((Integer) c[3]).intValue());
			}
		}
		return sc;
	}

	/**
	 * Conditions the field adds to every search, each an Object[] {field, relation, value, boolean
	 * operator}; none by default.
	 */
	public ArrayList generateExtraConditions() {
		return null;
	}

	public JABSSearchDialog createDialog() {
		// Owned by the field's frame, or by a new hidden frame when the field is not inside a
		// JFrame.
		return new JABSSearchDialog(this, this.createDummyFrame());
	}

	// ********** the selection **********

	public PersistentObject getPersistentObject() {
		return this.po;
	}

	public long getObjectID() {
		// -1 stands for no selection.
		return this.po == null ? -1 : this.po.getID();
	}

	/**
	 * false: changes of the selection don't tell the action listeners.
	 */
	public void setFiringActionEvent(boolean firingActionEvent) {
		this.firingActionEvent = firingActionEvent;
	}

	protected void fireActionEvent() {
		// Overrides the notification JComboBox sends on its own selection changes, so
		// setFiringActionEvent(false) silences those as well.
		if (this.firingActionEvent) {
			super.fireActionEvent();
		}
	}

	/**
	 * The code typed is taken on Enter or when the field loses the focus (selectEnteredItem); the combo
	 * box's own taking of the editor's item on focus lost would tell the listeners of the same record
	 * again (the delivery note screen reloads its note when its number field loses the focus).
	 */
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Puts the focus on the field with its code selected, so that typing replaces it; without the focus it shows code and description.
	 */
	public void selectDefaultValue() {
		// setItemFocusLost writes only the code when the text field already owns the focus,
		// otherwise code and description; selectAll then marks whatever was written.
		this.getCodeField().requestFocusInWindow();
		((ABSSearchControlEditor) this.editor).setItemFocusLost();
		this.getCodeField().selectAll();
	}

	/**
	 * Selects the object picked in the dialog and tells the listeners.
	 */
	public void selectFoundObject(final PersistentObject found) {
		// The "returnToField" command is set only while the selection and the notifications run,
		// so listeners can tell a dialog pick from a typed code; the ID Integer.MAX_VALUE marks it
		// too.
		this.withActionCommand("returnToField", new Runnable() {
			public void run() {
				JABSSearchField.this.setPersistentObject(found);
				// The old value is null, so the change reaches listeners whenever found is
				// non-null, even when the same object is picked again.
				JABSSearchField.this.firePropertyChange("selectedItem", null, found);
				JABSSearchField.this.fireActionEvent(Integer.MAX_VALUE);
			}
		});
	}

	public void clearField() {
		// No listener is told here, unlike the clearing of an emptied code in selectEnteredItem.
		this.setPersistentObject(null);
	}

	public boolean isFilled() {
		return this.po != null;
	}

	public void setDisplayedCode(String code) {
		this.displayedCode = code;
		// The text field gets the bare code; the editor adds the description when the field loses
		// the focus.
		this.getCodeField().setText(code);
	}

	public String getDisplayedCode() {
		return this.displayedCode;
	}

	public void setDisplayedDescription(String description) {
		this.displayedDescription = description;
		// The description is also shown as the tooltip of the code.
		this.getCodeField().setToolTipText(description);
	}

	public String getDisplayedDescription() {
		return this.displayedDescription;
	}

	/** The code typed while the field has the focus, else the code shown. */
	public String getText() {
		// While the user types, the text field may differ from displayedCode; outside the focus it
		// may hold "code - description", so displayedCode is returned instead.
		if (this.getCodeField().isFocusOwner()) {
			return this.getCodeField().getText();
		}
		return this.displayedCode;
	}

	public void setText(String text) {
		// Only the text field changes: displayedCode and the selection stay, so selectEnteredItem
		// later treats this text as a newly typed code.
		this.getCodeField().setText(text);
	}

	/**
	 * Reads the code typed: an unchanged code (or the code and description shown for the selection: a screen
	 * that calls this in its listener, JBulkDeliveryNote) keeps the selection, an empty one clears it, another
	 * one is looked up (not found: the message and the field is emptied).
	 */
	public void selectEnteredItem() {
		String code = this.getCodeField().getText();
		// A null or blank entry counts as empty and clears the selection below.
		if (code == null) {
			code = "";
		}
		code = code.trim();
		// Example: with code "A1" and description "Steel" selected, typing "A1" or leaving "A1 -
		// Steel" in the field keeps the selection, so a focus loss after the editor shows both
		// texts starts no lookup.
		if (this.po != null && (code.equals(this.displayedCode) || code.equals(this.displayedCode + " - " + this.displayedDescription))) {
			// Enter on the code shown still tells the listeners (a screen loads the record shown)
			if ("enterPressed".equals(this.getActionCommand())) {
				this.fireActionEvent(Integer.MAX_VALUE - 1);
			}
			return;
		}
		if (code.equals("")) {
			// Only a change from a selection to none fires; emptying a field that is already empty
			// tells nobody.
			if (this.po != null) {
				this.setPersistentObject(null);
				this.fireActionEvent();
			}
			return;
		}
		// With the asterisk, po stays as it was and only displayedCode becomes "*"; listeners get
		// the plain event, not the typed-code ID. When allowAsterix is false, "*" is looked up
		// like any code.
		if (code.equals("*") && this.allowAsterix) {
			this.displayedCode = code;
			this.fireActionEvent();
			return;
		}
		// Reset before each lookup, so a flag left by an earlier code cannot suppress this code's
		// message.
		this.notFoundShown = false;
		PersistentObject found = this.getPersistentObjectForCode(code);
		// With no message set, a code that is not found still clears the selection below,
		// silently.
		if (found == null && this.errorMessageNotFound != null) {
			// one message a lookup: a second one would take the next code typed and its Enter
			if (!this.notFoundShown) {
				JOptionPane.showMessageDialog(this, this.errorMessageNotFound + " " + code,
						ABSResourceBundle.getBundle("StandardButtons_Res").getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
			// the focus returns to the code after either message, so that the user can correct it
			this.getCodeField().grabFocus();
		}
		// Also runs when found is null: a code that is not found empties the selection, and the
		// listeners hear of it with the typed-code ID.
		this.setPersistentObject(found);
		// as a combo box tells its listeners of a new selected item (the screens watch "selectedItem")
		this.firePropertyChange("selectedItem", null, found);
		this.fireActionEvent(Integer.MAX_VALUE - 1);
	}

	/**
	 * Tells the listeners how the record was chosen, by the event's ID: typed and Enter (Integer.MAX_VALUE - 1)
	 * or picked in the search dialog (Integer.MAX_VALUE).
	 */
	/**
	 * Runs the action with the command the listeners get for how the record was chosen (enterPressed,
	 * focusLost, returnToField from the search dialog), then the field's own command again.
	 */
	private void withActionCommand(String command, Runnable action) {
		// The finally block restores the field's own command even if a listener throws, so later
		// events don't carry the borrowed command.
		String own = this.getActionCommand();
		this.setActionCommand(command);
		try {
			action.run();
		} finally {
			this.setActionCommand(own);
		}
	}

	private void fireActionEvent(int id) {
		if (!this.firingActionEvent) {
			return;
		}
		// The ID is not a standard AWT event ID but tells listeners how the record was chosen; the
		// time is that of the most recent event, and the modifiers are 0.
		ActionEvent event = new ActionEvent(this, id, this.getActionCommand(), EventQueue.getMostRecentEventTime(), 0);
		// the last added first, as JComboBox tells them
		ActionListener[] listeners = this.getActionListeners();
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].actionPerformed(event);
		}
	}

	// ********** the dialog **********

	/**
	 * The arrow button opens the search dialog instead of a list.
	 */
	public void setPopupVisible(boolean v) {
		// Called with both true and false; only a request to show opens the dialog, and a request
		// to hide is ignored, since there is no list to hide.
		if (v && this.isEnabled() && this.searchable) {
			this.openSearchDialog();
		}
	}

	public boolean isPopupVisible() {
		// Always false, so any request that toggles the popup asks to show it, which opens the
		// dialog.
		return false;
	}

	public void openSearchDialog() {
		try {
			// A new dialog and results grid are made each time; table1 is replaced before the
			// hooks run, so actionsAfterInit sets up the grid of this dialog.
			this.dialog = this.createDialog();
			this.table1 = new SearchResultsGrid();
			this.actionsAfterInit();
			this.actionsAfterCreatingDlg();
			this.dialog.showDialog();
		} catch (Exception e) {
			// A failure while building or showing the dialog is handed to ExceptionHandler instead
			// of reaching the caller.
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Runs after the search dialog is built and before it shows; the fields set their filters here.
	 */
	public void actionsAfterCreatingDlg() {
	}

	/**
	 * Runs once the search dialog and its results grid (table1) are built, before
	 * actionsAfterCreatingDlg; the fields set column renderers and default column values here.
	 */
	public void actionsAfterInit() {
	}

	public JABSSearchDialog getDialog() {
		return this.dialog;
	}

	public void setDialog(JABSSearchDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Called by the dialog when it closes.
	 */
	public void closeDialog() {
		if (this.dialog != null) {
			this.dialog.dispose();
		}
		// A failure to release the container is reported but does not stop the reset below; the
		// container reference is dropped either way.
		try {
			if (this.remoteDataContainer != null) {
				this.destroyDataRemoteContainer();
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		this.remoteDataContainer = null;
		this.dialog = null;
		if (this.resetAfterCalendarClose) {
			// what was typed gives way to the selection shown
			((ABSSearchControlEditor) this.editor).setItemFocusLost();
		}
		// The field comes back enabled unless setEnableFieldOnClose(false) was called.
		if (this.enableFieldOnClose) {
			this.setEnabled(true);
		}
		this.getCodeField().requestFocusInWindow();
	}

	/**
	 * The frame the dialog belongs to: the window of the field, else a hidden frame.
	 */
	public JFrame createDummyFrame() {
		// A new JFrame is made on each call when there is no JFrame ancestor, for instance when
		// the field sits in a JDialog or is not yet in a window.
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof JFrame) {
			return (JFrame) w;
		}
		return new JFrame();
	}

	public JABSTable getTblSearchResults() {
		return this.tblSearchResults;
	}

	public ABSPOTableModel getTblSearchResultsModel() {
		return this.tblSearchResultsModel;
	}

	public DefaultListModel getColumnSelectionModel() {
		// filled when first asked for: the subclasses' labels come from resources their constructors load
		if (this.columnSelectionModel.isEmpty()) {
			this.addRowsInListModel();
		}
		return this.columnSelectionModel;
	}

	/**
	 * The results are the rows of the remote data container; the first chunk is read now.
	 */
	public void setRemoteDataContainer(DTORemoteDataContainerInfo remoteDataContainer) throws Exception {
		// Stored before loadRows, which returns at once while the container is null.
		this.remoteDataContainer = remoteDataContainer;
		this.loadRows(false);
	}

	public DTORemoteDataContainerInfo getRemoteDataContainer() {
		return this.remoteDataContainer;
	}

	/**
	 * Reads the next chunk (or all the rest) of the rows of the remote data container. A row of the
	 * container holds the ID in element 0 and model column n in element n + 1; every column is read,
	 * so the model finds each column in its place whichever columns the grid shows.
	 */
	public void loadRows(boolean all) throws Exception {
		if (this.remoteDataContainer == null) {
			return;
		}
		StringBuffer columns = new StringBuffer();
		// Requests container columns 1 to n for n model columns, because element 0 of a row is the
		// ID: with 3 columns the list is "1,2,3".
		for (int i = 1; i <= this.tblSearchResultsModel.getColumnCount(); i++) {
			columns.append(i == 1 ? "" : ",").append(i);
		}
		StringBuffer sorted = new StringBuffer();
		// The table's sort specification lists model column indexes, a leading "-" meaning
		// descending; each index is shifted by one to the container's numbering, so "0,-2" becomes
		// "1,-3". A non-numeric entry throws NumberFormatException to the caller.
		String sortSpec = this.tblSearchResults.getSortedColumnsSpecification();
		for (String col : (sortSpec == null ? "" : sortSpec).split(",")) {
			col = col.trim();
			if (col.length() > 0) {
				boolean desc = col.startsWith("-");
				sorted.append(sorted.length() == 0 ? "" : ",").append(desc ? "-" : "").append(Integer.parseInt(desc ? col.substring(1) : col) + 1);
			}
		}
		// A count of 0 asks for all the remaining rows; otherwise one chunk of the configured size
		// is read.
		ArrayList rows = ProxyAppServer.getInstance().getRows(this.remoteDataContainer.getUuid(), columns.toString(),
				sorted.toString(), all ? 0 : ABSSettings.getChunkSizeRowLoad());
		this.tblSearchResultsModel.setDataArray(rows);
	}

	public int getNoOfRecords() {
		// The container's total count, not the rows loaded so far, so a partly loaded result still
		// reports all its records; without a container, the model's rows, or 0 before a model
		// exists.
		if (this.remoteDataContainer != null) {
			return this.remoteDataContainer.getNoOfRecords();
		}
		return this.tblSearchResultsModel == null ? 0 : this.tblSearchResultsModel.getRowCount();
	}

	/**
	 * The results are the objects given, without a container on the server.
	 */
	public void setDataArrayNoRemoteDataContainer(ArrayList data) {
		// Dropping the container makes getNoOfRecords count the model's rows; the default column
		// values are applied only once table1 exists, so data given before the dialog opens is not
		// filtered.
		this.remoteDataContainer = null;
		this.tblSearchResultsModel.setDataArray(data);
		if (this.table1 != null) {
			this.table1.applyDefaultColumns();
		}
	}

	/**
	 * The results grid of the search dialog (table1): its table, and default values of columns
	 * that keep only the rows whose value in the column is one of them (results given as objects,
	 * setDataArrayNoRemoteDataContainer).
	 */
	public class SearchResultsGrid {

		/**
		 * Maps a model column index to the values allowed in it; a second setDefaultColumn for the
		 * same column replaces the first.
		 */
		private final java.util.HashMap<Integer, ArrayList> defaultColumnValues = new java.util.HashMap<Integer, ArrayList>();

		public JABSTable getTable() {
			return JABSSearchField.this.tblSearchResults;
		}

		/**
		 * Only rows whose value in the model column is one of the values shown (a status by its code
		 * or description).
		 *
		 * @param optionGroup the option group the values belong to
		 */
		public void setDefaultColumn(int column, String optionGroup, ArrayList values) {
			this.defaultColumnValues.put(Integer.valueOf(column), values);
		}

		void applyDefaultColumns() {
			// With no values or no model there is nothing to filter.
			if (this.defaultColumnValues.isEmpty() || JABSSearchField.this.tblSearchResultsModel == null) {
				return;
			}
			ABSPOTableModel model = JABSSearchField.this.tblSearchResultsModel;
			ArrayList kept = new ArrayList();
			for (int row = 0; row < model.getRowCount(); row++) {
				boolean keep = true;
				for (java.util.Map.Entry<Integer, ArrayList> e : this.defaultColumnValues.entrySet()) {
					// A row is kept only if it matches in every column given.
					keep = keep && this.matches(model.getValueAt(row, e.getKey().intValue()), e.getValue());
				}
				if (keep) {
					kept.add(model.getObjectAt(row));
				}
			}
			// The model is replaced only when at least one row was dropped.
			if (kept.size() < model.getRowCount()) {
				model.setDataArray(kept);
			}
		}

		private boolean matches(Object value, ArrayList values) {
			// An empty cell never matches, even when null is among the values.
			if (value == null) {
				return false;
			}
			String shown = value.toString();
			for (Object v : values) {
				if (v instanceof obvatia.bl.delivery.Status) {
					// a status column shows the code or the description of the status
					obvatia.bl.delivery.Status st = (obvatia.bl.delivery.Status) v;
					// The description in the current language; it may be absent, hence the null
					// check below.
					obvatia.bl.DescriptionObject d = st.getDescription(ABSSettings.getCurrentLanguage());
					if (shown.equals(st.getCode()) || shown.equals(st.getFactoryDescription())
							|| (d != null && shown.equals(d.getDescription()))) {
						return true;
					}
				} else if (v != null && shown.equals(v.toString())) {
					// Other values compare by toString with the cell's text; null values are
					// skipped.
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The number with the prefix of the business unit, padded with zeros to the length:
	 * ("12", "PO", 8) gives "PO000012". A number that already starts with the prefix stays as it is.
	 */
	public String addPrefixToNoteNumber(String number, String prefix, int length) {
		String n = number.trim();
		String p = prefix == null ? "" : prefix;
		// The number is returned unchanged only when it carries the prefix and is at least the
		// length; a null prefix counts as empty, so any number that long passes.
		if (n.startsWith(p) && n.length() >= length) {
			return n;
		}
		StringBuilder sb = new StringBuilder(p);
		// Zeros fill the gap between prefix plus number and the length; when the number alone
		// reaches it, none are added and the result is longer: ("123456789", "PO", 8) gives
		// "PO123456789".
		for (int i = p.length() + n.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.append(n).toString();
	}

	// ********** settings **********

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setFaddingLabelText(String text) {
		this.faddingLabelText = text;
	}

	public String getFaddingLabelText() {
		return this.faddingLabelText;
	}

	public void setInnerFaddingLabelText(String text) {
		this.innerFaddingLabelText = text;
	}

	public String getInnerFaddingLabelText() {
		return this.innerFaddingLabelText;
	}

	public void setErrorMessageNotFound(String message) {
		this.errorMessageNotFound = message;
	}

	public String getErrorMessageNotFound() {
		return this.errorMessageNotFound;
	}

	public void setDisplayOneColumn(boolean displayOneColumn) {
		this.displayOneColumn = displayOneColumn;
	}

	public boolean isDisplayOneColumn() {
		return this.displayOneColumn;
	}

	public void setFilterForActive(boolean filterForActive) {
		this.filterForActive = filterForActive;
	}

	public boolean isFilterForActive() {
		return this.filterForActive;
	}

	public void setFilterForBusinessUnit(boolean filterForBusinessUnit) {
		this.filterForBusinessUnit = filterForBusinessUnit;
	}

	public boolean isFilterForBusinessUnit() {
		return this.filterForBusinessUnit;
	}

	public void setAdditionalSelectionCriteria(SelectionCriteria sc) {
		this.additionalSelectionCriteria = sc;
	}

	public SelectionCriteria getAdditionalSelectionCriteria() {
		return this.additionalSelectionCriteria;
	}

	/**
	 * false: the dialog can't be opened, only a code typed.
	 */
	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public boolean isSearchable() {
		return this.searchable;
	}

	/**
	 * true: "*" may be typed for every object.
	 */
	public void setAllowAsterix(boolean allowAsterix) {
		this.allowAsterix = allowAsterix;
	}

	/**
	 * false: what was typed stays in the field when the dialog closes.
	 */
	public void setResetAfterCalendarClose(boolean resetAfterCalendarClose) {
		this.resetAfterCalendarClose = resetAfterCalendarClose;
	}

	public void setEnableFieldOnClose(boolean enableFieldOnClose) {
		this.enableFieldOnClose = enableFieldOnClose;
	}

	public void setNoOfChars(int noOfChars) {
		this.getCodeField().setNoOfChars(noOfChars);
	}

	public void setUppercase(boolean uppercase) {
		this.getCodeField().setUppercase(uppercase);
	}

	public void setNotNull(boolean notNull) {
		this.getCodeField().setNotNull(notNull);
	}

	public boolean isNotNull() {
		return this.getCodeField().isNotNull();
	}

	public Color getNotNullColor() {
		return this.getCodeField().getNotNullColor();
	}

	public String getNotNullText() {
		return this.getCodeField().getNotNullText();
	}

	public void setAccessRights(Integer accessRights) {
		this.getCodeField().setAccessRights(accessRights);
	}

	public void setEditorBackgroundColor(Color c) {
		this.getCodeField().setBackground(c);
	}

	public void setEditorForegroundColor(Color c) {
		this.getCodeField().setForeground(c);
	}

	public void setEnabled(boolean enabled) {
		// getCodeField casts the editor's component, so the text field is touched only while the
		// editor is an ABSSearchControlEditor.
		super.setEnabled(enabled);
		if (this.editor instanceof ABSSearchControlEditor) {
			this.getCodeField().setEnabled(enabled);
		}
	}

	/**
	 * Mode 1: the field is used to find a record (a code can be typed); mode 2: the field shows the
	 * code of the record being edited (no code can be typed).
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (this.editor instanceof ABSSearchControlEditor) {
			// Any mode other than 2 leaves the code editable.
			this.getCodeField().setEditable(mode != 2);
		}
	}

	public int getMode() {
		return this.mode;
	}

	public void requestFocus() {
		// Focus requests go to the text field, where the key and focus listeners that take a typed
		// code are registered.
		this.getCodeField().requestFocus();
	}

	public boolean requestFocusInWindow() {
		return this.getCodeField().requestFocusInWindow();
	}

	public void grabFocus() {
		this.getCodeField().grabFocus();
	}

	public void actionDestroy() {
		// Unlike closeDialog, this neither releases the server container nor moves the focus.
		this.getCodeField().actionDestroy();
		if (this.dialog != null) {
			this.dialog.dispose();
			this.dialog = null;
		}
	}

	protected JABSStringTextField getCodeField() {
		// Throws ClassCastException if an editor with another kind of component has been set.
		return (JABSStringTextField) this.editor.getEditorComponent();
	}

	/**
	 * The editor: a text field with the code; when it loses the focus it shows the code and the
	 * description of the object selected (only the code with setDisplayOneColumn(true)).
	 */
	public class ABSSearchControlEditor implements ComboBoxEditor {

		protected JABSStringTextField txtCode = new JABSStringTextField();

		public ABSSearchControlEditor() {
			this.txtCode.setBorder(null);
			this.txtCode.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// F4 opens the dialog like the arrow button; Enter reads the code under
					// "enterPressed", which makes selectEnteredItem fire even for the code already
					// shown.
					if (e.getKeyCode() == KeyEvent.VK_F4) {
						JABSSearchField.this.setPopupVisible(true);
					} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						JABSSearchField.this.withActionCommand("enterPressed", JABSSearchField.this::selectEnteredItem);
					}
				}
			});
			this.txtCode.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					// a focus request that arrives after the field was disabled (a screen's Save) leaves code and description shown
					if (JABSSearchField.this.isEnabled()) {
						ABSSearchControlEditor.this.setItemFocusGained();
					}
				}

				public void focusLost(FocusEvent e) {
					// Temporary losses, such as another window becoming active, leave the typed
					// text as it is; a permanent loss reads the code under "focusLost" and then
					// shows the resulting selection's code and description.
					if (!e.isTemporary()) {
						JABSSearchField.this.withActionCommand("focusLost", JABSSearchField.this::selectEnteredItem);
						ABSSearchControlEditor.this.setItemFocusLost();
					}
				}
			});
		}

		/** While the field has the focus it shows only the code, for typing. */
		public void setItemFocusGained() {
			this.txtCode.setText(JABSSearchField.this.displayedCode);
			this.txtCode.selectAll();
		}

		public void setItemFocusLost() {
			String code = JABSSearchField.this.displayedCode;
			String description = JABSSearchField.this.displayedDescription;
			// Only the code while focused, with one-column display, or when there is no
			// description; otherwise "A1 - Steel", or " - Steel" when the code is null.
			if (this.txtCode.isFocusOwner() || JABSSearchField.this.displayOneColumn || description == null || description.length() == 0) {
				this.txtCode.setText(code);
			} else {
				this.txtCode.setText((code == null ? "" : code) + " - " + description);
			}
			// The caret goes to the start so that the beginning of a long "code - description"
			// text is visible.
			this.txtCode.setCaretPosition(0);
		}

		public Component getEditorComponent() {
			return this.txtCode;
		}

		/**
		 * Ignored, so the combo box never writes an item into the text field; the field shows only
		 * what this class's own methods set.
		 */
		public void setItem(Object anObject) {
		}

		public Object getItem() {
			// The selected object, not the text typed.
			return JABSSearchField.this.po;
		}

		public void selectAll() {
			this.txtCode.selectAll();
		}

		/**
		 * No listeners are attached here; the key listener handles Enter itself, so the combo
		 * box's actionPerformed is never triggered by the editor.
		 */
		public void addActionListener(ActionListener l) {
		}

		public void removeActionListener(ActionListener l) {
		}
	}
}
