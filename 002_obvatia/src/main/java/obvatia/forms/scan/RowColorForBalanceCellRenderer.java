/*
 * Colours each cell by the balance column of the same model row, so all cells of a line share one
 * colour whichever column is being drawn.
 */
package obvatia.forms.scan;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import obvatia.models.scan.MultiReadShipmentAdjustmentsTableModel;
import obvatia.util.ABSStyleProperties;

/**
 * Cell renderer of the shipment adjustments grid: the whole row is coloured by the balance of its
 * line (delivered minus to be delivered): green when it is even, yellow when more was delivered,
 * red when less. Numbers are right-aligned.
 */
public class RowColorForBalanceCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Numbers are right-aligned, any other value left-aligned.
		label.setHorizontalAlignment(value instanceof Number ? RIGHT : LEFT);
		Object balance = table.getModel().getValueAt(row, MultiReadShipmentAdjustmentsTableModel.COL_BALANCE);
		if (balance instanceof Number) {
			// Example: 10 delivered against 12 to deliver gives a balance of -2, so the row turns
			// red; 12 against 12 gives 0, so it turns green.
			int b = ((Number) balance).intValue();
			if (b == 0) {
				label.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
			} else if (b > 0) {
				label.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
			} else {
				label.setBackground(ABSStyleProperties.NEW_RED_COLOR);
			}
		} else {
			// A row without a numeric balance gets the table's own background.
			label.setBackground(table.getBackground());
		}
		// Set on every call because DefaultTableCellRenderer hands back the same label for every
		// cell.
		label.setForeground(table.getForeground());
		return label;
	}
}
