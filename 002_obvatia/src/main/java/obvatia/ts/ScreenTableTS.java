/*
 * Base panel whose constructor asks the subclass for the row model and the column model and wraps
 * them in a TableTS inside a scroll pane. It always builds four public navigation buttons but adds
 * them to the panel only when navigationButtons is true. Each button calls navigate with a
 * direction code that moves the single selection and scrolls it into view. populate hands a
 * collection of rows to the model.
 */
package obvatia.ts;

import obvatia.swing.table.IABSTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table panel of the touch screens: the rows of the model made by createTableModel, shown in the columns
 * of createTableColumnModel, with buttons to go to the first, previous, next and last row (shown when
 * asked for).
 */
public abstract class ScreenTableTS extends JPanel {

	protected IABSTableModel tableModel;
	private TableTS table;

	public ButtonTS btnFirst;
	public ButtonTS btnPrevious;
	public ButtonTS btnNext;
	public ButtonTS btnLast;

	/**
	 * @param navigationButtons
	 *            true to show the buttons that move the selected row
	 */
	public ScreenTableTS(boolean navigationButtons) {
		super(new BorderLayout());
		// The factories run from this constructor, before the subclass's own fields are
		// initialized; the model also has to be a TableModel, as the cast below requires.
		tableModel = createTableModel();
		table = new TableTS((TableModel) tableModel, createTableColumnModel());
		add(new JScrollPane(table), BorderLayout.CENTER);

		btnFirst = navigationButton("/obvatia/ts/icons/First.gif", "|<", 0);
		btnPrevious = navigationButton("/obvatia/ts/icons/MoveUp.gif", "<", 1);
		btnNext = navigationButton("/obvatia/ts/icons/MoveDown.gif", ">", 2);
		btnLast = navigationButton("/obvatia/ts/icons/Last.gif", ">|", 3);
		if (navigationButtons) {
			JPanel buttons = new JPanel(new GridLayout(4, 1, 0, 4));
			buttons.add(btnFirst);
			buttons.add(btnPrevious);
			buttons.add(btnNext);
			buttons.add(btnLast);
			add(buttons, BorderLayout.EAST);
		}
	}

	private ButtonTS navigationButton(String icon, String text, final int direction) {
		ButtonTS button = new ButtonTS();
		button.setIconResource(icon);
		// The button falls back to the text label when setIconResource leaves it without an icon.
		if (button.getIcon() == null) {
			button.setText(text);
		}
		button.setPreferredSize(new Dimension(60, 50));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// direction is final so the listener can capture it.
				navigate(direction);
			}
		});
		return button;
	}

	/**
	 * Selects the first (0), previous (1), next (2) or last (3) row.
	 */
	private void navigate(int direction) {
		int count = table.getRowCount();
		// An empty table leaves the selection as it is.
		if (count == 0) {
			return;
		}
		// The value is -1 when nothing is selected: previous then gives max(0, -2) = 0 and next
		// gives min(count - 1, 0) = 0, so both start at the first row.
		int row = table.getSelectedRow();
		switch (direction) {
		case 0:
			row = 0;
			break;
		case 1:
			row = Math.max(0, row - 1);
			break;
		case 2:
			// Next on the last row stays there: with 5 rows, row 4 gives min(4, 5) = 4.
			row = Math.min(count - 1, row + 1);
			break;
		default:
			row = count - 1;
		}
		table.setRowSelectionInterval(row, row);
		// Scrolling to the rectangle of column 0, spacing included, brings the selected row into
		// view.
		Rectangle cell = table.getCellRect(row, 0, true);
		table.scrollRectToVisible(cell);
	}

	/**
	 * @return the model of the rows
	 */
	protected abstract IABSTableModel createTableModel();

	/**
	 * @return the columns shown
	 */
	protected abstract TableColumnModel createTableColumnModel();

	public TableTS getTable() {
		return table;
	}

	/**
	 * Shows the objects as the rows of the table.
	 */
	public void populate(Collection objects) {
		tableModel.populate(objects);
	}
}
