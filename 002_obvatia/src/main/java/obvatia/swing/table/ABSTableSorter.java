/*
 * Keeps indexes, an array that maps each view row to a model row, and answers every TableModel
 * call through it, so rows never move inside the wrapped model. reallocateIndexes rebuilds the
 * array from the model rows that pass the IndexValidator, and sortIndexes then orders it by the
 * sorting columns. Both run again on every model event, after a validator is set, and in sort().
 * Changing the sorting columns alone reorders nothing until sort() is called. View rows beyond the
 * data, up to noOfDisplayedRows, are empty read-only padding.
 */
package obvatia.swing.table;

import obvatia.util.IndexIterator;
import obvatia.util.IndexValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Wraps a table model and shows its rows sorted by one or more columns, without moving the data in the
 * model. A row validator may hide rows. When the table tells the number of rows its viewport shows, empty
 * rows are added after the data up to that number.
 */
public class ABSTableSorter extends AbstractTableModel implements TableModelListener {

	/**
	 * The constructor registers this sorter as a listener of the model, and the sorter never
	 * removes itself.
	 */
	protected TableModel model;

	/** view row -> model row */
	protected int[] indexes = new int[0];

	/** model columns sorted by, in order */
	protected ArrayList sortingColumns = new ArrayList();
	/** Boolean per sorting column */
	protected ArrayList ascendings = new ArrayList();

	/**
	 * Rows the validator rejects get no view row; a null validator keeps every row.
	 */
	protected IndexValidator indexValidator;

	/**
	 * The minimum row count reported to the table; 0 means only data rows are reported.
	 */
	protected int noOfDisplayedRows = 0;

