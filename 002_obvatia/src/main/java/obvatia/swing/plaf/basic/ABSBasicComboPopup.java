/*
 * Replaces the list of the basic combo popup with a header-less table inside a vertically
 * scrolling pane. show() sizes the columns and the height from the combo box width and the row
 * count. It then selects the combo's selected row in the table and scrolls to it. A mouse release
 * on a row selects that index in the combo box and fires its action.
 */
package obvatia.swing.plaf.basic;

import obvatia.swing.JABSTable;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.TableColumn;

/**
 * Popup of a JABSComboBox: a table of the combo box rows (all columns the model shows). A click on a
 * row selects it in the combo box, tells the combo box's action listeners and closes the popup.
 */
public class ABSBasicComboPopup extends BasicComboPopup {

	protected JABSTable table;

	protected JScrollPane tableScroller;

	public ABSBasicComboPopup(JComboBox combo) {
		super(combo);
		this.table = new JABSTable();
		// no header line: the grid keeps its header (it repaints it on resizes), with no height
		this.table.getTableHeader().setPreferredSize(new Dimension(0, 0));
		this.table.setShowGrid(false);
		// as the list of a combo box popup: a press on a row leaves the focus in the editor, whose focus loss closes the popup
		this.table.setFocusable(false);
		this.table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int row = ABSBasicComboPopup.this.table.rowAtPoint(e.getPoint());
				// rowAtPoint returns -1 below the last row, so releases there are ignored.
				if (row >= 0) {
					ABSBasicComboPopup.this.comboBox.setSelectedIndex(row);
					// announced as Enter on the editor does: the combo box tells its action listeners and closes the popup
					ABSBasicComboPopup.this.comboBox.actionPerformed(new ActionEvent(ABSBasicComboPopup.this.comboBox, ActionEvent.ACTION_PERFORMED, ABSBasicComboPopup.this.comboBox.getActionCommand()));
				}
			}
		});
		// No horizontal scroll bar, because configureTable() fits the columns to the combo box
		// width.
		this.tableScroller = new JScrollPane(this.table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Drops the scroller that BasicComboPopup built for its list, so the table pane is the
		// only content.
		this.removeAll();
		this.add(this.tableScroller);
	}

	public JABSTable getTable() {
		return this.table;
	}

	/**
	 * Width of the first column, 0 before the table has columns.
	 */
	public int getFirstColumnWidth() {
		if (this.table.getColumnCount() == 0) {
			return 0;
		}
		return this.table.getColumnModel().getColumn(0).getWidth();
	}

	/**
	 * Spreads the columns over the width of the combo box.
	 */
	public void configureTable() {
		int columns = this.table.getColumnCount();
		if (columns == 0) {
			return;
		}
		// Example: a 250-pixel combo with 3 columns gets 83 pixels per column, and the remainder
		// is dropped. Combos narrower than 100 pixels are treated as 100 wide.
		int width = Math.max(this.comboBox.getWidth(), 100);
		for (int i = 0; i < columns; i++) {
			TableColumn tc = this.table.getColumnModel().getColumn(i);
			tc.setPreferredWidth(width / columns);
		}
	}

	@Override
	public void show() {
		this.configureTable();
		// Example: 20 rows with a maximum of 8 gives 8 visible rows, and an empty table still gets
		// one row of height. With 16-pixel rows the pane is 8 * 16 + 4 = 132 pixels high.
		int rows = Math.min(Math.max(this.table.getRowCount(), 1), this.comboBox.getMaximumRowCount());
		this.tableScroller.setPreferredSize(new Dimension(Math.max(this.comboBox.getWidth(), 100), rows * this.table.getRowHeight() + 4));
		int selected = this.comboBox.getSelectedIndex();
		// The combo index is used directly as the table row, so the table must list rows in the
		// combo model's order. An index outside the table leaves the table unselected.
		if (selected >= 0 && selected < this.table.getRowCount()) {
			this.table.setRowSelectionInterval(selected, selected);
			this.table.scrollRectToVisible(this.table.getCellRect(selected, 0, true));
		}
		// Called last, so the popup is laid out with the preferred size just set.
		super.show();
	}
}
