/*
 * Holds the shared state of one record panel: the form and parent that own it, the record shown,
 * the window mode, the access level and the changed flags. Subclasses build the fields in jbInit,
 * fill them in mapObjectToScreen and read them back in mapScreenToObject. displayObject and
 * getCurrentObject call these two through a guard flag so that neither triggers the other. Static
 * tree walks over the panel's components clear the fields, find the first focusable field, and
 * find the first empty mandatory field together with its label for the validation message.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Base of the panels that show the fields of one record inside a data-entry window: it knows the
 * window (parent data-entry form), the record shown, the mode of the window (1 add, 2 modify,
 * 3 inquiry, 4 duplicate) and the access level (0 full, 1 read only), and whether the user changed
 * something. The fields are built by jbInit(), which the constructor calls.
 */
public class JABSPresentationObjectGeneric<T extends PersistentObject> extends JPanel {

	protected DataEntryFormIC parentDataEntryForm;

	protected Object parentPresentationObject;

	protected T currentObject;

	/**
	 * 0 means no mode has been set; getCurrentObject reads nothing from the fields in this mode or
	 * in inquiry mode (3).
	 */
	protected int mode = 0;

	protected int accessLevel = 0;

	/**
	 * Set by field listeners and reset by displayObject and reinitialize.
	 */
	protected boolean somethingChanged = false;

	/** data of the record changed outside its fields (for example in a child table) */
	protected boolean externalDataChanged = false;

	protected static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(JABSPresentationObjectGeneric.class);

	public JABSPresentationObjectGeneric() {
		this(null);
	}

	public JABSPresentationObjectGeneric(DataEntryFormIC parentDataEntryForm) {
		super();
		this.parentDataEntryForm = parentDataEntryForm;
		// jbInit runs before the subclass's field initializers, so a value it stores in a subclass
		// field that has its own initializer is overwritten afterwards.
		this.jbInit();
	}

	/**
	 * A panel that starts in the mode and with the access level given (its fields are built for them).
	 */
	public JABSPresentationObjectGeneric(int mode, int accessLevel, DataEntryFormIC parentDataEntryForm) {
		super();
		this.parentDataEntryForm = parentDataEntryForm;
		this.mode = mode;
		// Both are set before jbInit, so the fields can be built for this mode and level.
		this.accessLevel = accessLevel;
		this.jbInit();
	}

	/**
	 * Builds the fields of the panel.
	 */
	protected void jbInit() {
	}

	public DataEntryFormIC getParentDataEntryForm() {
		return this.parentDataEntryForm;
	}

	public void setParentDataEntryForm(DataEntryFormIC parentDataEntryForm) {
		this.parentDataEntryForm = parentDataEntryForm;
	}

	/**
	 * The object (data-entry form or presentation object) this panel belongs to.
	 */
	public void setParentPresentationObject(Object parentPresentationObject) {
		this.parentPresentationObject = parentPresentationObject;
		// A form given as parent becomes the form only when no form was set, so an explicit form
		// is never replaced.
		if (parentPresentationObject instanceof DataEntryFormIC && this.parentDataEntryForm == null) {
			this.parentDataEntryForm = (DataEntryFormIC) parentPresentationObject;
		}
	}

	public JABSPresentationObject getParentPresentationObject() {
		// Returns null when the parent is a form, or a generic panel that is not a
		// JABSPresentationObject.
		return this.parentPresentationObject instanceof JABSPresentationObject ? (JABSPresentationObject) this.parentPresentationObject : null;
	}

	public JABSPresentationObject getParentPresObj() {
		return this.getParentPresentationObject();
	}

	public JABSPresentationObjectGeneric getParentPresObjGeneric() {
		return this.getParentPresentationObjectGeneric();
	}

	public JABSPresentationObjectGeneric getParentPresentationObjectGeneric() {
		return this.parentPresentationObject instanceof JABSPresentationObjectGeneric ? (JABSPresentationObjectGeneric) this.parentPresentationObject
				: null;
	}

