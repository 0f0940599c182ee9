/*
 * Stores column definitions in five parallel lists that addColumn fills, and turns any object that
 * is not already a List into a row through mapObjectToRow before it reaches the base model.
 * populate, setDataArray, addObject and updateObject all go through that conversion, so every
 * stored row is a List or whatever mapObjectToRow returned, and getValueAt can index it directly.
 * Add the columns before rows are read, because getColumnCount counts only the names list.
 */
package obvatia.swing.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Table model whose columns are declared with addColumn and whose rows are lists of values made from
 * objects by mapObjectToRow; the first value of a row is its ID.
 */
public abstract class ABSDefaultTableModel extends ABSPOTableModel {

	/**
	 * The five column lists are parallel: index i in each describes column i, and only addColumn
	 * keeps them the same length.
	 */
	protected ArrayList columnKeys = new ArrayList();
	protected ArrayList columnNames = new ArrayList();
	protected ArrayList columnClasses = new ArrayList();
	protected ArrayList columnVisible = new ArrayList();
	protected ArrayList columnProperties = new ArrayList();

	/**
	 * Makes the row (list of column values) for an object.
	 */
	protected abstract ArrayList mapObjectToRow(Object obj);

	public void addColumn(String key, String name, Class columnClass, boolean visible, String property) {
		this.columnKeys.add(key);
		this.columnNames.add(name);
		this.columnClasses.add(columnClass);
		this.columnVisible.add(Boolean.valueOf(visible));
		this.columnProperties.add(property);
	}

	@Override
	public int getColumnCount() {
		// The count comes from the names list alone; an index below it is valid for the other
		// column getters because addColumn appends to all five lists together.
		return this.columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return (String) this.columnNames.get(column);
	}

	@Override
	public Class getColumnClass(int column) {
		return (Class) this.columnClasses.get(column);
	}

	@Override
	public boolean isColumnSuposeToShow(int column) {
		return ((Boolean) this.columnVisible.get(column)).booleanValue();
	}

	@Override
	public String getColumnProperty(int column) {
		return (String) this.columnProperties.get(column);
	}

	/**
	 * The value of the column in the row, also when the column is not shown.
	 */
	public Object getValueAtForNotVisibleColumn(int row, int column) {
		List values = (List) this.getObjectAt(row);
		// Unlike getValueAt, a negative column also gives null here; a row index out of range
		// gives null from getObjectAt and ends here too.
		if (values == null || column < 0 || column >= values.size()) {
			return null;
		}
		return values.get(column);
	}

	public Object getValueAt(int row, int column) {
		List values = (List) this.getObjectAt(row);
		if (values == null || column >= values.size()) {
			return null;
		}
		return values.get(column);
	}

	@Override
	public void populate(Collection objects) {
		// populate maps each object once, so setDataArray then sees only lists and passes them
		// through. A null collection gives an empty table.
		ArrayList rows = new ArrayList();
		if (objects != null) {
			for (Iterator it = objects.iterator(); it.hasNext();) {
				rows.add(this.mapObjectToRow(it.next()));
			}
		}
		this.setDataArray(rows);
	}

	/**
	 * The rows; objects of the table (a table panel's collection) are made rows by mapObjectToRow.
	 */
	@Override
	public void setDataArray(ArrayList dataArray) {
		ArrayList rows = dataArray;
		if (dataArray != null) {
			// A new list is built, so the caller's list is left unchanged. Rows that are already
			// lists pass through and the rest are mapped; e.g. [custA, [7, "x"]] becomes
			// [mapObjectToRow(custA), [7, "x"]].
			rows = new ArrayList(dataArray.size());
			for (Iterator it = dataArray.iterator(); it.hasNext();) {
				Object obj = it.next();
				rows.add(obj instanceof List ? obj : this.mapObjectToRow(obj));
			}
		}
		// A null list is passed on as it is; the base class turns it into an empty list.
		super.setDataArray(rows);
	}

	@Override
	public void addObject(Object obj) {
		// Callers may pass either a ready row list or a domain object.
		super.addObject(obj instanceof List ? obj : this.mapObjectToRow(obj));
	}

	@Override
	public void updateObject(int row, Object obj, boolean fire) {
		super.updateObject(row, obj instanceof List ? obj : this.mapObjectToRow(obj), fire);
	}
}
