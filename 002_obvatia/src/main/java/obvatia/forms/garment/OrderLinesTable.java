/*
 * Keeps, next to the grid of a sales order's lines, a JSalesOrderLine for every row and running
 * totals of ordered and still-to-deliver quantities, grouped by mail code and by mail code plus
 * item and color code. populate and removeRow rebuild everything from the model through
 * refreshLinesData. setRowValues takes an edited row's old quantities off before adding its new
 * ones, and createRow adds only the rows that the lines dialog appended. The row-value Vectors
 * created by createLineData tie the three per-row collections together.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Item;
import obvatia.bl.garment.MailCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The order lines of a sales order (JSalesOrder): the lines of WorkOrderLinesTable, each row
 * with its data (JSalesOrderLine) and the quantities accumulated per mail code and per item and
 * color code. A row is created through the lines dialog (createRow); the lines created since
 * the order was shown are kept (newWorkOrderItemKeys).
 */
public class OrderLinesTable extends WorkOrderLinesTable {

	private static final long serialVersionUID = 1L;

	/** model column of the quantity ordered (the number of articles) */
	protected static final int NO_OF_ART_COL = 4;
	/** model column of the quantity still to deliver (the number of articles open) */
	protected static final int NO_OF_A_ART_COL = 10;

	/** the line of each row, in the order of the rows */
	protected LinkedHashMap linesPersitentObjectCollections = new LinkedHashMap();
	/** the data of each row, by the values of the row (getRowVector) */
	protected Map vecLinesData = new IdentityHashMap();
	/** the values of each row */
	private final ArrayList rowVectors = new ArrayList();
	/** the keys of the lines created since the order was shown */
	protected ArrayList newWorkOrderItemKeys = new ArrayList();
	/** the DR/SPR code of each AWO record the lines are for */
	private final HashMap awoDRSPRCodes = new HashMap();

	/** the quantities per mail code */
	protected MailCodeLines mailcodeTable = new MailCodeLines();
	/** the quantities per mail code, item and color code */
	protected ItemLines itemTable = new ItemLines();

