/*
 * An editable Swing combo box whose rows live in a table model and appear in a sortable popup
 * table, so selection is done by matching typed codes rather than picking list items. The
 * constructor installs the UI, then init wires together the popup table, the sorter that table
 * exposes as its model, the renderer and the text-field editor. The sorter converts between view
 * rows (popup order) and model rows (data order), and most selection methods go through it. Key
 * releases in the editor either complete the typed code in place or, when showPopupHint is on,
 * swap the model's data array for the matching rows; the full array is kept in tableAllArray until
 * resetFilter puts it back. The autoFireListeners flag is cleared around these internal swaps so
 * item-state and action events are not fired during them, and actionDestroy detaches everything
 * and nulls comboBox, which makes most handlers return early.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ComplianceRuleDTO;
import obvatia.swing.plaf.basic.ABSBasicComboBoxUI;
import obvatia.swing.plaf.basic.ABSBasicComboPopup;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.IABSComboBoxModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.StringAsNumber;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The box is its own listener for the sorter's table-model events, its own resize and show events,
 * and popup sorting changes.
 */
public class JABSComboBox extends JComboBox implements ABSDataEntryField, TableModelListener, ComponentListener, SortingChangeListener, IABSComboBox {

	/**
	 * getUIClassID returns this key, so UIManager must map it to a delegate; init casts that
	 * delegate to ABSBasicComboBoxUI, so the mapping must provide that class or a subclass.
	 */
	private static final String uiClassID = "ABSComboBoxUI";

	/**
	 * Hash of a stack-trace string captured in init, exposed only through getIdentifierCaller.
	 */
	private String identifierCaller;

	/**
	 * While lastRefreshMethod holds this value, setLastRefresh ignores every call, so refresh
	 * tracking stays off until setMethodOptimse(true).
	 */
	public static final int NO_OPTIMIZATION = -3;
	/**
	 * Set by setMethodOptimse(true) and by removeAllItems, marking that tracking is active but no
	 * refresh has been recorded yet.
	 */
	public static final int NOT_REFRESHED = -2;
	/**
	 * Recorded by refresh after the data has been replaced by one object.
	 */
	public static final int REFRESH_SINGLE_OBJECT = -1;

	public static final Color BLACK_FONT_BACKGROUND_BLUE = new Color(50, 130, 200);

	/**
	 * Starts at NO_OPTIMIZATION, so isOptimisedRefreshFor depends only on optimiseCombo until
	 * setMethodOptimse(true) is called.
	 */
	private int lastRefreshMethod = NO_OPTIMIZATION;

	/**
	 * Points at this box once init runs and is nulled by actionDestroy; updateUI, the editor,
	 * renderer and focus handlers test it for null to detect the state before init or after
	 * destruction.
	 */
	protected JABSComboBox comboBox;

	/**
	 * Field initializers run only after super(aModel) returns, so the renderer, editor and
	 * listener list do not exist yet while the JComboBox constructor is running.
	 */
	protected ABSComboBoxRenderer comboBoxRenderer = new ABSComboBoxRenderer();
	/**
	 * Also reached through getEditor and the superclass editor field; setEditor keeps the three in
	 * step.
	 */
	public ABSComboBoxEditor comboBoxEditor = new ABSComboBoxEditor();

	/**
	 * Popup table taken from the UI delegate; its selected row is a view row.
	 */
	protected JABSTable table;
	/**
	 * Translates between view and model rows; stays null when the model is null and is nulled by
	 * actionDestroy, which turns setSelectedIndex and tableChanged into no-ops.
	 */
	protected ABSTableSorter tableSorter;
	protected ABSBasicComboPopup popup;

	protected String fieldName;
	private boolean isNotNull = false;
	private Color notNullColor = null;
	private String notNullText = null;

	protected String helpText;

	/**
	 * Action listeners are stored here instead of in JComboBox's own list; addActionListener,
	 * removeActionListener, getActionListeners and actionPerformed all work on this list.
	 */
	protected EventListenerList mylistenerList = new EventListenerList();

	/**
	 * Background used by backgroundColorForTextEditor when no disabled or unavailable colour
	 * applies; setBgColor repaints at once.
	 */
	protected Color bgColor;
	protected Color bgColorDisabled;

	/**
	 * When true, isOptimisedRefreshFor answers true for every refresh method.
	 */
	protected boolean optimiseCombo = true;
	/**
	 * Checked by selectedItemChanged and fireActionEvent; resetFilter and filterResultsOnType
	 * clear it around data swaps and restore it to true afterwards.
	 */
	protected boolean autoFireListeners = true;
	/**
	 * The raw argument of the last setSelectedItem call, kept before any String lookup or
	 * single-row substitution; returned by getObjectSelected.
	 */
	private Object selectedObject = null;
	private Object defaultSelectedObject = null;

	/**
	 * Target length for zero padding in the search retries; 0 turns the retries off.
	 */
	private int codeLength = 0;

	/**
	 * ID of the object drawn with the inactive colour; -2 means none, and shouldAppearHightlighted
	 * only accepts values above 0.
	 */
	private long unavailableObjectID = -2;

	/**
	 * ID of the object most recently appended by refreshExtraObject, so
	 * refreshExtraObjectAndSelect can remove it again; -1 means none.
	 */
	private long lastAddedObjectID = -1;

	private boolean highlightUnavailableObject;
	private boolean highlightUnavailableObjectOnlyWhenEnabled;
	private boolean changeBackgroundColorWhenDisabled = true;

	private IABSComboBoxModel aModel;

	private boolean autoSelectFirstRow = true;

	/**
	 * Used as a divisor rather than a percentage: the code column gets the editor width divided by
	 * this value, so the default 3 gives a third of the width.
	 */
	private int splitPercentage = 3;

	/**
	 * Null means no restriction; setEnabled allows enabling only when the value is 0, and
	 * setVisible keeps the box hidden when it is 2.
	 */
	protected Integer accessRight;

	/**
	 * Set by filterResultsOnType when the popup table allowed sorting; resetFilter then re-enables
	 * sorting and clears the flag.
	 */
	private boolean sortingAllowedChanged = false;

	// compliance rules
	protected ComplianceRuleDTO complianceRuleDTO;

	/**
	 * Set after the filter narrows to one match and closes the popup, so processKeyBinding does
	 * not reopen it; the next filterResultsOnType run resets it to false.
	 */
	private boolean hidePopup = false;

	/**
	 * True selects filter-as-you-type in keyReleasedOnEditor; false selects in-place completion
	 * without filtering.
	 */
	private boolean showPopupHint = true;

	/**
	 * The full data array saved while a filter is active; null or empty means no filter is active
	 * and the current data is complete.
	 */
	private ArrayList tableAllArray;

	/**
	 * Selection recorded at the end of each handled key release; actionPerformed compares it with
	 * the current selection to decide whether item events must be re-fired.
	 */
	private Object lastSelectedObject;

	/**
	 * Creates a combo box backed by the given model.
	 */
	public JABSComboBox(IABSComboBoxModel aModel) {
		// The JComboBox constructor calls updateUI, which reaches the override below while
		// comboBox is still null, so only the superclass branch runs.
		super(aModel);
		this.aModel = aModel;
		// init needs the UI delegate already installed, because it fetches the popup table and
		// popup from it.
		this.init();
		// Called again now that comboBox is set, so the else branch reconfigures the popup table
		// and the editor text.
		this.updateUI();
	}

	/**
	 * Method that can be called in order to delete all the objects in the combo box (if the combo box was initialized with an ABSTableModel).
	 * 
	 */
	@Override
	public void actionDestroy() {

		// Each listener removal below re-reads the live array and removes its first element,
		// repeating as many times as there were listeners at the start.
		if (this.comboBoxRenderer != null) {
			this.comboBoxRenderer.removeAll();
		}

		if (this.getActionListeners() != null && this.getActionListeners().length > 0) {
			int listenerCount = this.getActionListeners().length;
			for (int i = 0; i < listenerCount; i++) {
				this.removeActionListener(this.getActionListeners()[0]);
			}
		}

		if (this.comboBoxEditor != null) {
			// This covers the popup's key listener added in init and the EditorKeyHandler
			// installed by the editor.
			KeyListener[] keyListeners = this.comboBoxEditor.getEditorComponent().getKeyListeners();
			for (int i = 0; i < keyListeners.length; i++) {
				this.comboBoxEditor.getEditorComponent().removeKeyListener(this.comboBoxEditor.getEditorComponent().getKeyListeners()[0]);
			}
		}
		// Detaches the box from the editor's Enter events, which JComboBox.setEditor registered.
		this.comboBoxEditor.removeActionListener(this);

		if (this.aModel != null) {
			// Only ABSPOTableModel models are emptied and unhooked; for any other model the
			// reference is simply dropped.
			if (this.aModel instanceof ABSPOTableModel) {
				((ABSPOTableModel) this.aModel).removeAllRows();
				((ABSPOTableModel) this.aModel).removeListDataListener(this);
				this.aModel.removeTableModelListener(this);
			}
			this.aModel = null;
		}

		// With comboBox null afterwards, the editor, renderer and focus handlers return early
		// instead of touching the emptied model.
		this.tableSorter = null;
		this.comboBox = null;

	}

