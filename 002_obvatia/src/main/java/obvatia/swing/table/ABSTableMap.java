/*
 * Wraps another IABSTableModel and hands every TableModel and IABSTableModel call to it. Each
 * event from the wrapped model is fired again with this map as the source. setActualModel moves
 * the listener registration from the old model to the new one and fires a structure change, so a
 * JTable built on the map rebuilds its columns when the model is swapped.
 */
package obvatia.swing.table;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table model that stands for another (the actual model) and passes every call and event through; a
 * subclass changes what it needs (the columns shown, the values of some cells) and the screen keeps the
 * actual model at hand (getActualModel).
 */
public class ABSTableMap extends AbstractTableModel implements IABSTableModel, TableModelListener {

	/**
	 * May be null. Then only getRowCount and getColumnCount answer (with 0); the other methods
	 * need a model to be set.
	 */
	protected IABSTableModel model;

	public ABSTableMap(IABSTableModel model) {
		// The constructor registers this map as a listener of the model, so the model keeps a
		// reference to the map until setActualModel replaces it.
		setActualModel(model);
	}

	public IABSTableModel getActualModel() {
		return model;
	}

	public void setActualModel(IABSTableModel model) {
		if (this.model != null) {
			// Unhooking the old model first stops its events from reaching this map's listeners
			// after the swap.
			this.model.removeTableModelListener(this);
		}
		this.model = model;
		if (model != null) {
			model.addTableModelListener(this);
		}
		// Fired even when the new model is null or the same one, because the column set may
		// differ.
		fireTableStructureChanged();
	}

	/**
	 * Events of the actual model go to the listeners of this one.
	 */
	public void tableChanged(TableModelEvent e) {
		// The new event keeps the rows, column and type of the original, with this map as the
		// source, so listeners that check the source see the map.
		fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
	}

	// ********** TableModel **********

	public int getRowCount() {
		// With no model, the map reports an empty table.
		return model == null ? 0 : model.getRowCount();
	}

	public int getColumnCount() {
		return model == null ? 0 : model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(row, column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(row, column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, row, column);
	}

	// ********** IABSTableModel **********

	public ArrayList getDataArray() {
		// Returns the wrapped model's own data, not a view built by this map.
		return model.getDataArray();
	}

	public void setDataArray(ArrayList dataArray) {
		model.setDataArray(dataArray);
	}

	public Object getObjectAt(int row) {
		return model.getObjectAt(row);
	}

	public long getRowID(int row) {
		return model.getRowID(row);
	}

	public void removeAllRows() {
		model.removeAllRows();
	}

	public void populate(Collection objects) {
		model.populate(objects);
	}

	public void addObject(Object obj) {
		model.addObject(obj);
	}

	public void addObjects(Collection objects) {
		model.addObjects(objects);
	}

	public void updateObject(int row, Object obj) {
		model.updateObject(row, obj);
	}

	public void removeRow(int row) {
		model.removeRow(row);
	}

	public int getIndexOf(long id) {
		return model.getIndexOf(id);
	}

	public String getColumnProperty(int column) {
		return model.getColumnProperty(column);
	}

	public boolean isAnythingEdited() {
		return model.isAnythingEdited();
	}

	public boolean isColumnSuposeToShow(int column) {
		return model.isColumnSuposeToShow(column);
	}
}