	/** The window set for the panel; null: the window it is shown in. */
	protected Frame parentFrame;

	public void setParentFrame(Frame parentFrame) {
		this.parentFrame = parentFrame;
	}

	/**
	 * The window of the panel.
	 */
	public Frame getParentFrame() {
		// The order is the frame set explicitly, then the form if it is a Frame, then the nearest
		// Frame ancestor, then the root, and finally the application's main frame.
		if (this.parentFrame != null) {
			return this.parentFrame;
		}
		if (this.parentDataEntryForm instanceof Frame) {
			return (Frame) this.parentDataEntryForm;
		}
		Container c = this;
		while (c != null) {
			if (c instanceof Frame) {
				return (Frame) c;
			}
			c = c.getParent();
		}
		Component root = SwingUtilities.getRoot(this);
		if (root instanceof Frame) {
			return (Frame) root;
		}
		return obvatia.forms.MainFrame.getInstance();
	}

	/**
	 * The record shown, as it was last taken from the fields.
	 */
	public T getObject() {
		return this.currentObject;
	}

	/**
	 * The record shown with the values of the fields taken into it while it is added or changed (not
	 * while displayObject puts it in the fields, nor from the screen's own mapScreenToObject).
	 */
	public T getCurrentObject() {
		// The fields are copied into the record on each call in add, modify and duplicate mode.
		// The flag stops a mapScreenToObject that itself calls getCurrentObject from recursing.
		if (this.currentObject != null && this.mode != 0 && this.mode != 3 && !this.mappingObject) {
			this.mappingObject = true;
			try {
				// Edits the record in place, so getObject returns the same updated instance
				// afterwards.
				this.mapScreenToObject(this.currentObject);
			} finally {
				this.mappingObject = false;
			}
		}
		return this.currentObject;
	}

	/** set while the record is put in the fields or taken from them (getCurrentObject takes nothing then) */
	private boolean mappingObject;

	public void setCurrentObject(T currentObject) {
		this.currentObject = currentObject;
	}

	/**
	 * Puts the record in the fields.
	 */
	protected void mapObjectToScreen(T po) {
	}

	/**
	 * Takes the values of the fields back into the record.
	 */
	protected void mapScreenToObject(T po) {
	}

	/**
	 * The object whose child the record shown is (the parent window's object), null if none.
	 */
	public PersistentObject getParentObject() {
		if (this.parentDataEntryForm != null) {
			return this.parentDataEntryForm.getParentObject();
		}
		JABSPresentationObjectGeneric parent = this.getParentPresentationObjectGeneric();
		// Without a form, the parent's record is taken with its current field values.
		return parent == null ? null : parent.getCurrentObject();
	}

	/**
	 * ID of the record shown, 0 for none.
	 */
	public long getID() {
		// A record not yet stored may also report its own ID here.
		return this.currentObject == null ? 0 : this.currentObject.getID();
	}

	public int getMode() {
		return this.mode;
	}

	public boolean isAddMode() {
		return this.mode == 1;
	}

	public boolean isModifyMode() {
		return this.mode == 2;
	}

	public boolean isInquiryMode() {
		return this.mode == 3;
	}

