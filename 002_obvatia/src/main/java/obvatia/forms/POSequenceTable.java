/*
 * Table panel for child rows kept in a user-defined order; subclasses supply the columns and rows
 * through JABSTablePanel. getButtonsToolBarSpecial creates the Up and Down buttons, which call
 * actionSwapRows, and refreshButtons enables them from the selection and the access level. Any
 * change to the rows, a swap included, sets the parent screen's changed flag.
 */
package obvatia.forms;

import obvatia.bl.IPOSequence;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Table panel of the children of a record that are kept in an order of their own: the Up and Down
 * buttons swap the selected row with the row above or below it (their sequence numbers too, for
 * IPOSequence rows); the parent record is then marked as changed, as it is by rows added or changed.
 */
public abstract class POSequenceTable extends JABSTablePanel {

	protected JABSButton btnUp;
	protected JABSButton btnDown;

	public POSequenceTable(JABSPresentationObject parentPresentationObject, int currentConfig) {
		super(false, currentConfig);
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentationObject);
	}

	/**
	 * Rows added or changed (by the row dialog, a refresh or a move) mark the parent record as changed, so that it
	 * asks before its changes are dropped; the screens keep the flag around their own reloads. A deleted row is not a
	 * change when rows are deleted from the database at once, nor is a table left empty (no parent record shown).
	 */
	@Override
	public void tableChanged(javax.swing.event.TableModelEvent e) {
		super.tableChanged(e);
		// No parent screen means there is nothing to flag, and a table with no rows means no
		// parent record is shown.
		if (getParentPresentationObjectGeneric() != null && tableModel.getRowCount() > 0
				&& (e.getType() != javax.swing.event.TableModelEvent.DELETE || !isDelFromDatabase())) {
			getParentPresentationObjectGeneric().setSomethingChanged(true);
		}
	}

	/**
	 * Called before two rows are swapped, while the row to move is still selected.
	 */
	protected void actionBeforeSwapRows() {
	}

	@Override
	protected ArrayList getButtonsToolBarSpecial() {
		ArrayList buttons = new ArrayList();
		// The buttons exist only once the toolbar has asked for them. setVisibleUpDownButtons
		// needs that to have happened; refreshButtons checks for null instead.
		btnUp = new JABSButton(true, "btnUp", "Up.gif");
		btnUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSwapRows(-1);
			}
		});
		btnDown = new JABSButton(true, "btnDown", "Down.gif");
		btnDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSwapRows(1);
			}
		});
		buttons.add(btnUp);
		buttons.add(btnDown);
		return buttons;
	}

	public void setVisibleUpDownButtons(boolean visible) {
		btnUp.setVisible(visible);
		btnDown.setVisible(visible);
	}

	/**
	 * Swaps the selected row with the one shown above it (-1) or below it (1).
	 */
	protected void actionSwapRows(int direction) {
		int viewRow = table.getSelectedRow();
		int otherViewRow = viewRow + direction;
		// Moving the top row up gives -1 and moving the last row down gives the row count; both
		// return without change.
		if (viewRow < 0 || otherViewRow < 0 || otherViewRow >= table.getRowCount()) {
			return;
		}
		// Editing is stopped first so that a pending cell value is written to its row before the
		// row moves.
		cancelEditing();
		actionBeforeSwapRows();
		// Rows are converted because a sorted view may show them in a different order from the one
		// the model holds.
		int modelRow = table.convertViewRowToModelRow(viewRow);
		int otherModelRow = table.convertViewRowToModelRow(otherViewRow);
		Object obj = tableModel.getObjectAt(modelRow);
		Object other = tableModel.getObjectAt(otherModelRow);
		if (obj instanceof IPOSequence && other instanceof IPOSequence) {
			// The sequence numbers trade places, so 3 and 4 become 4 and 3 and the stored order
			// follows the shown order. Rows that are not IPOSequence only swap their position.
			short seq = ((IPOSequence) obj).getSequenceNumber();
			((IPOSequence) obj).setSequenceNumber(((IPOSequence) other).getSequenceNumber());
			((IPOSequence) other).setSequenceNumber(seq);
		}
		if (tableModel instanceof ABSPOTableModel) {
			((ABSPOTableModel) tableModel).updateObject(modelRow, other, false);
			((ABSPOTableModel) tableModel).updateObject(otherModelRow, obj, false);
		} else {
			tableModel.getDataArray().set(modelRow, other);
			tableModel.getDataArray().set(otherModelRow, obj);
		}
		// This also reaches tableChanged, which marks the parent as changed; the selection then
		// follows the moved row.
		tableModel.fireTableDataChanged();
		table.setRowSelectionInterval(otherViewRow, otherViewRow);
		if (getParentPresentationObjectGeneric() != null) {
			getParentPresentationObjectGeneric().setSomethingChanged(true);
		}
	}

	@Override
	public void refreshButtons() {
		super.refreshButtons();
		if (btnUp != null) {
			int row = table.getSelectedRow();
			boolean writable = getAccessLevel() == 0;
			// With 3 rows, row 0 allows only Down, row 2 allows only Up, and no selection (-1)
			// allows neither.
			btnUp.setEnabled(writable && row > 0);
			btnDown.setEnabled(writable && row >= 0 && row < table.getRowCount() - 1);
		}
	}
}
