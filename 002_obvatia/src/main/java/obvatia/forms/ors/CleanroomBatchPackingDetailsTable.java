/*
 * Shows the contents of one cleanroom batch, row by row, and lets the user type only the
 * counted-out number. Typing recomputes the difference of the row in the model, which fires a
 * single-row update; the listener set up in the constructor turns that update into a call to one
 * of two empty hooks meant for subclasses. actionSave sends all rows to the server, and
 * checkMaxCellEditorValue counts the rows that are still off.
 */
package obvatia.forms.ors;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * The contents of a cleanroom batch being packed, per customer, product and size: counted and
 * scanned in and out and the difference. The number counted out can be typed; saving stores the
 * clean counts. The hooks tell whether a typed number left a difference.
 */
public class CleanroomBatchPackingDetailsTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Both indexes must match the positions of colCountOut and colDiff in COLUMN_KEYS and the
	 * matching cases in getValueAt.
	 */
	static final int COUNT_OUT_COLUMN = 14;
	static final int DIFF_COLUMN = 15;

	/**
	 * The batch whose contents are loaded and saved; it is fixed for the life of the table.
	 */
	private final DTOCleanroomBatch cleanroomBatch;

	public CleanroomBatchPackingDetailsTable(DTOCleanroomBatch cleanroomBatch) {
		super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
		this.cleanroomBatch = cleanroomBatch;
		setDelFromDatabase(false);
		getTableModel().addTableModelListener(e -> {
			// Only a one-row UPDATE, such as the one setValueAt fires, calls a hook; a whole-table
			// change whose last row differs from its first is ignored, and the row-count check
			// skips an index that is no longer in the model.
			if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0 && e.getFirstRow() == e.getLastRow()
					&& e.getFirstRow() < getTableModel().getRowCount()) {
				DTOCleanroomBatchDetails row = (DTOCleanroomBatchDetails) getTableModel().getObjectAt(e.getFirstRow());
				// A missing row is treated like a zero difference.
				if (row != null && row.getDiff() != 0) {
					handleDiffNotZero();
				} else {
					handleDiffZero();
				}
			}
		});
	}

	/** A typed number left a difference on its row. */
	protected void handleDiffNotZero() {
	}

	/** A typed number left no difference on its row. */
	protected void handleDiffZero() {
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return new ArrayList(ProxyAppServer.getInstance().getOrsMgr().getCleanroomBatchViewContents(cleanroomBatch.getID(), true));
	}

	/** Stores the numbers counted out (the batch status stays). */
	public boolean actionSave() {
		try {
			// An edit still open in a cell is committed first, so the number being typed reaches
			// setValueAt and the data array before the array is sent.
			if (getTable().isEditing()) {
				getTable().getCellEditor().stopCellEditing();
			}
			ProxyAppServer.getInstance().getOrsMgr().updateCleanCountsForCleanroomBatch(cleanroomBatch.getID(), getTableModel().getDataArray(), false);
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/** The number of rows that still have a difference (0: the batch is complete). */
	public int checkMaxCellEditorValue() {
		int rows = 0;
		// Negative and positive differences both count; for example, diffs 0, -2 and 3 return 2.
		for (Object o : getTableModel().getDataArray()) {
			if (((DTOCleanroomBatchDetails) o).getDiff() != 0) {
				rows++;
			}
		}
		return rows;
	}

	protected IABSTableModel initTableModel() {
		return new CleanroomBatchPackingDetailsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			// Columns 1 (customer name) and 7 (product description) get a width of 150, and every
			// other column gets 80.
			tcm.addColumn(new TableColumn(i, i == 1 || i == 7 ? 150 : 80));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the numbers are typed in the table
		return null;
	}

	static class CleanroomBatchPackingDetailsTableModel extends ABSPOTableModel {

		private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colDepartmentNo", "colConsPointNo", "colRouteNumber", "colCustomerContainer", "colProductCode", "colProductDescription", "colSizeCode", "colFinishingMethodCode", "colIdCode", "colCountIn", "colScanIn", "colScanOut", "colCountOut", "colDiff", "colSterilizationRequired"};

		/**
		 * Must have one entry per key, because the column count comes from COLUMN_KEYS while
		 * getColumnClass indexes this array directly.
		 */
		private static final Class[] COLUMN_CLASSES = {Long.class, String.class, Integer.class, Integer.class, Integer.class, String.class, String.class, String.class, String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Boolean.class};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return COLUMN_CLASSES[column];
		}

		public Object getValueAt(int row, int column) {
			DTOCleanroomBatchDetails o = (DTOCleanroomBatchDetails) getObjectAt(row);
			if (o == null) {
				return null;
			}
			switch (column) {
			case 0:
				return Long.valueOf(o.getCustomerNumber());
			case 1:
				return o.getCustomerName();
			case 2:
				return Integer.valueOf(o.getDepartmentNo());
			case 3:
				return Integer.valueOf(o.getConsPointNo());
			case 4:
				return Integer.valueOf(o.getRouteNumber());
			case 5:
				return o.getCustomerContainer();
			case 6:
				return o.getProductCode();
			case 7:
				return o.getProductDescription();
			case 8:
				return o.getSizeCode();
			case 9:
				return o.getFinishingMethodCode();
			case 10:
				return o.getIdCode();
			case 11:
				return Integer.valueOf(o.getCountIn());
			case 12:
				return Integer.valueOf(o.getScanIn());
			case 13:
				return Integer.valueOf(o.getScanOut());
			case 14:
				return Integer.valueOf(o.getCountOut());
			case 15:
				return Integer.valueOf(o.getDiff());
			case 16:
				return Boolean.valueOf(o.isSterilizationRequired());
			default:
				return null;
			}
		}
	
		/** The number counted out can be typed. */
		public boolean isCellEditable(int row, int column) {
			return column == COUNT_OUT_COLUMN;
		}

		/** A number counted out changes the difference of the row. */
		public void setValueAt(Object value, int row, int column) {
			DTOCleanroomBatchDetails o = (DTOCleanroomBatchDetails) getObjectAt(row);
			// A value that is not a Number, such as null, leaves the row unchanged, as does an
			// edit of any other column.
			if (o == null || column != COUNT_OUT_COLUMN || !(value instanceof Number)) {
				return;
			}
			o.setCountOut(((Number) value).intValue());
			// The difference is countIn + scanIn - scanOut - countOut; for example, 10 + 4 - 6 - 8
			// = 0, so the listener then calls handleDiffZero.
			o.setDiff(o.getCountIn() + o.getScanIn() - o.getScanOut() - o.getCountOut());
			// Firing exactly this one row is what the constructor's listener waits for.
			fireTableRowsUpdated(row, row);
		}
	}
}