	public ABSTableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		// The indexes are filled in model order here, since no sorting column exists yet.
		this.reallocateIndexes();
	}

	public TableModel getModel() {
		return this.model;
	}

	public int[] getIndexesArray() {
		// The live array is returned, so callers must read it without changing it. The next
		// rebuild replaces it.
		return this.indexes;
	}

	public void setIndexValidator(IndexValidator indexValidator) {
		this.indexValidator = indexValidator;
		this.reallocateIndexes();
		this.sortIndexes();
		this.fireTableDataChanged();
	}

	public void setNoOfDisplayedRows(int noOfDisplayedRows) {
		// Repeated calls with the same count send no event.
		if (this.noOfDisplayedRows != noOfDisplayedRows) {
			this.noOfDisplayedRows = noOfDisplayedRows;
			this.fireTableDataChanged();
		}
	}

	// ********** TableModel **********

	public int getRowCount() {
		// Example: 3 data rows with noOfDisplayedRows 10 report 10 rows, of which rows 3 to 9 are
		// empty; 12 data rows report 12.
		return Math.max(this.indexes.length, this.noOfDisplayedRows);
	}

	public int getColumnCount() {
		return this.model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return this.model.getColumnName(column);
	}

	@Override
	public Class getColumnClass(int column) {
		Class c = this.model.getColumnClass(column);
		// A null class from the model becomes Object.
		return c == null ? Object.class : c;
	}

	public Object getValueAt(int row, int column) {
		int modelRow = this.getModelRow(row);
		// Padding rows have no model row and read as null.
		if (modelRow < 0) {
			return null;
		}
		return this.model.getValueAt(modelRow, column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		int modelRow = this.getModelRow(row);
		// Edits on padding rows are dropped.
		if (modelRow >= 0) {
			this.model.setValueAt(value, modelRow, column);
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		int modelRow = this.getModelRow(row);
		return modelRow >= 0 && this.model.isCellEditable(modelRow, column);
	}

	public void tableChanged(TableModelEvent e) {
		// Any model event, even an update of one cell, rebuilds and re-sorts the whole index,
		// because the new value may move the row or change which rows pass the validator.
		this.reallocateIndexes();
		this.sortIndexes();
		// Listeners get one update for every row and column, since any view position may have
		// shifted.
		this.fireTableChanged(new TableModelEvent(this, 0, Integer.MAX_VALUE, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
		// A header-row event from the model means its columns changed, so a structure change
		// follows the data update.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			this.fireTableStructureChanged();
		}
	}

	// ********** rows **********

	/**
	 * Model row of the view row, -1 for a row without data.
	 */
	public int getModelRow(int viewRow) {
		if (viewRow < 0 || viewRow >= this.indexes.length) {
			return -1;
		}
		return this.indexes[viewRow];
	}

	/**
	 * View row of the model row, -1 if it is not shown.
	 */
	public int getViewRow(int modelRow) {
		// Linear search, since indexes only maps view rows to model rows; a model row hidden by
		// the validator gives -1.
		for (int i = 0; i < this.indexes.length; i++) {
			if (this.indexes[i] == modelRow) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Iterates the model rows in view order, starting at the view row.
	 */
	public IndexIterator getIterator(final int startViewRow) {
		return new IndexIterator() {
			// viewRow is the next view row to return, so after getNextIndex it is one past the row
			// just returned.
			private int viewRow = Math.max(startViewRow, 0);

			public boolean hasNext() {
				return this.viewRow < ABSTableSorter.this.indexes.length;
			}

			public int getNextIndex() {
				return ABSTableSorter.this.indexes[this.viewRow++];
			}

			public boolean hasPrevious() {
				// The row returned last is at viewRow - 1, so an earlier row exists only when
				// viewRow is above 1.
				return this.viewRow > 1;
			}

			public int getPreviousIndex() {
				// the row before the one returned last
				this.viewRow--;
				// Example: after view row 3 is returned (viewRow 4), this sets viewRow to 3 and
				// returns view row 2, and the next getNextIndex gives view row 3 again.
				return ABSTableSorter.this.indexes[this.viewRow - 1];
			}

			public int getFirstIndex() {
				this.viewRow = 1;
				// getFirstIndex and getLastIndex need at least one view row.
				return ABSTableSorter.this.indexes[0];
			}

			public int getLastIndex() {
				this.viewRow = ABSTableSorter.this.indexes.length;
				return ABSTableSorter.this.indexes[this.viewRow - 1];
			}
		};
	}

	public void reallocateIndexes() {
		int rowCount = this.model.getRowCount();
		// The array is sized for all model rows and later trimmed to the n rows kept; e.g. model
		// rows 0 to 4 with rows 1 and 3 rejected give [0, 2, 4].
		int[] newIndexes = new int[rowCount];
		int n = 0;
		for (int row = 0; row < rowCount; row++) {
			if (this.indexValidator == null || this.indexValidator.validate(row)) {
				newIndexes[n++] = row;
			}
		}
		// When nothing was dropped, the full array is used as it is and no copy is made.
		this.indexes = n == rowCount ? newIndexes : Arrays.copyOf(newIndexes, n);
	}

	// ********** sorting **********

	public int getSortingColCount() {
		return this.sortingColumns.size();
	}

	/**
	 * First (main) sorting column, -1 if not sorted.
	 */
	public int getFirstSortingCol() {
		return this.sortingColumns.isEmpty() ? -1 : ((Integer) this.sortingColumns.get(0)).intValue();
	}

	public void addSortingColumn(int column, boolean ascending, boolean append) {
		if (!append) {
			// Without append, the given column becomes the only sorting column.
			this.sortingColumns.clear();
			this.ascendings.clear();
		}
		// A column already in the list keeps its priority and only its direction changes.
		int i = this.sortingColumns.indexOf(Integer.valueOf(column));
		if (i >= 0) {
			this.ascendings.set(i, Boolean.valueOf(ascending));
		} else {
			this.sortingColumns.add(Integer.valueOf(column));
			this.ascendings.add(Boolean.valueOf(ascending));
		}
	}

	public void removeSortingColumn(int column) {
		int i = this.sortingColumns.indexOf(Integer.valueOf(column));
		if (i >= 0) {
			this.sortingColumns.remove(i);
			this.ascendings.remove(i);
		}
	}

	public void changeSortingDirection(int column) {
		int i = this.sortingColumns.indexOf(Integer.valueOf(column));
		if (i >= 0) {
			this.ascendings.set(i, Boolean.valueOf(!((Boolean) this.ascendings.get(i)).booleanValue()));
		}
	}

	/**
	 * The sorting columns as "2,-5" (model column, minus for descending).
	 */
	public String getSortedColumnsSpecification() {
		// Example: column 2 ascending and column 5 descending give "2,-5"; no sorting columns give
		// an empty string.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < this.sortingColumns.size(); i++) {
			if (i > 0) {
				result.append(",");
			}
			if (!((Boolean) this.ascendings.get(i)).booleanValue()) {
				result.append("-");
			}
			result.append(this.sortingColumns.get(i));
		}
		return result.toString();
	}

	public void sort() {
		this.reallocateIndexes();
		this.sortIndexes();
		// A TableModelEvent built from the source alone reports that every row changed.
		this.fireTableChanged(new TableModelEvent(this));
	}

	protected void sortIndexes() {
		// With no sorting column or fewer than two rows there is nothing to order, and the indexes
		// stay in model order.
		if (this.sortingColumns.isEmpty() || this.indexes.length < 2) {
			return;
		}
		// The indexes are boxed so Arrays.sort can take a Comparator; the result is copied back
		// into the same array.
		Integer[] boxed = new Integer[this.indexes.length];
		for (int i = 0; i < boxed.length; i++) {
			boxed[i] = Integer.valueOf(this.indexes[i]);
		}
		Arrays.sort(boxed, new Comparator() {
			public int compare(Object o1, Object o2) {
				int row1 = ((Integer) o1).intValue();
				int row2 = ((Integer) o2).intValue();
				for (int i = 0; i < ABSTableSorter.this.sortingColumns.size(); i++) {
					int column = ((Integer) ABSTableSorter.this.sortingColumns.get(i)).intValue();
					// Values are read from the model on every comparison, not cached.
					int result = ABSTableSorter.this.compareValues(ABSTableSorter.this.model.getValueAt(row1, column),
							ABSTableSorter.this.model.getValueAt(row2, column));
					if (result != 0) {
						// Descending flips only this column's result; later columns break ties in
						// their own directions.
						return ((Boolean) ABSTableSorter.this.ascendings.get(i)).booleanValue() ? result : -result;
					}
				}
				// Rows that are equal on every sorting column keep model order.
				return row1 - row2;
			}
		});
		for (int i = 0; i < boxed.length; i++) {
			this.indexes[i] = boxed[i].intValue();
		}
	}

	/**
	 * Nulls first; numbers by value, dates by time, booleans false first, the rest by their text ignoring case.
	 */
	protected int compareValues(Object v1, Object v2) {
		if (v1 == null) {
			// Nulls come first in ascending order and therefore last when the column is
			// descending.
			return v2 == null ? 0 : -1;
		}
		if (v2 == null) {
			return 1;
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			// Mixed number types compare by double value; e.g. Integer 3 against Double 2.5 gives
			// 1.
			return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		}
		if (v1 instanceof Date && v2 instanceof Date) {
			return ((Date) v1).compareTo((Date) v2);
		}
		if (v1 instanceof Boolean && v2 instanceof Boolean) {
			// false sorts before true.
			return ((Boolean) v1).compareTo((Boolean) v2);
		}
		// Other Comparables use their own ordering only when both values have the same class.
		// Strings are excluded so they fall through to the text comparison that ignores case.
		if (v1 instanceof Comparable && v1.getClass() == v2.getClass() && !(v1 instanceof String)) {
			return ((Comparable) v1).compareTo(v2);
		}
		// Mixed types, such as a Number and a String, compare by their text.
		return v1.toString().compareToIgnoreCase(v2.toString());
	}

	// ********** searching **********

	/**
	 * First view row from startRow whose value in the first sorting column matches the mask, -1 if none.
	 */
	public int findRow(Object searchMask, int startRow) {
		// With no sorting column, getFirstSortingCol gives -1 and findRowFromLine then returns -1.
		return this.findRowFromLine(searchMask, startRow, this.getFirstSortingCol());
	}

	public int findRow(Object searchMask) {
		return this.findRow(searchMask, 0);
	}

	/**
	 * Every view row whose value in the first sorting column matches the mask.
	 */
	public ArrayList<Integer> findRows(Object searchMask) {
		ArrayList<Integer> rows = new ArrayList<Integer>();
		// Each search starts after the last match, so the rows come in view order without repeats.
		int row = this.findRow(searchMask, 0);
		while (row != -1) {
			rows.add(Integer.valueOf(row));
			row = this.findRow(searchMask, row + 1);
		}
		return rows;
	}

	public int findRowFromLine(Object searchMask, int lineStart) {
		return this.findRowFromLine(searchMask, lineStart, this.getFirstSortingCol());
	}

	/**
	 * First view row from lineStart whose value in the column matches the mask: text values begin with it
	 * (ignoring case), other values equal it; numbers also match when their digits begin with those of a
	 * whole-number mask. -1 if none.
	 */
	public int findRowFromLine(Object searchMask, int lineStart, int column) {
		if (column < 0 || searchMask == null) {
			return -1;
		}
		// Only data rows are searched, never padding rows.
		for (int viewRow = Math.max(lineStart, 0); viewRow < this.indexes.length; viewRow++) {
			Object value = this.model.getValueAt(this.indexes[viewRow], column);
			if (value == null) {
				continue;
			}
			if (searchMask instanceof String || searchMask instanceof obvatia.util.StringAsNumber) {
				// Text masks match by prefix, ignoring case, on any column type; e.g. mask "12"
				// matches the value 123 because "123" starts with "12".
				if (value.toString().toLowerCase().startsWith(searchMask.toString().toLowerCase())) {
					return viewRow;
				}
			} else if (value.equals(searchMask) || (value instanceof Number && searchMask instanceof Number
					&& ((Number) value).doubleValue() == ((Number) searchMask).doubleValue())) {
				// Numbers equal by double value match, so Integer 5 matches Double 5.0. Failing
				// that, a whole-number mask matches by leading digits: mask 12.0 matches 1234,
				// while mask 1.5 is not a whole number and gets no prefix match.
				return viewRow;
			} else if (value instanceof Number && searchMask instanceof Number
					&& ((Number) searchMask).doubleValue() == ((Number) searchMask).longValue()
					&& String.valueOf(((Number) value).longValue()).startsWith(String.valueOf(((Number) searchMask).longValue()))) {
				// digits typed in a combo box (JABSComboBox searches number columns with a Double)
				return viewRow;
			}
		}
		return -1;
	}
}
