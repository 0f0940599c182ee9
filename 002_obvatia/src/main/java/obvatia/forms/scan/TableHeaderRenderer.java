/*
 * Renders one header cell. The column name comes from a JABSTable.ABSHeaderValue, or from the
 * value's text. It is wrapped in HTML so the label centres it and breaks it over several lines.
 * The cell is then coloured and set bold from the table's own header, so it matches the default
 * header look.
 */
package obvatia.forms.scan;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import obvatia.swing.JABSTable;

/**
 * Header renderer of the scan screens' grids with high rows: the column name in bold, centred and
 * wrapped over several lines when it is longer than the column is wide.
 */
public class TableHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Alignment is set only once, here. The render call below does not touch it, so every header
	 * cell this renderer draws stays centred both ways.
	 */
	public TableHeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		String name;
		if (value instanceof JABSTable.ABSHeaderValue) {
			name = ((JABSTable.ABSHeaderValue) value).getColumnName();
		} else {
			name = value == null ? "" : value.toString();
		}
		// Selection and focus are passed as false, so a header cell never takes the table's
		// selection colours.
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, "<html><center>" + name + "</center></html>", false, false, row, column);
		// Without a table or a table header, the colours and font stay as the superclass set them.
		if (table != null && table.getTableHeader() != null) {
			label.setBackground(table.getTableHeader().getBackground());
			label.setForeground(table.getTableHeader().getForeground());
			label.setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
		}
		// The tooltip holds the plain name, so the whole name can be read even when the column is
		// too narrow to show it.
		label.setToolTipText(name);
		label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return label;
	}
}
