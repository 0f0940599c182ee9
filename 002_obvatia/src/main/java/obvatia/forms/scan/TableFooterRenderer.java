/*
 * Draws one footer cell. It finds the JABSTablePanel that contains the table and asks it for the
 * footer value of the cell's column. The value is shown in bold with the table header's cell
 * border, right-aligned when it is a number and left-aligned otherwise.
 */
package obvatia.forms.scan;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import obvatia.swing.JABSTablePanel;

/**
 * Renderer of the footer line of a scan screen's table panel: under each column the footer value
 * that the panel holding the table gives for it (getColumnFooterValueFromSelectedRows), in bold.
 */
public class TableFooterRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Object footerValue = null;
		if (table != null) {
			JABSTablePanel tablePanel = (JABSTablePanel) SwingUtilities.getAncestorOfClass(JABSTablePanel.class, table);
			if (tablePanel != null) {
				// The view column is converted to the model index before the panel is asked, so
				// the right value still appears under a column after the user drags columns into a
				// new order.
				footerValue = tablePanel.getColumnFooterValueFromSelectedRows(table.convertColumnIndexToModel(column));
			}
		}
		// With no enclosing panel, or a null value, the cell is empty. Selection and focus are
		// passed as false, so a footer cell is never drawn selected.
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, footerValue == null ? "" : String.valueOf(footerValue), false, false, row, column);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setHorizontalAlignment(footerValue instanceof Number ? RIGHT : LEFT);
		label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return label;
	}
}