	public boolean isDuplicateMode() {
		return this.mode == 4;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public boolean hasFullAccess() {
		return this.accessLevel == 0;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public boolean isSomethingChanged() {
		// Changes made in child data count as well as direct field edits.
		return this.somethingChanged || this.externalDataChanged;
	}

	public boolean isExternalDataChanged() {
		return this.externalDataChanged;
	}

	public void setExternalDataChanged(boolean externalDataChanged) {
		this.externalDataChanged = externalDataChanged;
	}

	public void setSomethingChanged(boolean somethingChanged) {
		this.somethingChanged = somethingChanged;
	}

	/**
	 * Reads the object with the ID from the server.
	 */
	public T load(long oID) throws Exception {
		return null;
	}

	/**
	 * Stores the new object made from the fields.
	 */
	public void create() throws Exception {
	}

	/**
	 * Deletes the object shown.
	 */
	public void remove() throws Exception {
	}

	/**
	 * Whether the windows opened from this one may be closed (none refuses by default).
	 */
	public boolean canCloseChildDialogs() {
		return true;
	}

	/**
	 * The table whose number of rows the status bar shows for this screen; none by default.
	 */
	public JABSTablePanel getTableForCounter() {
		return null;
	}

	/**
	 * Shows the object in the fields and makes it the current object.
	 */
	public void displayObject(T po) {
		this.setCurrentObject(po);
		// The previous flag is saved so that a call nested inside another mapping restores it
		// instead of clearing it.
		boolean mapping = this.mappingObject;
		this.mappingObject = true;
		try {
			this.mapObjectToScreen(po);
		} finally {
			this.mappingObject = mapping;
		}
		// Reset after mapping, because filling the fields fires the change listeners that set the
		// flag.
		this.setSomethingChanged(false);
	}

	/**
	 * Puts the focus in the first field that takes it.
	 */
	public void setFocusOnFirstField() {
		Component c = firstFocusable(this);
		if (c != null) {
			c.requestFocusInWindow();
		}
	}

	private static Component firstFocusable(Container container) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			// The search is depth-first in component order, and containers that are not inputs are
			// searched inside.
			if (c.isVisible() && c.isEnabled() && c.isFocusable() && (c instanceof JTextComponent || c instanceof AbstractButton
					|| c instanceof javax.swing.JComboBox)) {
				return c;
			}
			if (c instanceof Container) {
				Component found = firstFocusable((Container) c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Empties every data-entry field of the panel; a search field drops its record too.
	 */
	public void clearAllFields() {
		clearFields(this);
	}

	private static void clearFields(Container container) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			// A data-entry field is cleared as one unit and is not searched inside.
			if (components[i] instanceof JABSSearchField) {
				((JABSSearchField) components[i]).clearField();
			} else if (components[i] instanceof ABSDataEntryField) {
				((ABSDataEntryField) components[i]).clearField();
			} else if (components[i] instanceof Container) {
				clearFields((Container) components[i]);
			}
		}
	}

	/**
	 * Makes the screen ready to be used again for another record: the fields are emptied and
	 * nothing counts as changed.
	 */
	public void reinitialize() {
		clearAllFields();
		// Reset after clearing, because emptying the fields marks changes through their listeners.
		setSomethingChanged(false);
	}

	/**
	 * Puts the default values of a new record in the fields: by default every field is empty.
	 */
	public void fillDefaultValues() {
		clearAllFields();
	}

	/**
	 * True when the values of the fields may be saved; the screens check their own rules here after
	 * this one: every mandatory field that shows (on any tab) and can be edited is filled, else the user
	 * is told which one is empty and it gets the focus, on its tab.
	 */
	protected boolean validateObject() {
		// Returns true at once when every mandatory field shown is filled.
		Component empty = firstEmptyMandatoryField(this, false);
		if (empty == null) {
			return true;
		}
		// a field on a page not shown (another tab) is shown first
		for (Component p = empty; p.getParent() != null; p = p.getParent()) {
			if (p.getParent() instanceof javax.swing.JTabbedPane) {
				((javax.swing.JTabbedPane) p.getParent()).setSelectedComponent(p);
			}
		}
		obvatia.util.ABSResourceBundle res = obvatia.util.ABSResourceBundle.getBundle("Buttons_Res");
		javax.swing.JOptionPane.showMessageDialog(this, java.text.MessageFormat.format(res.getString("msgFieldNotFilled"), labelOf(empty)),
				res.getString("msgError"), javax.swing.JOptionPane.WARNING_MESSAGE);
		// Requested after the message is closed, so the focus lands on the field that was named.
		empty.requestFocusInWindow();
		return false;
	}

	private static Component firstEmptyMandatoryField(Container container, boolean onHiddenTab) {
		for (Component c : container.getComponents()) {
			// the page of a tab not selected is hidden by its tabbed pane: its fields count as shown
			boolean hiddenTab = onHiddenTab || container instanceof javax.swing.JTabbedPane && !c.isVisible();
			// Invisible components are skipped, except tab pages, which the pane hides when they
			// are not selected; disabled components are skipped too.
			if (!(c.isVisible() || container instanceof javax.swing.JTabbedPane) || !c.isEnabled()) {
				continue;
			}
			if (c instanceof JABSSearchField) {
				JABSSearchField field = (JABSSearchField) c;
				// A field must be showing or lie on a hidden tab; a field inside a container that
				// is not shown for another reason is ignored.
				if ((hiddenTab || c.isShowing()) && field.isNotNull() && !field.isFilled()) {
					return c;
				}
				continue;
			}
			if (c instanceof ABSDataEntryField) {
				ABSDataEntryField field = (ABSDataEntryField) c;
				// Read-only text fields are not required even when they are marked mandatory.
				if ((hiddenTab || c.isShowing()) && field.isNotNull() && !field.isFilled() && (!(c instanceof JTextComponent) || ((JTextComponent) c).isEditable())) {
					return c;
				}
				continue;
			}
			if (c instanceof Container) {
				Component found = firstEmptyMandatoryField((Container) c, hiddenTab);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The text of the label of the field in the window (or of the label left of it in its row, or left of the panel
	 * of its row that holds it: zip code and city), else the field's name.
	 */
	private String labelOf(Component field) {
		javax.swing.JLabel label = labelFor(this, field);
		// Climbs through parents laid out by GridBagLayout, so a field in a sub-panel finds the
		// label left of that sub-panel.
		for (Component c = field; label == null && c.getParent() != null && c.getParent().getLayout() instanceof java.awt.GridBagLayout; c = c.getParent()) {
			label = labelLeftOf(c);
		}
		if (label != null && label.getText() != null) {
			return label.getText();
		}
		// With neither a label nor a field name, String.valueOf gives "null" for a component
		// without a name.
		return field instanceof ABSDataEntryField && ((ABSDataEntryField) field).getFieldName() != null ? ((ABSDataEntryField) field).getFieldName() : String.valueOf(field.getName());
	}

	/** The nearest label left of the field in its row of a grid bag (a field that shares its cell with the labelled one). */
	private static javax.swing.JLabel labelLeftOf(Component field) {
		Container parent = field.getParent();
		if (parent == null || !(parent.getLayout() instanceof java.awt.GridBagLayout)) {
			return null;
		}
		java.awt.GridBagLayout layout = (java.awt.GridBagLayout) parent.getLayout();
		java.awt.GridBagConstraints at = layout.getConstraints(field);
		javax.swing.JLabel found = null;
		int foundX = -1;
		for (Component c : parent.getComponents()) {
			java.awt.GridBagConstraints gc = layout.getConstraints(c);
			// The label nearest on the left in the same row wins. For example, with labels at
			// gridx 0 and 2 and the field at 3, the label at 2 is taken.
			if (c instanceof javax.swing.JLabel && gc.gridy == at.gridy && gc.gridx < at.gridx && gc.gridx > foundX) {
				found = (javax.swing.JLabel) c;
				foundX = gc.gridx;
			}
		}
		return found;
	}

	private static javax.swing.JLabel labelFor(Container container, Component field) {
		for (Component c : container.getComponents()) {
			// the label may name a part of the field (the code field of a search field)
			if (c instanceof javax.swing.JLabel && ((javax.swing.JLabel) c).getLabelFor() != null
					&& javax.swing.SwingUtilities.isDescendingFrom(((javax.swing.JLabel) c).getLabelFor(), field)) {
				return (javax.swing.JLabel) c;
			}
			if (c instanceof Container) {
				javax.swing.JLabel found = labelFor((Container) c, field);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Stores the record shown (modify mode).
	 */
	public void store() throws Exception {
	}

	public void actionDestroy() {
		// Drops the references to the record and the parent so that a closed panel does not keep
		// them alive.
		this.currentObject = null;
		this.parentPresentationObject = null;
	}
}
