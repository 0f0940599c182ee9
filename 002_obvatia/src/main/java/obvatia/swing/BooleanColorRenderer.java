/*
 * Reuses the default cell renderer for borders and selection colours but passes it an empty
 * string, so only the background carries the value.
 */
package obvatia.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a boolean cell as a coloured cell: green for true, red for false, nothing for no value.
 */
public class BooleanColorRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		// A true or false cell gets green or red even when selected. A selected non-boolean cell
		// keeps the selection background from the super call. An unselected one gets the table
		// background, because the one renderer is reused for every cell and would otherwise keep
		// the last cell's colour.
		if (value instanceof Boolean) {
			setBackground(((Boolean) value).booleanValue() ? Color.GREEN.darker() : Color.RED);
		} else if (!isSelected) {
			setBackground(table.getBackground());
		}
		return this;
	}
}
