/*
 * Loads the cell's date into the field when editing starts and reads it back as a java.sql.Date
 * when editing stops; one click starts editing.
 */
package obvatia.swing.table;

import obvatia.swing.JABSDateField;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

/**
 * Cell editor for dates with a JABSDateField; the value edited is a java.sql.Date (null when empty).
 */
public class DateCellEditor extends DefaultCellEditor {

	protected final JABSDateField dateField;

	public DateCellEditor(JABSDateField dateField) {
		super(dateField);
		this.dateField = dateField;
		this.setClickCountToStart(1);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Any value that is not a java.util.Date, null included, clears the field.
		this.dateField.setDate(value instanceof java.util.Date ? (java.util.Date) value : null);
		return this.dateField;
	}

	public Object getCellEditorValue() {
		return this.dateField.getSQLDate();
	}
}
