/*
 * Passes every change of the selected cell to an ABSEditableTableModel as model row and column.
 * actionCancel throws away unsaved edits and reloads the rows.
 */
package obvatia.swing;

import obvatia.swing.table.ABSEditableTableModel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Table panel whose grid is edited in place (its model an ABSEditableTableModel): the screen stores
 * the edited rows itself (actionSave of the screen), actionCancel drops the edits and reloads the rows.
 */
public abstract class JABSEditableTablePanel extends JABSTablePanel {

	public JABSEditableTablePanel(String title, boolean isMaster, int currentConfig) {
		super(isMaster, currentConfig);
		this.setTitle(title);
		ListSelectionListener cellListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the events of a selection still being dragged.
				if (!e.getValueIsAdjusting()) {
					JABSEditableTablePanel.this.selectedCellChanged();
				}
			}
		};
		this.table.getSelectionModel().addListSelectionListener(cellListener);
		// The column selection model too, since moving to another cell of the same row changes
		// only the column.
		this.table.getColumnModel().getSelectionModel().addListSelectionListener(cellListener);
	}

	/**
	 * Tells the model the cell now selected (model row and model column).
	 */
	private void selectedCellChanged() {
		int viewRow = this.table.getSelectedRow();
		int viewCol = this.table.getSelectedColumn();
		// Nothing is sent when no cell is selected or the model is of another type; view indices
		// are converted because sorting or moved columns make them differ from the model's.
		if (viewRow < 0 || viewCol < 0 || !(this.tableModel instanceof ABSEditableTableModel)) {
			return;
		}
		((ABSEditableTableModel) this.tableModel).selectedCellChanged(this.table.convertViewRowToModelRow(viewRow),
				this.table.convertColumnIndexToModel(viewCol));
	}

	/**
	 * Drops the edits not saved and shows the rows as stored.
	 */
	public void actionCancel() {
		if (this.table.isEditing()) {
			// Cancelled first, so the value in an open editor is not written into the model.
			this.table.getCellEditor().cancelCellEditing();
		}
		if (this.tableModel instanceof ABSEditableTableModel) {
			ABSEditableTableModel model = (ABSEditableTableModel) this.tableModel;
			// The model's record of changes is cleared before the rows are reloaded.
			model.somethingChanged = false;
			model.modifiedRows.clear();
			model.newRow = false;
		}
		// Reloads with the criteria already in use.
		this.populate(this.getCurrentSelectionCriteria());
	}
}
