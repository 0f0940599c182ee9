/*
 * Renderer for a footer row. It ignores the cell value and asks the table panel for the footer
 * value of the matching model column. That value is formatted with the given Format, or with
 * String.valueOf when there is none. Numbers are right-aligned, and every cell takes the table
 * header's border.
 */
package obvatia.forms.ors;

import java.awt.Component;
import java.text.Format;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import obvatia.swing.JABSTablePanel;

/**
 * Renderer of the footer line of a table panel: under each column the footer value the panel
 * gives for it (getColumnFooterValueFromSelectedRows), formatted with the format when one is given.
 */
public class TableFooterRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final JABSTablePanel tablePanel;
	private final Format format;

	public TableFooterRenderer(JABSTablePanel tablePanel, Format format) {
		this.tablePanel = tablePanel;
		this.format = format;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The view index is converted because columns can be moved, while the panel's footer
		// values are keyed by model column.
		int modelColumn = tablePanel.getTable().convertColumnIndexToModel(column);
		Object footerValue = tablePanel.getColumnFooterValueFromSelectedRows(modelColumn);
		String text = footerValue == null ? "" : (format != null ? format.format(footerValue) : String.valueOf(footerValue));
		// Selection and focus are passed as false, so footer cells are never drawn highlighted.
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, text, false, false, row, column);
		label.setHorizontalAlignment(footerValue instanceof Number ? RIGHT : LEFT);
		label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return label;
	}
}
