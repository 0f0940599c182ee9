/*
 * Holds the rows in one list, dataArray, and serves that list both as a Swing table model and,
 * through IABSComboBoxModel, as a combo box list. Row changes therefore fire table events and also
 * a contents-changed event to the model's own ListDataListener list. A row's ID comes from
 * PersistentObject.getID or from the leading Number of a list row, and getIndexOf(long) searches
 * by that ID. Subclasses supply the column definitions and may override the column hints.
 */
package obvatia.swing.table;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model (and combo box model) whose rows are persistent objects; subclasses give the columns.
 * A row may also be a list of values whose first element is the row's ID.
 */
public abstract class ABSPOTableModel extends AbstractTableModel implements IABSComboBoxModel {

	/**
	 * setDataArray keeps the list it is given without copying it, so the caller and the model
	 * share that list.
	 */
	protected ArrayList dataArray = new ArrayList();

	/**
	 * setSelectedItem stores only null or an element of dataArray here.
	 */
	protected Object selectedItem;

	protected boolean nullAllowed = true;

	protected ArrayList listDataListeners = new ArrayList();

	/** a cell of the model was edited since the rows were set */
	protected boolean isAnythingEdited = false;

	public ArrayList getDataArray() {
		return this.dataArray;
	}

	public void setDataArray(ArrayList dataArray) {
		// A null list becomes an empty one so row counting never fails, and the edit marker is
		// reset because the rows are new. Only table listeners are told; combo listeners get no
		// event here.
		this.dataArray = dataArray == null ? new ArrayList() : dataArray;
		this.isAnythingEdited = false;
		this.fireTableDataChanged();
	}

	/**
	 * Replaces the rows by the objects of the collection.
	 */
	public void populate(Collection objects) {
		// The collection is copied into a new list, unlike setDataArray, which keeps the list it
		// is given.
		this.setDataArray(objects == null ? new ArrayList() : new ArrayList(objects));
	}

	public int getRowCount() {
		return this.dataArray.size();
	}

	public Object getObjectAt(int row) {
		// A row out of range gives null, which getRowID and the other callers treat as having no
		// object.
		if (row < 0 || row >= this.dataArray.size()) {
			return null;
		}
		return this.dataArray.get(row);
	}

	public long getRowID(int row) {
		Object obj = this.getObjectAt(row);
		if (obj instanceof PersistentObject) {
			return ((PersistentObject) obj).getID();
		}
		// Example: a row [42L, "Smith"] gives 42; a row whose first value is a String, an empty
		// list, or a null row gives 0.
		if (obj instanceof List && !((List) obj).isEmpty() && ((List) obj).get(0) instanceof Number) {
			return ((Number) ((List) obj).get(0)).longValue();
		}
		// Because 0 also means no ID, getIndexOf(0) returns the first row without one.
		return 0;
	}

	/**
	 * Row of the object with the ID, -1 if none.
	 */
	public int getIndexOf(long id) {
		for (int i = 0; i < this.dataArray.size(); i++) {
			if (this.getRowID(i) == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Row of the object, -1 if none.
	 */
	public int getIndexOf(Object obj) {
		// ArrayList.indexOf matches by equals; null is refused before the search.
		return obj == null ? -1 : this.dataArray.indexOf(obj);
	}

	public void addObject(Object obj) {
		this.dataArray.add(obj);
		// The new row is always the last one, so only that index is reported as inserted.
		int row = this.dataArray.size() - 1;
		this.fireTableRowsInserted(row, row);
		this.fireContentsChanged();
	}

	public void addObjects(Collection objects) {
		if (objects == null || objects.isEmpty()) {
			return;
		}
		this.dataArray.addAll(objects);
		// A bulk add reports a full data change rather than a range of inserted rows.
		this.fireTableDataChanged();
		this.fireContentsChanged();
	}

	public void updateObject(int row, Object obj) {
		this.updateObject(row, obj, true);
	}

	public void updateObject(int row, Object obj, boolean fire) {
		// With fire false, no event is sent, for use in batches; listeners learn nothing until an
		// event is fired later.
		this.dataArray.set(row, obj);
		if (fire) {
			this.fireTableRowsUpdated(row, row);
			this.fireContentsChanged();
		}
	}

	public void removeRow(int row) {
		this.dataArray.remove(row);
		this.fireTableRowsDeleted(row, row);
		this.fireContentsChanged();
	}

	public void removeAllRows() {
		this.dataArray = new ArrayList();
		this.fireTableDataChanged();
		this.fireContentsChanged();
	}

	public boolean isAnythingEdited() {
		return this.isAnythingEdited;
	}

	public void setIsAnythingEdited(boolean isAnythingEdited) {
		this.isAnythingEdited = isAnythingEdited;
	}

	/** A column of the model is shown unless a model of its own hides it; one it does not have is not. */
	public boolean isColumnSuposeToShow(int column) {
		return column >= 0 && column < getColumnCount();
	}

	/**
	 * Name of the property (database column) shown in the column, used for searching; null if none.
	 */
	public String getColumnProperty(int column) {
		return null;
	}

	public void setNullAllowed(boolean nullAllowed) {
		this.nullAllowed = nullAllowed;
	}

	public boolean isNullAllowed() {
		return this.nullAllowed;
	}

	// ComboBoxModel

	public Object getSelectedItem() {
		return this.selectedItem;
	}

	public void setSelectedItem(Object anItem) {
		// an item that is none of the rows selects nothing (the screens clear a combo with setSelectedItem(0)
		// and add an item they do not find: JDeliveryNoteLines, JCustomer); an item given by its key selects
		// the row (JDeliveryNote selects a distribution point's delivery point and reads its code)
		int index = this.getIndexOf(anItem);
		// The stored selection is the row object found by equals, not the argument itself.
		anItem = index < 0 ? null : this.dataArray.get(index);
		// An event fires only when the selection really changes, so setting the same item twice
		// sends one event.
		if ((this.selectedItem != null && !this.selectedItem.equals(anItem)) || (this.selectedItem == null && anItem != null)) {
			this.selectedItem = anItem;
			this.fireContentsChanged();
		}
	}

	public int getSize() {
		return this.getRowCount();
	}

	public Object getElementAt(int index) {
		return this.getObjectAt(index);
	}

	public void addListDataListener(ListDataListener l) {
		this.listDataListeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		this.listDataListeners.remove(l);
	}

	protected void fireContentsChanged() {
		// Indexes -1 and -1 tell listeners that the whole list may have changed.
		ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
		// Listeners are copied first, so a listener that removes itself while handling the event
		// does not disturb the loop.
		Object[] listeners = this.listDataListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((ListDataListener) listeners[i]).contentsChanged(e);
		}
	}
}
