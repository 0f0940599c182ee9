/*
 * Lets the superclass prepare the cell, then puts the fixed colour behind unselected cells only.
 */
package obvatia.swing.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the cells of a column on the given background (the selection colour when selected).
 */
public class ColorCellRenderer extends DefaultTableCellRenderer {

	protected Color color;

	public ColorCellRenderer(Color color) {
		this.color = color;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Selected cells keep the selection background the superclass just set, so the selection
		// stays visible.
		if (!isSelected) {
			c.setBackground(this.color);
		}
		return c;
	}
}
