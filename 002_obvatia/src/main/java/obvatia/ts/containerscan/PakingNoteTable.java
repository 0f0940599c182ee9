/*
 * Keeps the packing notes of the container shown in the ScreenContainerScan, one row per note.
 * Each note's theoretical weight comes from the delivery manager and is kept by note ID in
 * weights. notes holds the notes in row order, and every add, remove and clear changes notes,
 * weights and the table model together. After each change updateTotal writes the sum into the
 * calculated weight field and asks the screen to update its deviation and buttons. The remove
 * action and the selection listener feed back into the screen, so a screen must be given at
 * construction.
 */
package obvatia.ts.containerscan;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.ts.ActionTS;
import obvatia.ts.ScreenTableTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The packing notes scanned into the container of a ScreenContainerScan: each with its calculated
 * (theoretical) weight read from the server; the total is written into the screen's calculated weight
 * field. The last note added is selected.
 */
public class PakingNoteTable extends ScreenTableTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppContainerShippingScan_Res");

	private final ScreenContainerScan screen;
	// calculated weight per packing note ID
	private final HashMap<Long, Double> weights = new HashMap<Long, Double>();
	// the notes of the rows, in their order (the table model keeps the rows made of them)
	private final ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
	/**
	 * Stays null until setTxtCalculatedWeight is called; until then the total is computed but not
	 * shown.
	 */
	private JABSRealRedisplayField txtCalculatedWeight;
	private final ActionRemove removeAction;

	public PakingNoteTable(ScreenContainerScan screen) {
		// The false is passed through to ScreenTableTS; its meaning is decided there.
		super(false);
		this.screen = screen;
		removeAction = new ActionRemove(res.getString("button.remove"));
		getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change refreshes the screen's buttons, not
				// each intermediate event while the user drags.
				if (!e.getValueIsAdjusting()) {
					PakingNoteTable.this.screen.updateButtons();
				}
			}
		});
	}

	/**
	 * Each PackingNote added to the model becomes a row of note number, customer, department,
	 * delivery date and calculated weight, in the order of the columns declared below.
	 */
	protected IABSTableModel createTableModel() {
		ABSDefaultTableModel model = new ABSDefaultTableModel() {
			protected ArrayList mapObjectToRow(Object obj) {
				PackingNote pn = (PackingNote) obj;
				ArrayList row = new ArrayList();
				row.add(Long.valueOf(pn.getNoteNumber()));
				row.add(pn.getCustomer() == null ? "" : pn.getCustomer().getNumber() + " | " + pn.getCustomer().getName());
				row.add(pn.getDepartment() == null ? "" : pn.getDepartment().getNumber() + " | " + pn.getDepartment().getDescription());
				row.add(pn.getDeliveryDate());
				// The weight is looked up by note ID, so it must be stored before addObject maps
				// the row. A note with no stored weight shows 0.
				Double weight = weights == null ? null : weights.get(Long.valueOf(pn.getID()));
				row.add(weight == null ? Double.valueOf(0) : weight);
				return row;
			}
		};
		model.addColumn("NOTENUMBER", res.getString("colNoteNumber"), Long.class, true, "noteNumber");
		model.addColumn("CUSTOMER", res.getString("colCustomer"), String.class, true, "customer");
		model.addColumn("DEPARTMENT", res.getString("colDepartment"), String.class, true, "department");
		model.addColumn("DELIVERYDATE", res.getString("colDeliveryDate"), java.util.Date.class, true, "deliveryDate");
		model.addColumn("CALCULATEDWEIGHT", res.getString("colCalculatedWeight"), Double.class, true, "calculatedWeight");
		return model;
	}

	protected TableColumnModel createTableColumnModel() {
		TableColumnModel columns = new DefaultTableColumnModel();
		// One width per column of createTableModel, by position; adding a column there needs a
		// width here.
		int[] widths = { 100, 250, 250, 110, 120 };
		for (int i = 0; i < widths.length; i++) {
			TableColumn column = new TableColumn(i, widths[i]);
			column.setHeaderValue(tableModel.getColumnName(i));
			columns.addColumn(column);
		}
		return columns;
	}

	public void setTxtCalculatedWeight(JABSRealRedisplayField txtCalculatedWeight) {
		this.txtCalculatedWeight = txtCalculatedWeight;
	}

	public ActionTS getRemoveAction() {
		return removeAction;
	}

	/**
	 * Adds the note with its calculated weight and selects it.
	 */
	public void addPackingNote(PackingNote pn) {
		// The weight is stored first because addObject below maps the row and reads it from
		// weights. The note goes to notes and to the model together, so row n stays note n.
		weights.put(Long.valueOf(pn.getID()), Double.valueOf(readCalculatedWeight(pn)));
		notes.add(pn);
		tableModel.addObject(pn);
		// The new row is always the last one, so it is selected and scrolled into view for the
		// operator.
		int row = tableModel.getRowCount() - 1;
		getTable().setRowSelectionInterval(row, row);
		getTable().scrollRectToVisible(getTable().getCellRect(row, 0, true));
		updateTotal();
	}

	private double readCalculatedWeight(PackingNote pn) {
		try {
			// The false is passed through to the delivery manager; its meaning is decided there.
			return ProxyAppServer.getInstance().getDeliveryMgr().getTheoreticalWeightOfPackingNote(pn.getID(), false);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed read counts as 0, so the total and the row still come out, only lower by
			// that note.
			return 0;
		}
	}

	/**
	 * Reads the calculated weight of every note again (after a note was changed).
	 */
	public void reloadCalculatedWeightFromDB() {
		// Walks over a copy of notes and overwrites each note's weight by its ID, so the set of
		// keys does not change.
		for (PackingNote pn : getPackingNotes()) {
			weights.put(Long.valueOf(pn.getID()), Double.valueOf(readCalculatedWeight(pn)));
		}
		// The rows are made again from the new weights before the total is summed.
		tableModel.fireTableDataChanged();
		updateTotal();
	}

	private void updateTotal() {
		double total = 0;
		// Sums every stored weight. For example, notes of 12.5 and 7.5 give a total of 20.0. Empty
		// weights give 0.
		for (Double weight : weights.values()) {
			total += weight.doubleValue();
		}
		if (txtCalculatedWeight != null) {
			txtCalculatedWeight.setValue(total);
		}
		// Called even when no weight field is set, so the screen's deviation and buttons always
		// follow the list.
		screen.updateDeviation();
		screen.updateButtons();
	}

	public boolean hasSelectedRow() {
		return getTable().getSelectedRow() > -1;
	}

	/**
	 * @return true when the selection can move up (up) or down (!up)
	 */
	public boolean canNavigateUpDown(boolean up) {
		int row = getTable().getSelectedRow();
		if (row < 0) {
			return false;
		}
		// With 3 rows and row 2 selected, up gives true and down gives false. With no selection
		// both give false.
		return up ? row > 0 : row < getTable().getRowCount() - 1;
	}

	public void navigateUpDown(boolean up) {
		if (!canNavigateUpDown(up)) {
			return;
		}
		// canNavigateUpDown has just made sure this row is inside the table.
		int row = getTable().getSelectedRow() + (up ? -1 : 1);
		getTable().setRowSelectionInterval(row, row);
		getTable().scrollRectToVisible(getTable().getCellRect(row, 0, true));
	}

	public ArrayList<PackingNote> getPackingNotes() {
		// Callers get a copy, so changing the returned list does not touch the rows.
		return new ArrayList<PackingNote>(notes);
	}

	/**
	 * @return the customer of the notes; null when there are none
	 */
	public Customer getPackingNoteCustomer() {
		if (tableModel.getRowCount() == 0) {
			return null;
		}
		// The customer is taken from the first note only; PackingNoteIDCodeTS refuses notes of
		// other customers when they are scanned.
		return notes.get(0).getCustomer();
	}

	/**
	 * @return the ID of the customer of the notes; -1 when there are none
	 */
	public long getPackingNoteCustomerID() {
		Customer customer = getPackingNoteCustomer();
		return customer == null ? -1L : customer.getID();
	}

	public boolean containsNote(String note) {
		if (note == null) {
			return false;
		}
		for (PackingNote pn : getPackingNotes()) {
			// Compares text, not numbers. For example, a scan of "0123" does not match note number
			// 123, because String.valueOf gives "123".
			if (String.valueOf(pn.getNoteNumber()).equals(note.trim())) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<Long> getListWithpackingNoteIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (PackingNote pn : getPackingNotes()) {
			ids.add(Long.valueOf(pn.getID()));
		}
		return ids;
	}

	public long[] getListWithpackingNoteNumbers() {
		ArrayList<PackingNote> notes = getPackingNotes();
		long[] numbers = new long[notes.size()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = notes.get(i).getNoteNumber();
		}
		return numbers;
	}

	/**
	 * @return the latest delivery date of the notes; null when there are none
	 */
	public Date getMaxDeliveryDate() {
		java.util.Date max = null;
		for (PackingNote pn : getPackingNotes()) {
			// Notes with no delivery date are skipped. Dates are compared with
			// ABSUtil.compareSQLDates.
			if (pn.getDeliveryDate() != null && (max == null || ABSUtil.compareSQLDates(pn.getDeliveryDate(), max) > 0)) {
				max = pn.getDeliveryDate();
			}
		}
		// The latest date is returned as a new java.sql.Date with the same milliseconds.
		return max == null ? null : new Date(max.getTime());
	}

	/**
	 * @return true when the notes do not all have the same delivery date
	 */
	public boolean differentDeliveryDates() {
		java.util.Date first = null;
		for (PackingNote pn : getPackingNotes()) {
			// While first is null, the next note's date becomes first, so notes without a date at
			// the start are passed over. A note with no date after first is not compared.
			if (first == null) {
				first = pn.getDeliveryDate();
			} else if (pn.getDeliveryDate() != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), first) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike destroy, this clears the list through updateTotal, so the field shows 0 and the
	 * screen updates its deviation and buttons.
	 */
	public void clearTable() {
		tableModel.removeAllRows();
		notes.clear();
		weights.clear();
		updateTotal();
	}

	/**
	 * Empties the list and the maps without calling updateTotal, so neither the weight field nor
	 * the screen is touched.
	 */
	public void destroy() {
		tableModel.removeAllRows();
		notes.clear();
		weights.clear();
	}

	/**
	 * Opens the delivery note of the selected row.
	 */
	public void openDialogFromSelectedRow() throws Exception {
		int row = getTable().getSelectedRow();
		if (row < 0) {
			return;
		}
		// Relies on notes and the table rows being in the same order, so the selected row index is
		// also the index of its note.
		PackingNote pn = notes.get(row);
		// The dialog gets this table, its model and its JTable, and opens the selected note by its
		// ID.
		DeliveryNoteDialog dialog = new DeliveryNoteDialog((Frame) SwingUtilities.getWindowAncestor(this), this, tableModel, getTable());
		dialog.actionOpen(pn.getID());
	}

	/**
	 * Removes the selected note, moves the selection to a row next to it, and tells the screen
	 * when the list has become empty. Bound to the Delete key.
	 */
	private class ActionRemove extends ActionTS {

		ActionRemove(String description) {
			super(description, KeyEvent.VK_DELETE, "/obvatia/ts/icons/Delete.gif");
		}

		public void actionPerformed(ActionEvent e) {
			int row = getTable().getSelectedRow();
			if (row < 0) {
				return;
			}
			// The note is taken out of notes first, because its ID is needed to drop its weight;
			// the model row at the same index goes next.
			PackingNote pn = notes.remove(row);
			weights.remove(Long.valueOf(pn.getID()));
			tableModel.removeRow(row);
			if (tableModel.getRowCount() > 0) {
				// Keeps the same index, or the new last row when the last row was removed. For
				// example, removing row 2 of 3 leaves 2 rows and selects row 1.
				int selected = Math.min(row, tableModel.getRowCount() - 1);
				getTable().setRowSelectionInterval(selected, selected);
			}
			updateTotal();
			// Checked after updateTotal, so the screen sees a total of 0 before it handles the
			// empty list.
			if (tableModel.getRowCount() == 0) {
				screen.updateAfterPackingNoteTableCleared();
			}
			// Focus goes back to the note field whether or not rows remain, so the next note can
			// be scanned at once.
			screen.putFocusBackOnPackingNote();
		}
	}
}