	public JABSComboBox() {
		// Default constructor uses a code/description table model.
		this(new ABSCodeDescriptionTableModel());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The popup is closed first so it never stays open on a disabled box.
		this.hidePopup();
		if (this.accessRight != null) {
			// Any access right other than 0 forces the box disabled whatever the caller asked for.
			enabled = enabled && this.accessRight.intValue() == 0;
		}

		// The tooltip is cleared on every call and set again only when a compliance rule is what
		// blocks enabling.
		this.setToolTipText(null);
		if (this.complianceRuleDTO != null && this.complianceRuleDTO.getComplianceRule() != null) {
			// enable compliance rule check
			boolean isFieldEnabled = this.complianceRuleDTO.getComplianceRule().intValue() == 0
					|| (this.complianceRuleDTO.getComplianceRule().intValue() == 1 && this.complianceRuleDTO
							.isSameUserGroup());
			// Rule 0 allows editing, rule 1 allows it only for the same user group, and any other
			// value blocks it; for example rule 1 with a different group and enabled true sets the
			// rule tooltip and then disables the box.
			if (!isFieldEnabled && enabled) {
				this.setToolTipText(this.complianceRuleDTO.getComplianceRuleToolTip());
			}
			enabled = enabled && isFieldEnabled;
		}

		super.setEnabled(enabled);
	}

	public boolean isOptimisedRefreshFor(int optimiseMethod) {
		// && binds tighter than ||, so the result is true when optimiseCombo is set, or when
		// tracking is on and the last refresh matches; for example with optimiseCombo false and
		// REFRESH_SINGLE_OBJECT recorded, asking for REFRESH_SINGLE_OBJECT gives true and asking
		// for NOT_REFRESHED gives false.
		return this.optimiseCombo || this.lastRefreshMethod != NO_OPTIMIZATION && this.lastRefreshMethod == optimiseMethod;
	}

	public void setLastRefresh(int optimiseMethod) {
		// While tracking is off (NO_OPTIMIZATION) every call is ignored.
		if (this.lastRefreshMethod != NO_OPTIMIZATION) {
			this.lastRefreshMethod = optimiseMethod;
		}
	}

	public void setMethodOptimse(boolean enabled) {
		if (enabled) {
			this.lastRefreshMethod = NOT_REFRESHED;
		} else {
			this.lastRefreshMethod = NO_OPTIMIZATION;
		}
	}

	/**
	 * @see obvatia.swing.ABSDataEntryField#setABSToolTipText(java.lang.String)
	 */
	@Override
	public void setABSToolTipText(String toolTip) {
		this.helpText = toolTip;
	}

	/**
	 * @see obvatia.swing.ABSDataEntryField#getABSToolTipText()
	 */
	@Override
	public String getABSToolTipText() {
		return this.helpText;
	}

	/*
	 * @see obvatia.swing.ABSDataEntryField#setFieldName(java.lang.String)
	 */
	@Override
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @see obvatia.swing.ABSDataEntryField#getFieldName()
	 */
	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	/*
	 * @see obvatia.swing.ABSDataEntryField#setNotNull(boolean)
	 */
	@Override
	public void setNotNull(boolean notNull) {
		this.isNotNull = notNull;
		// The model is cast to TableModel, so this assumes the combo model also implements it.
		TableModel tm = (TableModel) this.getModel();
		if (tm instanceof ABSPOTableModel) {
			((ABSPOTableModel) tm).setNullAllowed(!notNull);
		}
		// Re-applying a null selection runs setSelectedItem's not-null rule: with notNull set and
		// exactly one row, that row becomes selected, and the editor text and colours are
		// refreshed.
		if (this.getSelectedItem() == null) {
			this.setSelectedItem(null);
		}
	}

	@Override
	public void setNotNullColor(Color notNullColor) {
		this.notNullColor = notNullColor;
	}

	@Override
	public Color getNotNullColor() {
		return this.notNullColor;
	}

	@Override
	public void setNotNullText(String notNullText) {
		this.notNullText = notNullText;
	}

	@Override
	public String getNotNullText() {
		return this.notNullText;
	}

	/**
	 * @see obvatia.swing.ABSDataEntryField#isNotNull()
	 */
	@Override
	public boolean isNotNull() {
		return this.isNotNull;
	}

	/**
	 * @see obvatia.swing.ABSDataEntryField#isFilled()
	 */
	@Override
	public boolean isFilled() {
		// Uses the overridden getSelectedIndex, which searches the model for the selected item by
		// equals.
		if (this.getSelectedIndex() == -1) {
			return false;
		}
		return true;
	}

	public void setCodeLenghtForAutoFill(int codeLength) {
		this.codeLength = codeLength;
	}

	public ArrayList getElementsFromSelected() {
		// Starts from the popup table's selected view row; with no popup selection the result is
		// null, not an empty list.
		int row = this.table.getSelectedRow();

		if (row == -1) {
			return null;
		}

		int modelRow = this.table.convertViewRowToModelRow(row);
		ArrayList result = new ArrayList();

		// Collects the elements from that model row to the end in model order, which need not
		// match the order shown in the popup.
		for (int i = modelRow; i < this.getModel().getSize(); i++) {
			// we add to the list
			result.add(this.getModel().getElementAt(i));
		}
		return result;
	}

