/*
 * Describes columns with arrays given to the constructor: names, classes, widths, properties, and
 * index sets for hidden, always visible, mandatory, editable and initial sort columns. Each column
 * query reads these arrays and falls back to a default when an array is null or too short.
 * setValueAt writes into the row list in place and records the change in three markers.
 * setDataArray resets those markers, so loading rows again after a save starts a clean edit
 * session.
 */
package obvatia.swing.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Table model of a grid edited in place. Each row is a list of values whose first value is the
 * row's ID (0 for a row not stored yet); column i of the model shows value i of the row. An edit
 * sets somethingChanged and notes the row in modifiedRows, so the panel stores only those rows.
 */
public class ABSEditableTableModel extends ABSPOTableModel {

	/** a cell was edited since the rows were set or saved */
	public boolean somethingChanged = false;

	/** model rows (Integer) edited since the rows were set or saved */
	public ArrayList modifiedRows = new ArrayList();

	/** the row being edited was just added to the grid */
	public boolean newRow = false;

	/**
	 * The index-set arrays (alwaysVisibleColumns, noVisibleColumns, mandatoryColumns,
	 * editableColumns) hold column numbers and are searched with contains; the other arrays are
	 * indexed by column number. Any of them may be null.
	 */
	protected int[] alwaysVisibleColumns;
	protected String[] columnNames;
	protected int[] noVisibleColumns;
	protected int[] mandatoryColumns;
	protected int[] minimumWidth;
	protected int[] preferredWidth;
	protected Class[] classTypes;
	protected int[] editableColumns;
	protected String[] columnProperties;
	protected int[] initialSortColumns;

	/**
	 * With no arguments every array stays null, so the model has no columns and every getter
	 * returns its default.
	 */
	public ABSEditableTableModel() {
	}

	public ABSEditableTableModel(int[] alwaysVisibleColumns, String[] columnNames, int[] noVisibleColumns, int[] mandatoryColumns,
			int[] minimumWidth, int[] preferredWidth, Class[] classTypes, int[] editableColumns, String[] columnProperties,
			int[] initialSortColumns) {
		this.alwaysVisibleColumns = alwaysVisibleColumns;
		this.columnNames = columnNames;
		this.noVisibleColumns = noVisibleColumns;
		this.mandatoryColumns = mandatoryColumns;
		this.minimumWidth = minimumWidth;
		this.preferredWidth = preferredWidth;
		this.classTypes = classTypes;
		this.editableColumns = editableColumns;
		this.columnProperties = columnProperties;
		this.initialSortColumns = initialSortColumns;
	}

	/**
	 * Linear search. A null array contains nothing, so a missing index set means no column belongs
	 * to it.
	 */
	private static boolean contains(int[] list, int value) {
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i] == value) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called when the selected cell of the grid changes; the screens react here.
	 */
	public void selectedCellChanged(int row, int col) {
	}

	@Override
	public void setDataArray(ArrayList dataArray) {
		// The markers are cleared before the base class fires its change event, so listeners that
		// react to that event already see an unedited model.
		this.somethingChanged = false;
		this.modifiedRows.clear();
		this.newRow = false;
		super.setDataArray(dataArray);
	}

	public int getColumnCount() {
		return this.columnNames == null ? 0 : this.columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return this.columnNames == null || column >= this.columnNames.length ? null : this.columnNames[column];
	}

	@Override
	public Class getColumnClass(int column) {
		// A missing or null class falls back to Object, which JTable shows with its default
		// renderer.
		if (this.classTypes == null || column >= this.classTypes.length || this.classTypes[column] == null) {
			return Object.class;
		}
		return this.classTypes[column];
	}

	@Override
	public String getColumnProperty(int column) {
		return this.columnProperties == null || column >= this.columnProperties.length ? null : this.columnProperties[column];
	}

	@Override
	public boolean isColumnSuposeToShow(int column) {
		// Unlike the base class, this does not check the index against getColumnCount; with
		// noVisibleColumns null, every index counts as shown.
		return !contains(this.noVisibleColumns, column);
	}

	public boolean isColumnAlwaysVisible(int column) {
		return contains(this.alwaysVisibleColumns, column);
	}

	public boolean isColumnMandatory(int column) {
		return contains(this.mandatoryColumns, column);
	}

	public int getMinimumWidth(int column) {
		return this.minimumWidth == null || column >= this.minimumWidth.length ? 0 : this.minimumWidth[column];
	}

	public int getPreferredWidth(int column) {
		return this.preferredWidth == null || column >= this.preferredWidth.length ? 0 : this.preferredWidth[column];
	}

	public int[] getInitialSortColumns() {
		return this.initialSortColumns;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the column decides editability; the row argument is ignored.
		return contains(this.editableColumns, column);
	}

	public Object getValueAt(int row, int column) {
		Object obj = this.getObjectAt(row);
		// Rows that are not lists, and row indexes out of range (which give null), show as empty
		// cells.
		if (!(obj instanceof List)) {
			return null;
		}
		List values = (List) obj;
		return column < values.size() ? values.get(column) : null;
	}

	/**
	 * Stores the edited value in the row and notes the row as modified.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		Object obj = this.getObjectAt(row);
		if (!(obj instanceof List)) {
			return;
		}
		List values = (List) obj;
		// A row shorter than the column is padded with nulls first, so the row list must allow add
		// and set. Editing column 5 of a 3-value row grows it to 6 values, with indexes 3 and 4
		// left null.
		while (values.size() <= column) {
			values.add(null);
		}
		Object old = values.get(column);
		// An equal value (by equals, or both null) returns before any marker changes, so leaving a
		// cell editor without a change does not mark the row.
		if (old == null ? value == null : old.equals(value)) {
			return;
		}
		values.set(column, value);
		this.somethingChanged = true;
		this.isAnythingEdited = true;
		// The row is recorded once however often it is edited; the Integer is this model's row
		// number, not a view row of any wrapping sorter.
		Integer r = Integer.valueOf(row);
		if (!this.modifiedRows.contains(r)) {
			this.modifiedRows.add(r);
		}
		// Only the edited row is reported, not the whole table.
		this.fireTableRowsUpdated(row, row);
	}
}
