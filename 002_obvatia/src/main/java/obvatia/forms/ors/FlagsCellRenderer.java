/*
 * Colours a cell red and puts its text in the tooltip when the value's text is not empty; other
 * cells get the table's colour and no tooltip.
 */
package obvatia.forms.ors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the flags of an item (their codes); a cell with flags stands out in red.
 */
public class FlagsCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		boolean flagged = value != null && value.toString().length() > 0;
		if (!isSelected) {
			// The renderer component is reused for every cell, so unflagged cells must reset the
			// colour; selected cells keep the colour set by the superclass.
			comp.setForeground(flagged ? Color.RED : table.getForeground());
		}
		setToolTipText(flagged ? value.toString() : null);
		return comp;
	}
}
