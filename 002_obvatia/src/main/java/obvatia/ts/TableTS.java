/*
 * JTable with the touch-screen fonts, rows 10 pixels taller than the text font's line height, and
 * single-row selection.
 */
package obvatia.ts;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table of the touch screens: big font, high rows, one row selected at a time.
 */
public class TableTS extends JTable {

	public TableTS(TableModel model, TableColumnModel columnModel) {
		super(model, columnModel);
		setFont(TSSettings.TEXT_FIELD_FONT);
		getTableHeader().setFont(TSSettings.BUTTON_FONT);
		// A font height of 24 gives rows of 34 pixels.
		setRowHeight(getFontMetrics(TSSettings.TEXT_FIELD_FONT).getHeight() + 10);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
}
