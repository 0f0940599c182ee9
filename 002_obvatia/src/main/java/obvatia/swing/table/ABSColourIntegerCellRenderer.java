/*
 * Right-aligned renderer for numbers that colours each unselected cell by the sign of its value.
 * Non-numbers are reset to the table background.
 */
package obvatia.swing.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders whole numbers on a background after their sign: negative, zero or positive colour (the
 * selection colour when selected). Other values keep the table's background.
 */
public class ABSColourIntegerCellRenderer extends DefaultTableCellRenderer {

	protected Color negativeColor;
	protected Color zeroColor;
	protected Color positiveColor;

	public ABSColourIntegerCellRenderer(Color negativeColor, Color zeroColor, Color positiveColor) {
		this.negativeColor = negativeColor;
		this.zeroColor = zeroColor;
		this.positiveColor = positiveColor;
		this.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The parent sets the text and, for selected cells, the selection colours. Only unselected
		// cells are recoloured here.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			if (value instanceof Number) {
				// longValue() truncates, so -0.5 counts as 0 and gets the zero colour, while 2.9
				// counts as 2.
				long v = ((Number) value).longValue();
				c.setBackground(v < 0 ? this.negativeColor : v == 0 ? this.zeroColor : this.positiveColor);
			} else {
				// One renderer component paints every cell, and setBackground on it becomes its
				// unselected colour. Without this reset a non-number would keep the previous
				// cell's colour.
				c.setBackground(table.getBackground());
			}
		}
		return c;
	}
}
