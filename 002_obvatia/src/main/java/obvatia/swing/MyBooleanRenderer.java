/*
 * Check-box cell renderer: one instance is reused for every cell and repainted with the table's
 * colours, selection and value on each call.
 */
package obvatia.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a Boolean cell of a JABSTable as a centred check box (empty for null).
 */
class MyBooleanRenderer extends JCheckBox implements TableCellRenderer {

	public MyBooleanRenderer() {
		super();
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setBorderPainted(false);
		this.setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// Anything that is not Boolean.TRUE, null included, shows unchecked.
		this.setSelected(value instanceof Boolean && ((Boolean) value).booleanValue());
		// The box looks disabled only for a null value in a cell that cannot be edited.
		this.setEnabled(table.isCellEditable(row, column) || value != null);
		return this;
	}
}