	public OrderLinesTable(JSalesOrder parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	public void populate(ArrayList data) {
		// The new-line keys are cleared after the model is filled, because every line shown by
		// populate counts as existing.
		super.populate(data);
		newWorkOrderItemKeys.clear();
		refreshLinesData();
	}

	/**
	 * Builds the data of the rows again from the lines of the model, with the accumulated
	 * quantities.
	 */
	protected void refreshLinesData() {
		linesPersitentObjectCollections.clear();
		vecLinesData.clear();
		rowVectors.clear();
		mailcodeTable.clear();
		itemTable.clear();
		// A failure while accumulating one line is only logged, so the remaining rows are still
		// rebuilt.
		for (int row = 0; row < getTableModel().getRowCount(); row++) {
			JSalesOrderLine line = createLineData(row);
			try {
				updateAccumulatedQuantities(true, line);
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		}
	}

	private JSalesOrderLine createLineData(int row) {
		WorkOrderLine wol = (WorkOrderLine) getTableModel().getObjectAt(row);
		Vector values = new Vector();
		for (int col = 0; col < getTableModel().getColumnCount(); col++) {
			Object value = getTableModel().getValueAt(row, col);
			// Whole numbers and floating values become BigDecimal so that the totals can add them.
			// For example, Integer 3 becomes 3 and Double 2.5 becomes 2.5.
			if (value instanceof Integer || value instanceof Long || value instanceof Short) {
				value = BigDecimal.valueOf(((Number) value).longValue());
			} else if (value instanceof Double || value instanceof Float) {
				value = BigDecimal.valueOf(((Number) value).doubleValue());
			}
			values.add(value);
		}
		JSalesOrderLine line = new JSalesOrderLine(this, wol, values);
		// When a row is rebuilt, its old Vector key is dropped from vecLinesData first, so the map
		// holds one entry per row.
		if (row < rowVectors.size()) {
			vecLinesData.remove(rowVectors.get(row));
			rowVectors.set(row, values);
		} else {
			rowVectors.add(values);
		}
		linesPersitentObjectCollections.put(wol, line);
		vecLinesData.put(values, line);
		return line;
	}

	/** The values of the row (the key of its data in vecLinesData). */
	protected Vector getRowVector(int row) {
		return (Vector) rowVectors.get(row);
	}

	/**
	 * Puts the values of the line of the row into its data again (after it was entered or
	 * changed) and adds its quantities to the ones accumulated.
	 */
	protected void setRowValues(int row) {
		if (row < 0 || row >= getTableModel().getRowCount()) {
			return;
		}
		// The previous data is found through the row's stored Vector, which must come from
		// createLineData for the same row.
		JSalesOrderLine previous = row < rowVectors.size() ? (JSalesOrderLine) vecLinesData.get(rowVectors.get(row)) : null;
		try {
			if (previous != null) {
				// Taking off the old quantities before adding the new ones keeps the totals net.
				// For example, changing 5 ordered to 8: the row of 5 drops to 0 and is removed,
				// then a row of 8 is added.
				updateAccumulatedQuantities(false, previous);
			}
			updateAccumulatedQuantities(true, createLineData(row));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		((javax.swing.table.AbstractTableModel) getTableModel()).fireTableRowsUpdated(row, row);
	}

	/**
	 * Ends the editing of a cell of the grid, keeping the value entered.
	 *
	 * @return whether a cell was edited
	 */
	public boolean stopCellEditing() {
		if (getTable().isEditing() && getTable().getCellEditor() != null) {
			return getTable().getCellEditor().stopCellEditing();
		}
		return false;
	}

	/**
	 * A new line goes through createRow.
	 */
	protected void openDialog(int mode) throws Exception {
		// Mode 1 (new) is routed to createRow so that the new rows get their data and totals;
		// other modes go to the superclass.
		if (mode == 1) {
			createRow(getTableModel().getRowCount());
			return;
		}
		super.openDialog(mode);
	}

	/**
	 * Creates a line through the lines dialog; the row given is selected afterwards.
	 */
	protected void createRow(int line) {
		int before = getTableModel().getRowCount();
		try {
			super.openDialog(1);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Rows appended by the dialog are found by comparing the row count with the count before
		// it opened; each one is recorded as new and added to the totals.
		for (int row = before; row < getTableModel().getRowCount(); row++) {
			JSalesOrderLine data = createLineData(row);
			newWorkOrderItemKeys.add(data.getWorkOrderLine());
			try {
				updateAccumulatedQuantities(true, data);
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
		}
		if (line >= 0 && line < getTable().getRowCount()) {
			// The given row is a model index and is converted because the view order can differ
			// from the model order.
			int viewRow = getTable().convertModelRowToViewRow(line);
			getTable().setRowSelectionInterval(viewRow, viewRow);
		}
	}

	/**
	 * Removes the line of the row (from the server, when it is stored).
	 */
	protected void removeRow(int row) {
		WorkOrderLine wol = (WorkOrderLine) getTableModel().getObjectAt(row);
		try {
			// Only stored lines (ID above 0) go through actionsBeforeDelete and a server delete;
			// if actionsBeforeDelete refuses, the method returns before the rebuild below.
			if (wol != null && wol.getID() > 0) {
				if (!actionsBeforeDelete(wol)) {
					return;
				}
				deleteRecord(wol.getID());
			}
			getTableModel().removeRow(row);
			newWorkOrderItemKeys.remove(wol);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// The rebuild also runs after a failed delete, so the data and totals match the model as
		// it now stands.
		refreshLinesData();
	}

	/**
	 * Whether quantities of lines were changed in the grid.
	 */
	protected boolean isQuantityToUpdate() {
		return getTableModel().isAnythingEdited();
	}

	/**
	 * Adds (or takes off) the quantities of the line to the ones accumulated per mail code and
	 * per item and color code.
	 */
	protected void updateAccumulatedQuantities(boolean add, JSalesOrderLine line) throws Exception {
		BigDecimal ordered = toBigDecimal(line.getValueAt(NO_OF_ART_COL));
		BigDecimal open = toBigDecimal(line.getValueAt(NO_OF_A_ART_COL));
		// Taking a line off is done by adding its quantities negated, so both tables handle adding
		// and removing through one add method.
		if (!add) {
			ordered = ordered.negate();
			open = open.negate();
		}
		mailcodeTable.add(line.getMailCode(), ordered);
		itemTable.add(line.getMailCode(), line.getItem(), line.getItemAndColor(), ordered, open);
	}

	/**
	 * The lines of an AWO record all belong to one DR/SPR group: a code other than the one the
	 * record's lines have is refused.
	 */
	protected void validateAWODRSPRGroups(String awoRecKey, String drSprCode) throws Exception {
		String known = (String) awoDRSPRCodes.get(awoRecKey);
		// The first code given for a record is remembered; a later, different code for that record
		// throws, and the message names both codes.
		if (known == null) {
			awoDRSPRCodes.put(awoRecKey, drSprCode);
		} else if (!known.equals(drSprCode)) {
			throw new Exception("DR/SPR " + drSprCode + " <> " + known + " (AWO " + awoRecKey + ")");
		}
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		// A null or non-numeric value counts as zero.
		return BigDecimal.ZERO;
	}

	/**
	 * The quantities ordered per mail code: one row per mail code and quantity added, in the
	 * order they were added.
	 */
	protected static class MailCodeLines {

		private final ArrayList mailCodes = new ArrayList();
		private final ArrayList quantities = new ArrayList();

		void clear() {
			mailCodes.clear();
			quantities.clear();
		}

		void add(MailCode mailCode, BigDecimal quantity) {
			// A positive quantity always adds a new row. A zero or negative one is taken off an
			// existing row instead, and with zero the matching row stays unchanged.
			if (quantity.signum() > 0) {
				mailCodes.add(mailCode);
				quantities.add(quantity);
				return;
			}
			// a quantity taken off goes off the first row of the mail code that holds it
			int index = lowerBoundIndex(mailCode, quantity.negate());
			if (index >= 0) {
				BigDecimal rest = ((BigDecimal) quantities.get(index)).add(quantity);
				if (rest.signum() <= 0) {
					mailCodes.remove(index);
					quantities.remove(index);
				} else {
					quantities.set(index, rest);
				}
			}
		}

		/** The first row of the mail code that holds at least the quantity given; -1: none. */
		int lowerBoundIndex(MailCode mailCode, BigDecimal quantity) {
			for (int i = 0; i < mailCodes.size(); i++) {
				// A null quantity matches the first row of the mail code whatever that row holds.
				if (sameMailCode((MailCode) mailCodes.get(i), mailCode) && (quantity == null || ((BigDecimal) quantities.get(i)).compareTo(quantity) >= 0)) {
					return i;
				}
			}
			return -1;
		}

		/** Removes the rows of the mail code from the index given on. */
		public void removeMailCodeLines(int lowerIndex, MailCode mailCode) {
			if (lowerIndex < 0) {
				return;
			}
			// The loop goes backwards so that each removal does not shift the rows still to be
			// checked.
			for (int i = mailCodes.size() - 1; i >= lowerIndex; i--) {
				if (sameMailCode((MailCode) mailCodes.get(i), mailCode)) {
					mailCodes.remove(i);
					quantities.remove(i);
				}
			}
		}
	}

	/**
	 * The quantities ordered and still to deliver per mail code, item and color code.
	 */
	protected static class ItemLines {

		private final ArrayList rows = new ArrayList();

		void clear() {
			rows.clear();
		}

		void add(MailCode mailCode, Item item, String itemAndColor, BigDecimal ordered, BigDecimal open) {
			int index = indexOf(mailCode, itemAndColor);
			if (index < 0) {
				// An unknown mail code and item pair is added only for a positive ordered
				// quantity.
				if (ordered.signum() <= 0) {
					return;
				}
				rows.add(new Object[] {mailCode, item, itemAndColor, ordered, open});
				return;
			}
			Object[] row = (Object[]) rows.get(index);
			row[3] = ((BigDecimal) row[3]).add(ordered);
			row[4] = ((BigDecimal) row[4]).add(open);
			// A row is removed once its ordered total reaches zero or less, whatever is still left
			// to deliver. For example, 5 ordered plus -5 removes it.
			if (((BigDecimal) row[3]).signum() <= 0) {
				rows.remove(index);
			}
		}

		/** The row of the mail code and the item and color code; -1: none. */
		int indexOf(MailCode mailCode, String itemAndColor) {
			for (int i = 0; i < rows.size(); i++) {
				Object[] row = (Object[]) rows.get(i);
				if (sameMailCode((MailCode) row[0], mailCode) && (itemAndColor == null ? row[2] == null : itemAndColor.equals(row[2]))) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Takes the quantities of a removed line (still to deliver: qty, ordered: noOfArticles)
		 * off the row of its item; the row goes when nothing is left ordered.
		 */
		public void removeItemLines(MailCode mailCode, Item item, BigDecimal qty, String itemAndColor, int itemIndex, Object noOfArticles) {
			// The given index is used only to decide whether anything is taken off at all; add
			// locates the row again by mail code and item and color code.
			int index = itemIndex >= 0 && itemIndex < rows.size() ? itemIndex : indexOf(mailCode, itemAndColor);
			if (index < 0) {
				return;
			}
			BigDecimal ordered = toBigDecimal(noOfArticles);
			add(mailCode, item, itemAndColor, ordered.negate(), qty == null ? BigDecimal.ZERO : qty.negate());
		}
	}

	private static boolean sameMailCode(MailCode a, MailCode b) {
		// Mail codes match by ID, and two null mail codes count as the same.
		return a == null ? b == null : b != null && a.getID() == b.getID();
	}
}
