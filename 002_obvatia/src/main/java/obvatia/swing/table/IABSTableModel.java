/*
 * Extends the Swing TableModel with access by row object and by ID, bulk loading (populate
 * replaces the rows, addObjects appends) and an edited flag; the rows are the list returned by
 * getDataArray.
 */
package obvatia.swing.table;

import java.util.ArrayList;

import javax.swing.table.TableModel;

/**
 * Table model whose rows are objects (persistent objects or value lists) held in one array.
 */
public interface IABSTableModel<T> extends TableModel {

	public ArrayList<T> getDataArray();

	public void setDataArray(ArrayList<T> dataArray);

	public Object getObjectAt(int row);

	/**
	 * Pairs with getIndexOf, which maps such an ID back to a row.
	 */
	public long getRowID(int row);

	public void removeAllRows();

	/** Removes every row (as removeAllRows). */
	public default void clearTable() {
		// Delegates, so implementers only write removeAllRows.
		removeAllRows();
	}

	/**
	 * Replaces the rows by the objects of the collection.
	 */
	public void populate(java.util.Collection objects);

	public void addObject(Object obj);

	public void addObjects(java.util.Collection objects);

	public void updateObject(int row, Object obj);

	public void removeRow(int row);

	/**
	 * Row of the object with the ID, -1 if none.
	 */
	public int getIndexOf(long id);

	/**
	 * Name of the property (database column) shown in the column, null if none.
	 */
	public String getColumnProperty(int column);

	/**
	 * Declared here so that callers holding only this interface can make the table redraw all
	 * rows.
	 */
	public void fireTableDataChanged();

	/**
	 * True when a cell was edited since the rows were set.
	 */
	public boolean isAnythingEdited();

	public boolean isColumnSuposeToShow(int column);

	/**
	 * The column with the name, -1 if none.
	 */
	public int findColumn(String columnName);
}
