/*
 * Table cell renderer that turns a numeric availability code into its option text, taken from the
 * availability group of the work order status control model, and colours the cell background by
 * that code.
 */
package obvatia.forms.garment;

import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.util.ABSStyleProperties;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the availability of a work order (line) as its text with a background colour: green
 * available (1), yellow available with shared stock (2), red not available (4), orange
 * (shared) partially available (5, 6); not defined (0) keeps the colours of the table.
 */
public class AvailabilityColorCellRenderer extends DefaultTableCellRenderer {

	private static final WorkOrderStatusControlTableModel.AvailabilityRBBtnGroup AVAILABILITY =
			new WorkOrderStatusControlTableModel.AvailabilityRBBtnGroup();

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A value that is not a number counts as 0, is shown as its own text and gets the table's
		// background.
		int availability = value instanceof Number ? ((Number) value).intValue() : 0;
		String text = value instanceof Number ? AVAILABILITY.getOptionText(availability) : (value == null ? null : value.toString());
		Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		Color color = null;
		switch (availability) {
		case 1:
			color = ABSStyleProperties.NEW_GREEN_COLOR;
			break;
		case 2:
			color = Color.YELLOW;
			break;
		case 4:
			color = ABSStyleProperties.NEW_RED_COLOR;
			break;
		case 5:
		case 6:
			color = Color.ORANGE;
			break;
		// Codes not listed, such as 0 or 3, get no colour and fall back to the table background.
		default:
			break;
		}
		// Selected cells keep the selection background that the superclass set.
		if (!isSelected) {
			c.setBackground(color != null ? color : table.getBackground());
		}
		return c;
	}
}