	/**
	 * Called by the constructors to init the <code>JComboBox</code> properly.
	 */
	private void init() {
		this.comboBox = this;
		// Fails with a ClassCastException unless the installed UI is an ABSBasicComboBoxUI.
		this.table = ((ABSBasicComboBoxUI) this.comboBox.getUI()).getPopupTable();
		// Fixed popup row height of 16 pixels.
		this.table.setRowHeight(16);
		this.table.setUsedByComboBox(true);
		this.popup = ((ABSBasicComboBoxUI) this.comboBox.getUI()).getPopup();

		this.setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
		this.setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));

		this.bgColor = UIManager.getColor("TextField.background");
		// Disabled background is a lighter shade of the look-and-feel scrollbar foreground.
		this.bgColorDisabled = ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground"));

		TableModel tableModel = (TableModel) this.getModel();

		if (tableModel != null) {
			// Once the table has the model, sort criteria are set on column 0 when sorting by
			// default and the table is sorted, so view rows are ordered before the first
			// selection.
			this.table.setModel(tableModel);
			if (this.isSortingByDefault()) {
				this.table.updateSortCriterias(0, false);
			}
			this.table.sort();

			// registering the sorter as a listener of model changes.
			this.tableSorter = (ABSTableSorter) this.table.getModel();
			// Sorter events reach tableChanged, which re-sorts on inserts and re-selects.
			this.tableSorter.addTableModelListener(this);
		}

		this.setRenderer(this.comboBoxRenderer);
		// The box must be editable for the text-field editor to be shown and typed into.
		this.setEditable(true);
		this.setEditor(this.comboBoxEditor);
		// The popup's key listener on the text field lets keys typed in the editor drive the
		// popup.
		this.comboBoxEditor.getEditorComponent().addKeyListener(this.popup.getKeyListener());

		if (tableModel != null) {
			// The initial selection is derived from view row 0, then the editor shows that row's
			// formatted text.
			this.setSelectedIndex(this.table.convertViewRowToModelRow(0));
			this.comboBoxEditor.setItemfocusLost();
		}

		// ComboListener turns every item event into a selectedItem property change.
		this.addItemListener(new ComboListener());
		this.addComponentListener(this);

		// Stack frames 0 to 7 at construction time are turned into a string hash code.
		this.identifierCaller = ABSUtil.getPrintStackTrace(0, 7).hashCode() + "";
	}

	@Override
	public void updateUI() {
		// Null only during the superclass constructor, before init; after actionDestroy the else
		// branch would run with the old table.
		if (this.comboBox == null) {
			super.updateUI();
		} else {
			// The popup selection is saved and restored around the table refresh so a
			// look-and-feel change keeps the highlighted row.
			int index = this.table.getSelectedRow();
			this.table.updateUI();
			this.popup.configureTable();
			this.table.setRowSelectionInterval(index, index);
			this.comboBoxEditor.setItemfocusLost();
		}
	}

	@Override
	public String getUIClassID() {
		return uiClassID;
	}

	@Override
	public ComboBoxEditor getEditor() {
		return this.comboBoxEditor;
	}

	public void setEditor(ABSComboBoxEditor anEditor) {
		// The field is updated too because getEditor returns it rather than the superclass editor.
		super.setEditor(anEditor);
		this.comboBoxEditor = anEditor;
	}

	@Override
	public void addActionListener(ActionListener l) {
		// Stored in the private list; JComboBox's own listener list is left unused for action
		// listeners.
		this.mylistenerList.add(ActionListener.class, l);
	}

	@Override
	public void removeActionListener(ActionListener l) {
		// As in JComboBox, a listener that is the installed Action is removed by clearing the
		// action instead of removing it from the list.
		if ((l != null) && (this.getAction() == l)) {
			this.setAction(null);
		} else {
			this.mylistenerList.remove(ActionListener.class, l);
		}
	} // end of removeActionListener()

	@Override
	public ActionListener[] getActionListeners() {
		// Returns a new array on each call, which actionDestroy relies on when it removes
		// listeners one by one.
		return (ActionListener[]) this.mylistenerList.getListeners(ActionListener.class);
	} // end of getActionListener()

	@Override
	public void actionPerformed(ActionEvent e) {
		// An event with ID 0 redraws the formatted editor text and re-fires item events when the
		// selection is still the one recorded after the last key release; any other ID, such as
		// the ACTION_PERFORMED from tableChanged, puts the selected row's bare code into the
		// editor.
		if (e.getID() == 0) {
			((ABSComboBoxEditor) this.editor).setItemfocusLost();
			if (this.getSelectedItem() == this.lastSelectedObject) {
				this.selectedItemChanged();
			}
		} else {
			this.getEditor().setItem(this.getSelectedItem());
		}
		// The editor text is selected so the next keystroke overwrites it, and the popup is
		// closed.
		this.getEditor().selectAll();
		this.getUI().setPopupVisible(this, false);

		// Each stored listener receives a new event whose source is this box and whose command is
		// copied from the incoming event.
		EventListener[] el = this.mylistenerList.getListeners(ActionListener.class);
		if (el == null) {
			return;
		}
		for (int i = 0; i < el.length; i++) {
			((ActionListener) el[i]).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
		}
	}

	/**
	 * Sets the preferred width for a column in popup from the drop-down.
	 * 
	 * @param col -
	 *            index of the preferred column in the table
	 * @param width -
	 *            preferred width
	 */
	public void setPopupColumnPreferredWidth(int col, int width) {
		// Takes a view column index of the popup table's column model.
		this.table.getColumnModel().getColumn(col).setPreferredWidth(width);
	}

	/**
	 * Gets the preferred width for a column in popup from the drop-down.
	 * 
	 * @param col -
	 *            index of the preferred column in the table
	 */
	public int getPopupColumnPreferredWidth(int col) {
		return this.table.getColumnModel().getColumn(col).getPreferredWidth();
	}

	@Override
	public void setSelectedIndex(int anIndex) {
		// Before init and after actionDestroy there is no sorter, so the call does nothing.
		if (this.tableSorter == null) {
			return;
		}
		// The argument is treated as a view row and converted to a model row before the superclass
		// selects it; the foreground is black for a real row and notNullColor otherwise.
		int modelIndex = this.tableSorter.getModelRow(anIndex);
		if (modelIndex != -1) {
			this.setForeground(Color.black);
		} else {
			this.setForeground(this.notNullColor);
		}
		super.setSelectedIndex(modelIndex);
	}

	@Override
	// get the view row from a model row
	public int getSelectedIndex() {
		// Linear search of the model by equals, skipping null elements; the first match is
		// returned as a view row, for example the item at model row 3 sorted to the top gives 0.
		// The result is -1 when nothing matches.
		Object sObject = this.getModel().getSelectedItem();
		int c = this.getModel().getSize();
		for (int i = 0; i < c; i++) {
			Object obj = this.getModel().getElementAt(i);

			if (obj != null) {
				if (obj.equals(sObject)) {
					return this.tableSorter == null ? i : this.tableSorter.getViewRow(i);
				}
			}
		}
		return -1;
	}

	// get the view row from model row
	public int getSelectedViewIndex() {
		// The superclass returns the model index of the selected item, which is converted to its
		// view row; -1 when nothing is selected.
		int modelIndex = super.getSelectedIndex();
		if (modelIndex >= 0) {
			return this.table.convertModelRowToViewRow(modelIndex);
		} else {
			return -1;
		}
	}

	public void setSelectedNullItem() {
		// Calls the superclass directly so the single-row not-null substitution in setSelectedItem
		// is skipped, then fires item events explicitly.
		this.setForeground(this.notNullColor);
		super.setSelectedItem(null);
		this.selectedItemChanged();

		// The formatted text is written only when the editor lacks focus, so text the user is
		// typing is not replaced.
		if (!this.getEditor().getEditorComponent().hasFocus()) {
			this.comboBoxEditor.setItemfocusLost();
		}
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// Saved before any lookup so getObjectSelected returns what the caller passed.
		this.selectedObject = anObject;
		// With notNull set and exactly one row, null selects that row instead of clearing the box.
		if (anObject == null && this.isNotNull() && this.getModel().getSize() == 1) {
			super.setSelectedItem(this.getModel().getElementAt(0));
		} else {
			// A String is taken as a code: it is compared with the toString of each row's value in
			// the first sorting column (column 0 when none), in model order, and the first equal
			// row's object replaces it; with no match the String itself is passed on.
			if (anObject instanceof String) {
				int col = this.tableSorter.getFirstSortingCol();
				if (col == -1) {
					col = 0;
				}
				for (int i = 0; i < this.getModel().getSize(); i++) {
					String str;
					Object x = ((AbstractTableModel) this.getModel()).getValueAt(i, col);
					str = x == null ? null : x.toString();
					if (anObject.equals(str)) {
						anObject = this.getModel().getElementAt(i);
						break;
					}
				}
			}

			super.setSelectedItem(anObject);
		}

		// The formatted "code | description" text is shown only when the editor is not focused, so
		// typing is not overwritten.
		if (!this.getEditor().getEditorComponent().hasFocus()) {
			this.comboBoxEditor.setItemfocusLost();
		}

		this.backgroundColorForTextEditor();
		// The colour follows the argument after the String lookup, not the row chosen by the
		// single-row rule.
		if (anObject == null) {
			this.setForeground(this.notNullColor);
		} else {
			this.setForeground(Color.black);
		}
	}

	/**
	 * Called by the <code>JComboBox</code> when the combo box's data model
	 * changes.
	 * 
	 * @see #contentsChanged
	 */
	@Override
	protected void selectedItemChanged() {

		// Unlike JComboBox, both events are gated by autoFireListeners, while selectedItemReminder
		// is still updated so the next DESELECTED event names the right item.
		if (this.autoFireListeners && this.selectedItemReminder != null) {
			this.fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this.selectedItemReminder, ItemEvent.DESELECTED));
		}

		// set the new selected item.
		this.selectedItemReminder = this.dataModel.getSelectedItem();

		if (this.autoFireListeners && this.selectedItemReminder != null) {
			this.fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this.selectedItemReminder, ItemEvent.SELECTED));
		}
	}

	/**
	 * Notifies all listeners that have registered interest for notification on this event type. The event instance is lazily created
	 * using the <code>getActionCommand</code> and <code>getModifiers</code> methods.
	 * 
	 * @see EventListenerList
	 */
	@Override
	protected void fireActionEvent() {

		// Suppressed while autoFireListeners is false, as during filter swaps.
		if (this.autoFireListeners) {
			super.fireActionEvent();
		}
	}

	public void setMinValueSelected() {
		// The table is re-sorted on column 0 only when column 0 is not already the first sorting
		// column, so view row 0 is the first row in that order.
		if (this.tableSorter.getFirstSortingCol() != 0) {

			if (this.isSortingByDefault()) {
				this.table.updateSortCriterias(0, false);
			}

			this.table.sort();
		}

		if (this.tableSorter.getRowCount() >= 0) {
			// Selects view row 0; setSelectedIndex converts it to a model row.
			this.setSelectedIndex(0);
		}

	}

	public void setMaxValueSelected() {

		// Same re-sort as setMinValueSelected, after which the last view row is selected.
		if (this.tableSorter.getFirstSortingCol() != 0) {

			if (this.isSortingByDefault()) {
				this.table.updateSortCriterias(0, false);
			}

			this.table.sort();
		}
		if (this.tableSorter.getRowCount() >= 0) {
			this.setSelectedIndex(this.tableSorter.getRowCount() - 1);
		}

	}

	public Object getMinValue() {

		// Re-sorts only when the popup table allows sorting; otherwise the current view order
		// decides which row is first.
		if (this.table.isSortingAllowed() && this.tableSorter.getFirstSortingCol() != 0) {
			if (this.isSortingByDefault()) {
				this.table.updateSortCriterias(0, false);
			}
			this.table.sort();
		}
		// Returns the model element behind view row 0, or null when the table is empty.
		if (this.table.getRowCount() > 0) {
			return this.dataModel.getElementAt(this.table.convertViewRowToModelRow(0));
		} else {
			return null;
		}
	}

	@Override
	public Object getSelectedItem() {
		// Reads the model directly, so the result can be a String that matched no row.
		return this.dataModel.getSelectedItem();
	}

	public void addColumnInPopup(int modelColumn) {
		// The argument is a model column index; the new column is appended to the popup view.
		this.table.addColumn(new TableColumn(modelColumn));
	}

	@Override
	public void addItem(Object anObject) {
		// no-op
	}

	// list data interface implementation
	@Override
	public void removeAllItems() {
		if (this.getModel() instanceof IABSTableModel) {
			((IABSTableModel) this.getModel()).removeAllRows();
			// Only takes effect when refresh tracking is on.
			this.setLastRefresh(NOT_REFRESHED);
		}
	}

	public void removeAllExceptOne(Object selObj) {
		ArrayList newObjects = new ArrayList();
		int c = this.getModel().getSize();
		// Keeps every element equal to selObj, so duplicates of it survive; a non-IABSTableModel
		// model is left untouched.
		for (int i = 0; i < c; i++) {
			Object obj = this.getModel().getElementAt(i);
			if (obj.equals(selObj)) {
				newObjects.add(obj);
			}
		}
		if (this.getModel() instanceof IABSTableModel) {
			((IABSTableModel) this.getModel()).removeAllRows();
			((IABSTableModel) this.getModel()).setDataArray(newObjects);
		}
	}

	@Override
	public void removeItem(Object anObject) {
		// no-op
	}

	@Override
	public void insertItemAt(Object anObject, int index) {
		// no-op
	}

	@Override
	public void removeItemAt(int anIndex) {
		// no-op
	}

	private void resetFilter() {

		// With no saved array the current data is taken as the full set, so the swap below reloads
		// the same rows.
		if (this.tableAllArray == null || this.tableAllArray.isEmpty()) {
			this.tableAllArray = ((IABSTableModel) this.getModel()).getDataArray();
		}

		if (this.comboBox != null) {
			// The selection is read before the swap because replacing the data array can change
			// it.
			Object o = this.comboBox.getSelectedItem();

			if (this.getModel() instanceof IABSTableModel) {
				// Listeners are muted during both the swap and the re-selection, so restoring the
				// full list fires no item or action events.
				this.autoFireListeners = false;
				((IABSTableModel) this.getModel()).setDataArray(this.tableAllArray);
				this.autoFireListeners = true;
			}
			this.autoFireListeners = false;
			this.comboBox.setSelectedItem(o);
			this.autoFireListeners = true;

			((JTextField) this.getEditor().getEditorComponent()).moveCaretPosition(0);
		}

		// Puts back the sorting permission that filterResultsOnType recorded.
		if (this.sortingAllowedChanged) {
			this.table.setSortingAllowed(true);
			this.sortingAllowedChanged = false;
		}
		// Clearing the array marks the filter as inactive for the next filterResultsOnType call.
		this.tableAllArray = null;
	}

	@Override
	public void showPopup() {
		this.setPopupVisible(true);

	}

	@Override
	public void hidePopup() {
		this.hidePopup(false);

	}

	public void hidePopup(boolean resetFilter) {
		if (resetFilter) {
			// The full list is restored before the popup closes only when asked, as on focus loss.
			this.resetFilter();
		}
		this.setPopupVisible(false);
	}

	@Override
	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		int code = e.getKeyCode();
		// && binds tighter than ||, so this branch handles any identifier character other than the
		// arrow and Escape keys, plus '*' and '-'.
		if (code != KeyEvent.VK_UP && code != KeyEvent.VK_DOWN && Character.isJavaIdentifierPart(e.getKeyChar())
				&& e.getKeyCode() != KeyEvent.VK_ESCAPE || e.getKeyChar() == '*' || e.getKeyChar() == '-') {

			if (this.showPopupHint) {
				// The popup opens only when the editor has text, a row is selected and the
				// one-match flag is not set; otherwise it is closed.
				if (!"".equals((String) this.comboBox.getEditor().getItem()) && this.comboBox.getSelectedIndex() != -1 && !this.hidePopup) {
					this.showPopup();
				} else {
					this.hidePopup();
				}
			}

			// Returning true reports Delete as handled, so no superclass binding for it runs.
			if (code == KeyEvent.VK_DELETE) {
				return true;
			} else if (code == KeyEvent.VK_ESCAPE && this.isPopupVisible() && pressed) {
				return true;
			} else if (code == KeyEvent.VK_ESCAPE && this.isPopupVisible() && !pressed) {
				this.hidePopup();
				return true;
			} else {
				return super.processKeyBinding(ks, e, condition, pressed);
			}
		} else { // other control buttons
			return super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	/**
	 * Left-pads a numeric code with zeros and selects the row whose first column matches it.
	 * 
	 * @param str
	 */
	private void completeFillCombo(String str, int CodeLength) {
		// Null means the current editor text is used as the code.
		String code = str == null ? ((JTextField) this.getEditor().getEditorComponent()).getText() : str;
		Object obj = null;

		// Only all-digit codes are padded with '0' to CodeLength through ABSUtil.LeftPad, written
		// back to the editor, and then matched against column 0's toString in model order; the
		// first equal row is selected.
		if (ABSUtil.containsJustDigits(code)) {
			code = ABSUtil.LeftPad(code, CodeLength, '0');
			((JTextField) this.getEditor().getEditorComponent()).setText(code);
			String str2 = null;
			for (int i = 0; i < this.getModel().getSize(); i++) {

				str2 = ((AbstractTableModel) this.getModel()).getValueAt(i, 0).toString();
				obj = this.getModel().getElementAt(i);

				if (code.equals(str2)) {
					this.setSelectedItem(obj);
					return;
				}
			}
		}
	}

	/**
	 * @see obvatia.swing.SortingChangeListener#sortingChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
	public void sortingChanged(ChangeEvent evt) {
		if (this.comboBox == null) {
			return;
		}

		// After a sort the focus goes back to the editor text field unless that field refuses
		// focus requests.
		Component comp = this.comboBox.getEditor().getEditorComponent();
		if (!(comp instanceof JComponent) || ((JComponent) comp).isRequestFocusEnabled()) {
			comp.requestFocus();
		}
	}

	/**
	 * @param e
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// Without a sorter (before init or after actionDestroy) model events are ignored.
		if (this.tableSorter == null) {
			return;
		}
		if (e.getType() == TableModelEvent.INSERT) {
			// Inserts are re-sorted so the new rows get view positions before the selection is
			// recomputed.
			this.tableSorter.sort();
		}

		// The popup shows one more row than the table holds, capped at 8: 3 rows give 4, and 20
		// rows give 8.
		this.setMaximumRowCount(Math.min(this.table.getRowCount() + 1, 8));
		// The table event is forwarded as a list event so JComboBox updates its own view of the
		// contents.
		this.contentsChanged(new ListDataEvent(e.getSource(), ListDataEvent.CONTENTS_CHANGED, e.getFirstRow(), e.getLastRow()));

		// A model left with exactly one row selects that row and fires an action when auto-select
		// is on; every other change clears the selection through setSelectedItem(null).
		if (this.tableSorter != null && this.tableSorter.getRowCount() == 1 && this.autoSelectFirstRow) {
			int modelRow = this.tableSorter.getModelRow(0);
			this.setSelectedItem(this.getModel().getElementAt(modelRow));

			if (this.autoFireListeners) {
				this.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, this.getActionCommand()));
			}
			// the action leaves the code alone in the editor; a box without focus shows "code | description"
			if (!this.getEditor().getEditorComponent().hasFocus()) {
				this.comboBoxEditor.setItemfocusLost();
			}
		} else {
			this.setSelectedItem(null);
		}
	}

	private String getSelectionDisplay(int indexModel) {
		if (indexModel < 0) {
			return "";
		}

		TableModel tableModel = (TableModel) this.getModel();

		// Reads the sorter at the given index, which the renderer passes from getSelectedIndex as
		// a view row.
		Object display = this.tableSorter.getValueAt(indexModel, 0);
		String strDisplay;
		if (display == null) {
			strDisplay = "";
		} else {
			strDisplay = display.toString();
		}

		Object display1 = this.tableSorter.getValueAt(indexModel, 1);
		String strDisplay1;
		if (display1 == null) {
			strDisplay1 = "";
		} else {
			strDisplay1 = display1.toString();
		}

		// With more than one model column the text is "code | description", for example "07" and
		// "Cash" give "07 | Cash"; with one column only the code is shown.
		if (tableModel.getColumnCount() > 1) {
			return strDisplay + " | " + strDisplay1;
		} else {
			return strDisplay;
		}

	}

	protected void backgroundColorForTextEditor() {

		// Precedence of the three cases: disabled with onlyWhenEnabled highlighting and disabled
		// colouring on gives the disabled colour; otherwise a selected PersistentObject whose ID
		// equals unavailableObjectID gives the inactive colour when highlighting is on; otherwise
		// disabled or normal background.
		boolean enabled = this.comboBoxEditor.txtEditor.isEnabled();

		if (!enabled && this.highlightUnavailableObjectOnlyWhenEnabled && this.changeBackgroundColorWhenDisabled) {
			this.comboBoxEditor.txtEditor.setBackground(this.bgColorDisabled);
		} else {
			Object obj = this.getSelectedItem();
			if (this.highlightUnavailableObject && obj != null && obj instanceof PersistentObject && ((PersistentObject) obj).getID() == this.unavailableObjectID) {
				this.comboBoxEditor.txtEditor.setBackground(ABSSettings.COLOR_INACTIVE);
			} else {
				this.comboBoxEditor.txtEditor.setBackground(!enabled && this.changeBackgroundColorWhenDisabled ? this.bgColorDisabled : this.getBgColor());
			}
		}
	}

	/**
	 * @param autoSelectFirstRow
	 *            The autoSelectFirstRow to set.
	 */
	public void setAutoSelectFirstRow(boolean autoSelectFirstRow) {
		this.autoSelectFirstRow = autoSelectFirstRow;
	}

	public boolean isAutoSelectFirstRow() {
		return this.autoSelectFirstRow;
	}

	public void setSplitPercentage(int splitPercentage) {
		this.splitPercentage = splitPercentage;
	}

	public int getSplitPercentage() {
		return this.splitPercentage;
	}

	// -----------------------------------------------------------------
	// ComboBoxEditor - starting from here
	// ----------------------------------------------------------------
	public class ABSComboBoxEditor implements ComboBoxEditor, FocusListener {

		// This field contains editable text
		public JTextField txtEditor;

		/**
		 * Set by a mouse press while the popup is visible and cleared by the next click; exposed
		 * by getClickOnEditorFlag.
		 */
		protected boolean clickOnEditorFlag = false;
		/**
		 * Set on key press when the search column holds String, Number or StringAsNumber values;
		 * key release searches only when it is set and clears it afterwards.
		 */
		protected boolean keysPressed = false;
		/**
		 * When false, setItemfocusLost leaves the editor text alone.
		 */
		private boolean clearFieldOnFocusLost = true;

		public ABSComboBoxEditor() {

			// Text field nine columns wide whose enable changes also recolour its background.
			this.txtEditor = new JTextField("", 9) {

				/**
				 * Refreshes the background colour whenever the enabled state changes.
				 */

				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					JABSComboBox.this.backgroundColorForTextEditor();
				}
			};

			// A 3-pixel left inset that reports itself opaque.
			this.txtEditor.setBorder(new EmptyBorder(0, 3, 0, 0) {

				@Override
				public boolean isBorderOpaque() {
					return true;
				}
			});

			// Disabled text keeps the foreground colour the field had at construction.
			this.txtEditor.setDisabledTextColor(this.txtEditor.getForeground());
			this.txtEditor.addFocusListener(this);
			this.txtEditor.addKeyListener(new ABSComboBoxEditor.EditorKeyHandler());
			this.txtEditor.addMouseListener(new ABSComboBoxEditor.EditorMouseHandler());

			this.txtEditor.setHorizontalAlignment(SwingConstants.LEADING);
		}

		public void setText(String text) {
			this.txtEditor.setText(text);
		}

		/**
		 * @see javax.swing.ComboBoxEditor#getEditorComponent()
		 */
		@Override
		public Component getEditorComponent() {
			return this.txtEditor;
		}

		public boolean getClickOnEditorFlag() {
			return this.clickOnEditorFlag;
		}

		@Override
		public void setItem(Object anObject) {
			// Does nothing after actionDestroy.
			if (JABSComboBox.this.comboBox == null) {
				return;
			}
			this.txtEditor.setForeground(Color.black);
			// The object itself only has to be non-null: the text is the selected view row's value
			// in the first sorting column (column 0 when none); otherwise the field is emptied.
			if (anObject != null && JABSComboBox.this.comboBox.getSelectedIndex() >= 0 && JABSComboBox.this.tableSorter != null) {
				int col = JABSComboBox.this.tableSorter.getFirstSortingCol();
				if (col == -1) {
					col = 0;
				}
				Object val = JABSComboBox.this.tableSorter.getValueAt(JABSComboBox.this.comboBox.getSelectedIndex(), col);
				this.txtEditor.setText(val == null ? "" : val.toString());
			} else {
				this.txtEditor.setText("");

			}
		}

		/**
		 * @see javax.swing.ComboBoxEditor#getItem()
		 */
		@Override
		public Object getItem() {
			// Text before the first '|' is trimmed and returned, so "07    | Cash" gives "07";
			// text without '|' is returned as it is.
			String str = this.txtEditor.getText();
			if (str.indexOf('|') >= 0) {
				return str.substring(0, str.indexOf('|')).trim();
			} else {
				return str;
			}
		}

		/**
		 * @see javax.swing.ComboBoxEditor#selectAll()
		 */
		@Override
		public void selectAll() {
			this.txtEditor.selectAll();
		}

		/**
		 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
		 */
		@Override
		public void focusGained(FocusEvent e) {
			if (JABSComboBox.this.comboBox == null) {
				return;
			}
			// On focus the formatted text is replaced by the bare code and selected for
			// overwriting; with no selection the field is emptied, which also removes the not-null
			// hint.
			int index = JABSComboBox.this.comboBox.getSelectedIndex();
			if (index >= 0) {
				JABSComboBox.this.getEditor().setItem(JABSComboBox.this.getModel().getSelectedItem());
				this.selectAll();
			} else {
				this.txtEditor.setText("");
			}

		}

		/**
		 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
		 */
		@Override
		public void focusLost(FocusEvent e) {

			// Temporary losses, such as focus moving to the popup, keep the current state.
			if (e.isTemporary()) {
				// Don't select yet as more events will be coming later.
				return;
			}
			// A permanent loss restores the full list, closes the popup and redraws the formatted
			// text.
			JABSComboBox.this.hidePopup(true);
			this.setItemfocusLost();
		}

		/**
		 * @param anObject
		 * @param startSelectionPosition
		 */
		protected synchronized void setItemEditing(Object anObject, int startSelectionPosition) {
			// setText leaves the caret at the end, so moving it to startSelectionPosition selects
			// the completed tail: "Cash" with position 2 selects "sh". Position 0 empties the
			// field and a null object changes nothing.
			if (anObject != null) {
				if (startSelectionPosition != 0) {
					this.txtEditor.setText(anObject.toString());
					this.txtEditor.moveCaretPosition(startSelectionPosition);
				} else {
					this.txtEditor.setText("");
				}
			}
		}

		public void setItemfocusLost() {

			// Skipped after actionDestroy or when clearing on focus loss is turned off.
			if (JABSComboBox.this.comboBox == null || !this.isClearFieldOnFocusLost()) {
				return;
			}

			// A selected row shows its padded "code | description"; no selection shows the
			// not-null hint in its colour when the box is not-null, otherwise nothing.
			int index = JABSComboBox.this.getSelectedIndex();
			if (index >= 0) {
				this.txtEditor.setForeground(Color.black);
				this.setText(this.getTextToDisplay(index));

			} else {
				if (JABSComboBox.this.comboBox.isNotNull()) {
					this.txtEditor.setForeground(JABSComboBox.this.notNullColor);
					this.setText(JABSComboBox.this.notNullText);
				} else {
					this.setText("");
				}
			}
		}

		@Override
		public void addActionListener(ActionListener l) {
			// Enter in the text field fires these listeners, which is how JComboBox receives the
			// editor's actions.
			this.txtEditor.addActionListener(l);
		}

		@Override
		public void removeActionListener(ActionListener l) {
			this.txtEditor.removeActionListener(l);
		}

		/**
		 * @param index
		 * @return
		 */
		private String getTextToDisplay(int index) {
			if (JABSComboBox.this.comboBox == null) {
				return "";
			}
			// Negative indexes give empty text; a one-column sorter gives the code followed by one
			// space.
			if (index < 0)
				return "";
			String firstText = "";
			if (JABSComboBox.this.tableSorter.getValueAt(index, 0) != null)
				firstText = JABSComboBox.this.tableSorter.getValueAt(index, 0).toString();

			if (JABSComboBox.this.tableSorter.getColumnCount() == 1)
				return firstText + " ";

			// Usable width is the combo width minus 19 pixels, and a further 5 pixels are kept in
			// reserve when trimming.
			int editorWidth = 100;
			editorWidth = (int) JABSComboBox.this.comboBox.getSize().getWidth();
			editorWidth -= 19;

			int stringWidth = this.txtEditor.getFontMetrics(this.txtEditor.getFont()).stringWidth(firstText);
			int spaceWidth = this.txtEditor.getFontMetrics(this.txtEditor.getFont()).stringWidth(" ");

			StringBuffer spaces = new StringBuffer("");

			// The code column width is that width divided by splitPercentage unless the popup
			// reports a positive first column width, which then wins.
			int length = editorWidth / JABSComboBox.this.getSplitPercentage();
			if (JABSComboBox.this.popup.getFirstColumnWidth() > 0) {
				length = JABSComboBox.this.popup.getFirstColumnWidth();
			}

			// Spaces fill the gap after the code: with a 319-pixel combo, 300/3 = 100 pixels, a
			// 40-pixel code and 4-pixel spaces give (100-40)/4 = 15 spaces; a code wider than the
			// column gets none.
			if (length - stringWidth > 0) {
				int noSpaces = (length - stringWidth) / spaceWidth;

				for (int i = 0; i < noSpaces; i++) {
					spaces.append(" ");
				}
			}

			String secondText = "";
			if (JABSComboBox.this.tableSorter.getValueAt(index, 1) != null)
				secondText = JABSComboBox.this.tableSorter.getValueAt(index, 1).toString();
			String toDisplay = firstText + spaces + " | " + secondText;
			// test toDisplay if it fits the width of editor

			editorWidth = editorWidth - 5;
			// Two characters are cut from the end until the text fits in the width minus 5 or only
			// two characters remain.
			while (editorWidth < this.txtEditor.getFontMetrics(this.txtEditor.getFont()).stringWidth(toDisplay) && toDisplay.length() > 2) {
				toDisplay = toDisplay.substring(0, toDisplay.length() - 2);
			}

			return toDisplay;
		}

		public void setClearFieldOnFocusLost(boolean clearFieldOnFocusLost) {
			this.clearFieldOnFocusLost = clearFieldOnFocusLost;
		}

		public boolean isClearFieldOnFocusLost() {
			return this.clearFieldOnFocusLost;
		}

		/**
		 * Listens to the mouse pressing on the editor.
		 */
		protected class EditorMouseHandler extends MouseAdapter {

			/**
			 * Flags a press on the editor while the popup is visible.
			 * 
			 * @param e
			 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				if (JABSComboBox.this.comboBox == null) {
					return;
				}
				// Only a press while the popup is visible raises the flag.
				if (JABSComboBox.this.comboBox.isPopupVisible()) {
					ABSComboBoxEditor.this.clickOnEditorFlag = true;
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (ABSComboBoxEditor.this.clickOnEditorFlag == true) {
					ABSComboBoxEditor.this.clickOnEditorFlag = false;
				}
			}

		} // end of EditorMouseHandler inner class

		/**
		 * Listens for the keys pressed.
		 */
		protected class EditorKeyHandler extends KeyAdapter {

			/**
			 * @param e -
			 *            event
			 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// Both handlers delegate to the editor's synchronized methods, which share
				// keysPressed.
				keyPressedOnEditor(e);
			}

			/**
			 * @param e -
			 *            event
			 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
			 */
			@Override
			public void keyReleased(KeyEvent e) {
				keyReleasedOnEditor(e);
			}
		} // end of EditorKeyHandler inner class

		/**
		 * Marks that a searchable key was typed, clearing the not-null hint text first.
		 * 
		 * @param e
		 */
		protected synchronized void keyPressedOnEditor(KeyEvent e) {

			// Enter re-fires item events for the current selection before the key is filtered.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				JABSComboBox.this.selectedItemChanged();
			}

			try {
				// Keys that are not identifier characters, '*' or '-' stop here, leaving
				// keysPressed unset.
				if (!Character.isJavaIdentifierPart(e.getKeyChar()) && e.getKeyChar() != '*' && e.getKeyChar() != '-') {
					return;
				}
			} catch (Exception ex) {
				return;
			}

			this.txtEditor.setForeground(Color.black);
			// The not-null hint is cleared first so it does not become part of the search text.
			String existingStr = (String) JABSComboBox.this.comboBox.getEditor().getItem();
			if (JABSComboBox.this.comboBox.isNotNull() && existingStr != null && existingStr.equals(JABSComboBox.this.comboBox.getNotNullText())) {
				JABSComboBox.this.comboBox.getEditor().setItem("");
			}

			Class type = JABSComboBox.this.tableSorter.getColumnClass(JABSComboBox.this.tableSorter.getFirstSortingCol());
			// Only String, Number or StringAsNumber columns can be searched.
			if (type != null && (String.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type) || StringAsNumber.class.isAssignableFrom(type))) {
				this.keysPressed = true;
				return;
			}
		}

		/**
		 * @param e
		 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
		 */
		protected synchronized void keyReleasedOnEditor(KeyEvent e) {

			if (JABSComboBox.this.comboBox == null) {
				return;
			}

			// Enter restores the full list, closes the popup and consumes the event.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				JABSComboBox.this.resetFilter();
				JABSComboBox.this.hidePopup();
				e.consume();
				return;
			}

			try {
				// Escape and non-identifier keys other than '*' and '-' end here without touching
				// the selection.
				if ((!Character.isJavaIdentifierPart(e.getKeyChar()) || e.getKeyCode() == KeyEvent.VK_ESCAPE)
						&& e.getKeyChar() != '*' && e.getKeyChar() != '-') {
					return;
				}
			} catch (Exception ex) {
				return;
			}

			if (this.keysPressed) {
				String selectedString = "";

				// With no sorting column the model column behind the first view column is
				// searched.
				int col = JABSComboBox.this.tableSorter.getFirstSortingCol();
				if (col == -1) {
					col = JABSComboBox.this.table.convertColumnIndexToModel(0);
				}

				Class type = JABSComboBox.this.tableSorter.getColumnClass(col);

				if (!String.class.isAssignableFrom(type) && !Number.class.isAssignableFrom(type) && !StringAsNumber.class.isAssignableFrom(type)) {
					// abort unless first sorting column is String, Number or String as Number
					return;
				}

				try {
					if (!Character.isJavaIdentifierPart(e.getKeyChar()) && e.getKeyChar() != '*' && e.getKeyChar() != '-') {
						return;
					}
				} catch (Exception ex) {
					return;
				}
				String searchString = (String) JABSComboBox.this.comboBox.getEditor().getItem();

				// With popup hints off the box completes the code in place without filtering.
				if (!JABSComboBox.this.showPopupHint) {
					int index = this.searchRow(searchString);

					// retry with the code left-padded with zeros
					if (index == -1 && JABSComboBox.this.codeLength > 0) {
						searchString = ABSUtil.DeleteLeadChar(searchString, '0');

						if (ABSUtil.containsJustDigits(searchString)) {
							searchString = ABSUtil.LeftPad(searchString, JABSComboBox.this.codeLength, '0');

							index = this.searchRow(searchString);
						}
					}

					// The result of searchRow is used as a view row; -1 clears the selection.
					JABSComboBox.this.comboBox.setSelectedIndex(index);

					// Without a match the typed text stays; with one the row is highlighted and
					// its code written with the untyped tail selected.
					if (index == -1) {
						selectedString = searchString;
					} else {
						JABSComboBox.this.table.setRowSelectionInterval(index, index);
						Object selObj = JABSComboBox.this.tableSorter.getValueAt(index, JABSComboBox.this.tableSorter.getFirstSortingCol());
						selectedString = selObj == null ? "" : selObj.toString();

					}

					((JABSComboBox.ABSComboBoxEditor) JABSComboBox.this.comboBox.getEditor()).setItemEditing(selectedString, searchString.length());

				} else {
					// to filter results on type

					this.filterResultsOnType(e, searchString);

				}

			} // end of outer if

			// Recorded on every key release that passes the filters above, even when no search
			// ran.
			JABSComboBox.this.lastSelectedObject = JABSComboBox.this.getSelectedItem();
			this.keysPressed = false;

		}

		/**
		 * @param e
		 * @param searchString
		 */
		private void filterResultsOnType(KeyEvent e, String searchString) {

			// Records that sorting was allowed so resetFilter re-enables it.
			if (JABSComboBox.this.table.isSortingAllowed()) {
				JABSComboBox.this.sortingAllowedChanged = true;
			}

			ArrayList rowsFound = null;

			int code = e.getKeyCode();

			// The full array is restored before each search so a shorter string, such as after
			// Backspace, can match rows an earlier narrower filter removed; on the first call the
			// current data is saved as the full set.
			if (JABSComboBox.this.tableAllArray != null && !JABSComboBox.this.tableAllArray.isEmpty()) {
				JABSComboBox.this.autoFireListeners = false;
				((IABSTableModel) JABSComboBox.this.getModel()).setDataArray(JABSComboBox.this.tableAllArray);
				JABSComboBox.this.autoFireListeners = true;
			} else {
				JABSComboBox.this.tableAllArray = ((IABSTableModel) JABSComboBox.this.getModel()).getDataArray();
			}

			// With the default isSortingByDefault returning true this step runs only in subclasses
			// that override it.
			if (!JABSComboBox.this.isSortingByDefault()) {
				// update sort criterias
				JABSComboBox.this.table.updateSortCriterias(0, false);
			}
			// Matched view rows are mapped to model rows and their objects collected in match
			// order, using the first element equal to each; the model is then replaced by this
			// list with listeners muted.
			rowsFound = searchRows(searchString);

			if (rowsFound != null) {
				ArrayList<Object> newObjects = new ArrayList<Object>();

				for (int rowFound = 0; rowFound < rowsFound.size(); rowFound++) {

					// Every matched row is selected in turn, so the last match stays highlighted.
					JABSComboBox.this.table.setRowSelectionInterval((Integer) rowsFound.get(rowFound), (Integer) rowsFound.get(rowFound));
					int modelRow = JABSComboBox.this.tableSorter.getModelRow((Integer) rowsFound.get(rowFound));
					Object selObj2 = JABSComboBox.this.getModel().getElementAt(modelRow);

					// update the model
					for (int i = 0; i < JABSComboBox.this.getModel().getSize(); i++) {
						Object obj = JABSComboBox.this.getModel().getElementAt(i);
						if (obj.equals(selObj2)) {
							newObjects.add(obj);
							break;
						}
					}
				}

				if (JABSComboBox.this.getModel() instanceof IABSTableModel) {
					JABSComboBox.this.autoFireListeners = false;
					((IABSTableModel) JABSComboBox.this.getModel()).setDataArray(newObjects);
					JABSComboBox.this.autoFireListeners = true;
				}

			}

			// is a brute force method to hide/show the pop-up
			JABSComboBox.this.hidePopup();
			JABSComboBox.this.showPopup();

			// The search is repeated against the filtered model, with the same zero-padding retry.
			ArrayList<Integer> index = searchRows(searchString);

			if (index == null && JABSComboBox.this.codeLength > 0) {

				searchString = ABSUtil.DeleteLeadChar(searchString, '0');

				if (ABSUtil.containsJustDigits(searchString)) {
					searchString = ABSUtil.LeftPad(searchString, JABSComboBox.this.codeLength, '0');

					index = searchRows(searchString);
				}
			}

			// Backspace that leaves at most one match just writes the typed text back; every other
			// key goes through the selection steps below.
			if ((index != null && index.size() > 1) || code != KeyEvent.VK_BACK_SPACE) {

				if (index != null && index.size() == 1) {
					int modelRow = JABSComboBox.this.tableSorter.getModelRow(index.get(0));
					// A single match is selected; with several, the first is selected but the
					// editor text goes back to what was typed.
					JABSComboBox.this.setSelectedItem(JABSComboBox.this.getModel().getElementAt(modelRow));
				} else if (index != null && index.size() > 1) {

					// update the model and selected item
					int modelRow = JABSComboBox.this.tableSorter.getModelRow(index.get(0));
					JABSComboBox.this.setSelectedItem(JABSComboBox.this.getModel().getElementAt(modelRow));
					((ABSComboBoxEditor) JABSComboBox.this.comboBox.getEditor()).setItemEditing(searchString, searchString.length());
				}

				if (index == null) {
					// No match clears the selection and closes the popup.
					JABSComboBox.this.comboBox.setSelectedIndex(-1);
				} else if (index.size() == 1) {
					JABSComboBox.this.table.setRowSelectionInterval(index.get(0), index.get(0));
				}

				if (index == null || index.isEmpty()) {
					JABSComboBox.this.hidePopup();

				}

				// Cleared so the popup may open again unless the single-match branch below sets
				// it.
				JABSComboBox.this.hidePopup = false;

				if (index != null && index.size() == 1) {

				}

				// A popup that ended up closed with at most one match gets the full list back.
				if (!JABSComboBox.this.popup.isVisible() && (index == null || index.size() <= 1)) {
					// put back all records
					JABSComboBox.this.resetFilter();

				}

				// This reduces to a visible popup with exactly one match: the popup closes and
				// stays closed, the code is read before resetFilter changes the row order, and the
				// caret goes after the typed text inside it, so "Ca" in "Cash" selects "sh".
				if (JABSComboBox.this.popup.isVisible() && (index == null || index.size() <= 1) && index != null && index.size() == 1) {
					JABSComboBox.this.hidePopup();

					JABSComboBox.this.hidePopup = true;
					Object selObj = JABSComboBox.this.tableSorter.getValueAt(index.get(0), JABSComboBox.this.tableSorter.getFirstSortingCol());
					JABSComboBox.this.resetFilter();
					String selectedString = selObj == null ? "" : selObj.toString();

					((ABSComboBoxEditor) JABSComboBox.this.comboBox.getEditor()).setItemEditing(selectedString, selectedString.toLowerCase().indexOf(
							searchString.toLowerCase())
							+ searchString.length());
				}

			} else {
				((ABSComboBoxEditor) JABSComboBox.this.comboBox.getEditor()).setItemEditing(searchString, searchString.length());
			}

		}

		/**
		 * method that try to approximate the row that the editable can take to select. if RowIndex=-1 then no approximation was found
		 * 
		 * @param input
		 * @return
		 */
		@SuppressWarnings("unchecked")
		private int searchRow(String input) {

			// Null or empty input finds nothing.
			if (input == null || input.equals("")) {
				return -1;
			}

			Object searchObject = input;
			int searchColumn = JABSComboBox.this.tableSorter.getFirstSortingCol();

			// With no sorting column the table is sorted on column 0 first, and column 0 is
			// searched.
			if (searchColumn == -1) {

				if (JABSComboBox.this.isSortingByDefault()) {
					// update sort criterias
					JABSComboBox.this.table.updateSortCriterias(0, false);
				}

				JABSComboBox.this.sortTheTable(JABSComboBox.this.table);

				searchColumn = 0;
			}

			Class type = JABSComboBox.this.tableSorter.getColumnClass(searchColumn);

			// Number columns are searched with a Double parsed from the input, and unparsable
			// input gives -1; StringAsNumber columns get a wrapped value; other columns get the
			// String.
			if (!type.equals(String.class)) {
				if (Number.class.isAssignableFrom(type)) {
					try {
						searchObject = Double.valueOf(input);
					} catch (NumberFormatException ex) {
						return -1;
					}
				}

				if (type.equals(StringAsNumber.class)) {
					searchObject = new StringAsNumber(input);
				}
			}
			// The value goes through processObjectToSearchFor before the sorter looks it up.
			return JABSComboBox.this.tableSorter.findRow(JABSComboBox.this.processObjectToSearchFor(searchObject));
		}

	}

	// -----------------------------------------------------------------
	// ComboBoxEditor - end of here
	// ----------------------------------------------------------------

	// -----------------------------------------------------------------
	// ComboRenderer - starting from here
	// ----------------------------------------------------------------
	/**
	 * Renderer for the combo box. Displays the first two columns of the selected row.
	 */

	class ABSComboBoxRenderer extends DefaultListCellRenderer {

		ABSComboBoxRenderer() {
			// Same 3-pixel left inset as the editor field, until the focus border below replaces
			// it.
			this.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			if (JABSComboBox.this.comboBox == null) {
				return this;
			}

			this.setHorizontalTextPosition(LEADING);
			this.setHorizontalAlignment(LEADING);

			if (isSelected) {
				this.setBackground(list.getSelectionBackground());
				this.setForeground(list.getSelectionForeground());
			} else {
				this.setBackground(list.getBackground());
				this.setForeground(list.getForeground());
			}

			this.setIcon(null);
			// The text comes from the combo's current selection, not from value or index; a null
			// value only blanks it.
			int indexModel = JABSComboBox.this.comboBox.getSelectedIndex();

			// check to see if is the selected text
			if (value == null) {
				this.setText("");
			} else {
				this.setText(JABSComboBox.this.getSelectionDisplay(indexModel));

			}

			this.setFont(list.getFont());
			// Sets the focus or no-focus border on every call, replacing the inset from the
			// constructor.
			this.setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

			return this;

		}

	}

	// -----------------------------------------------------------------
	// ComboRenderer - end of here
	// ----------------------------------------------------------------

	/**
	 * Fires a "selectedItem" property change whenever the item state changes.
	 */
	public class ComboListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// With null as the old value the property change fires even when the same item is
			// reselected.
			JABSComboBox.this.firePropertyChange("selectedItem", null, JABSComboBox.this.getSelectedItem());
		}

	}

	@Override
	public void clearField() {
		// Runs through setSelectedItem, so a not-null box with one row keeps that row.
		this.setSelectedItem(null);
	}

	public void setOptimiseCombo(boolean optimiseCombo) {
		this.optimiseCombo = optimiseCombo;
	}

	public void setOptimizedCombo(boolean optimizedCombo) {
		this.setOptimiseCombo(optimizedCombo);
	}

	/**
	 * Replaces the rows of the box by the objects of the list.
	 */
	public void setModelData(ArrayList data) {
		// Uses the model given to the constructor, which actionDestroy sets to null.
		this.aModel.setDataArray(data);
	}

	/**
	 * The objects that are the rows of the box.
	 */
	public ArrayList getModelData() {
		return this.aModel.getDataArray();
	}

	public void setAutoFireListeners(boolean autoFireListeners) {
		this.autoFireListeners = autoFireListeners;
	}

	public boolean isAutoFireListeners() {
		return this.autoFireListeners;
	}

	public void refresh(Object po) {
		if (this.getModel() instanceof IABSTableModel) {
			// The model is reduced to this one object and the refresh is recorded for
			// isOptimisedRefreshFor.
			ArrayList allData = new ArrayList();
			allData.add(po);
			((IABSTableModel) this.getModel()).setDataArray(allData);
			this.setLastRefresh(REFRESH_SINGLE_OBJECT);
		}
	}

	protected boolean shouldAppearHightlighted(Object obj) {
		// Depends only on the flags and unavailableObjectID; the argument is not examined.
		return this.highlightUnavailableObject && this.unavailableObjectID > 0;
	}

	public void refreshExtraObject(Object po) {
		if (po == null) {
			return;
		}

		if (this.getModel() instanceof IABSTableModel) {
			ArrayList allData = ((IABSTableModel) this.getModel()).getDataArray();
			if (allData == null) {
				allData = new ArrayList();
			}

			// The object is appended only when no equal one is present, and a PersistentObject's
			// ID is remembered so refreshExtraObjectAndSelect can take it out again.
			if (!allData.contains(po)) {
				allData.add(po);
				if (po instanceof PersistentObject) {
					this.lastAddedObjectID = ((PersistentObject) po).getID();
				}
				((IABSTableModel) this.getModel()).setDataArray(allData);
			}
		} else {
			// Models that are not IABSTableModel get no extra rows, and the unavailable marker is
			// cleared.
			this.unavailableObjectID = -2;
		}
	}

	public void refreshExtraObjectAndSelect(Object po) {

		// The object added by the previous call is removed by ID before the new one is added, so
		// these calls never stack up extra rows.
		if (this.lastAddedObjectID > 0) {
			ArrayList allData = ((IABSTableModel) this.getModel()).getDataArray();
			if (allData == null) {
				allData = new ArrayList();
			}

			Iterator it = allData.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj != null && obj instanceof PersistentObject && ((PersistentObject) obj).getID() == this.lastAddedObjectID) {
					it.remove();
					break;
				}
			}

			((IABSTableModel) this.getModel()).setDataArray(allData);
			this.lastAddedObjectID = -1;
		}

		this.unavailableObjectID = -2;
		if (this.shouldAppearHightlighted(po)) {
			if (po instanceof PersistentObject) {
				this.unavailableObjectID = ((PersistentObject) po).getID();
			}
		}

		// The object is appended when absent and then selected.
		this.refreshExtraObject(po);
		this.setSelectedItem(po);
	}

	/*
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		((ABSComboBoxEditor) this.editor).setItemfocusLost();
	}

	/*
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentMoved(ComponentEvent e) {
		// nop
	}

	/*
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentShown(ComponentEvent e) {
		((ABSComboBoxEditor) this.editor).setItemfocusLost();
	}

	/*
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentHidden(ComponentEvent e) {
		// nop
	}

	public void setSelectedItemByID(long id) {
		IABSComboBoxModel model = (IABSComboBoxModel) getModel();
		// Each row's item is cast to PersistentObject; the first with the given ID is selected,
		// and nothing changes when none matches.
		for (int row = 0; row < model.getRowCount(); row++) {
			if (id == ((PersistentObject) this.getItemAt(row)).getID()) {
				setSelectedItem(this.getItemAt(row));
				return;
			}
		}
	}

	public void setHighlightUnavailableObject(boolean highlightUnavailableObject) {
		// onlyWhenEnabled defaults to true.
		this.setHighlightUnavailableObject(highlightUnavailableObject, true);
	}

	public void setHighlightUnavailableObject(boolean highlightUnavailableObject, boolean onlyWhenEnabled) {
		this.highlightUnavailableObject = highlightUnavailableObject;
		this.highlightUnavailableObjectOnlyWhenEnabled = onlyWhenEnabled;
	}

	public void setSelectedItemByColumn(int column, Object columnValue) {
		IABSComboBoxModel model = (IABSComboBoxModel) getModel();
		// Compares the model value in the given model column with equals; the first matching row
		// is selected.
		for (int row = 0; row < model.getRowCount(); row++) {
			Object obj = model.getValueAt(row, column);
			if (obj != null && obj.equals(columnValue)) {
				this.setSelectedItem(this.getItemAt(row));
				return;
			}
		}
	}

	public Object getObjectSelected() {
		return this.selectedObject;
	}

	public long getUnavailableObjectID() {
		return this.unavailableObjectID;
	}

	public void setUnavailableObjectID(long unavailableObjectID) {
		this.unavailableObjectID = unavailableObjectID;
	}

	public void setSortingAllowed(boolean allowed) {
		this.table.setSortingAllowed(allowed);

		// Turning sorting off also clears the sort columns already set.
		if (!allowed) {
			this.table.clearSortColumns(true);
		}
	}

	protected boolean isSortingByDefault() {
		// Subclasses override this to keep the table from being sorted on column 0 automatically.
		return true;
	}

	public void setDefaultSelectedObject(Object defaultSelectedObject) {
		this.defaultSelectedObject = defaultSelectedObject;
	}

	public Object getDefaultSelectedObject() {
		return this.defaultSelectedObject;
	}

	@Override
	public void setVisible(boolean aFlag) {
		if (this.accessRight != null) {
			// Access right 2 keeps the box hidden whatever the caller asks for.
			aFlag = aFlag && this.accessRight.intValue() != 2;
		}
		super.setVisible(aFlag);
	}

	public void setAccessRights(Integer accessRight) {
		this.accessRight = accessRight;
	}

	public boolean isShowPopupHint() {
		return this.showPopupHint;
	}

	public void setShowPopupHint(boolean showPopupHint) {
		this.showPopupHint = showPopupHint;
	}

	public void setComplianceRuleDTO(ComplianceRuleDTO complianceRuleDTO) {
		this.complianceRuleDTO = complianceRuleDTO;
	}

	/**
	 * Hook for subclasses to transform the object before searching. All searches made by JABSComboBox go through this method; by
	 * default the search object is returned unchanged.
	 * 
	 * @param searchObject
	 * @return
	 */
	protected Object processObjectToSearchFor(Object searchObject) {
		// Both searchRow and searchRows pass their value through here before calling the sorter.
		return searchObject;
	}

	protected void sortTheTable(JABSTable table) {
		// Hook used by both search methods when no sorting column is set.
		table.sort();
	}

	public boolean isChangeBackgroundColorWhenDisabled() {
		return this.changeBackgroundColorWhenDisabled;
	}

	public void setChangeBackgroundColorWhenDisabled(boolean changeBackgroundColorWhenDisabled) {
		this.changeBackgroundColorWhenDisabled = changeBackgroundColorWhenDisabled;
	}

	private ArrayList<Integer> searchRows(String input) {

		// Same conversion as the editor's searchRow, but it returns every matching row and uses
		// null, not -1, for empty input or an unparsable number.
		if (input == null || input.equals("")) {
			return null;
		}

		Object searchObject = input;
		int searchColumn = this.tableSorter.getFirstSortingCol();

		if (searchColumn == -1) {

			if (this.isSortingByDefault()) {
				// update sort criterias
				this.table.updateSortCriterias(0, false);
			}

			this.sortTheTable(this.table);

			searchColumn = 0;
		}

		Class type = this.tableSorter.getColumnClass(searchColumn);

		if (!type.equals(String.class)) {
			if (Number.class.isAssignableFrom(type)) {
				try {
					searchObject = Double.valueOf(input);
				} catch (NumberFormatException ex) {
					return null;
				}
			}

			if (type.equals(StringAsNumber.class)) {
				searchObject = new StringAsNumber(input);
			}
		}
		return this.tableSorter.findRows(this.processObjectToSearchFor(searchObject));
	}

	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
		// The editor background is recomputed at once so the new colour shows.
		this.backgroundColorForTextEditor();
	}

	public Color getBgColor() {
		return this.bgColor;
	}

	public String getIdentifierCaller() {
		return this.identifierCaller;
	}

	private class JBorderlessTextField extends JTextField {

		public JBorderlessTextField(String text, int columns) {
			super(text, columns);
		}

		@Override
		public void setBorder(Border border) {
			// Whatever border is passed, the field always gets none.
			super.setBorder(null);
		}

	}
}
