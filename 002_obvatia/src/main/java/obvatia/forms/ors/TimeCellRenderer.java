/*
 * Right-aligned table renderer that shows a Number of minutes as hours and two-digit minutes; any
 * other value is shown as given.
 */
package obvatia.forms.ors;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a number of minutes as hours and minutes (h:mm).
 */
public class TimeCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Object text = value;
		if (value instanceof Number) {
			int minutes = ((Number) value).intValue();
			// Example: 125 gives 2:05; intValue drops fractions, and -5 gives 0:-5.
			text = (minutes / 60) + ":" + String.format("%02d", Integer.valueOf(minutes % 60));
		}
		Component comp = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		setHorizontalAlignment(RIGHT);
		return comp;
	}
}
