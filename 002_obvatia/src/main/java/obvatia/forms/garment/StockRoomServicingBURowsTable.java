/*
 * Keeps the stock room whose servicing business units are listed, fetches them in getCollection
 * and turns each one into a row through the subclass's toRow. An anonymous table model takes its
 * column count, names, types and editability from the abstract methods, and the column model shows
 * only the columns in getShownColumns. Cell edits write into the row lists and mark both the panel
 * and the parent form as changed. Nothing is stored from here.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.Employee;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The business units a stock room serves (StockRoomMgr.getAllStockRoomServicingBUs), one row
 * (an ArrayList) per business unit in the layout JStockRoom.getStockRoomServicingBUsFromTabs
 * reads: always 0 the key and 1 the business unit code; the other positions are given by the
 * subclass (StockRoomBUTable, StockRoomLogisticalSchemeTable), which also says which columns
 * are shown and edited. Edits mark the stock room changed; they are stored with it.
 */
abstract class StockRoomServicingBURowsTable extends JABSTablePanel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	protected final JStockRoom parentForm;
	private StockRoom stockRoom;

	protected StockRoomServicingBURowsTable(JStockRoom parentForm) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		setNoRemoteDataContainer(true);
	}

	/** The business units the stock room serves. */
	public void populate(StockRoom sr) {
		// The stock room is set first so that the reload that follows works on it.
		this.stockRoom = sr;
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		ArrayList rows = new ArrayList();
		// With no stored stock room the list is empty and the server is not asked.
		if (stockRoom == null || stockRoom.getID() <= 0) {
			return rows;
		}
		ArrayList srbus = null;
		try {
			// A failed fetch is handled here and gives an empty list instead of passing an
			// exception to the caller.
			srbus = ProxyAppServer.getInstance().getStockRoomMgr().getAllStockRoomServicingBUs(stockRoom.getID());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		if (srbus != null) {
			for (Object o : srbus) {
				rows.add(toRow((StockRoomServicingBU) o));
			}
		}
		return rows;
	}

	/** The row of a servicing business unit, in the layout of the subclass. */
	protected abstract ArrayList toRow(StockRoomServicingBU srbu);

	/** The model columns shown, in order. */
	protected abstract int[] getShownColumns();

	protected abstract String getColumnTitle(int modelColumn);

	protected abstract Class getColumnType(int modelColumn);

	protected abstract boolean isColumnEditable(int modelColumn);

	protected abstract int getRowSize();

	/**
	 * Rows are never deleted from this panel.
	 */
	public void deleteRecord(long id) throws Exception {
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected static String buCode(StockRoomServicingBU srbu) {
		return srbu.getBusinessUnit() != null ? srbu.getBusinessUnit().getCode() : null;
	}

	protected static String buDescription(StockRoomServicingBU srbu) {
		return srbu.getBusinessUnit() != null ? srbu.getBusinessUnit().getDescription() : null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			public int getColumnCount() {
				return getRowSize();
			}

			public String getColumnName(int col) {
				// the model is used while the panel is built, before the fields of the panel are set
				if (StockRoomServicingBURowsTable.this.res == null) {
					StockRoomServicingBURowsTable.this.res = ABSResourceBundle.getBundle("StockRoom_Res");
				}
				return getColumnTitle(col);
			}

			public Class getColumnClass(int col) {
				return getColumnType(col);
			}

			public long getRowID(int row) {
				ArrayList r = (ArrayList) getObjectAt(row);
				// The row ID is the key at position 0; a missing or non-numeric key gives 0.
				return r != null && r.get(0) instanceof Number ? ((Number) r.get(0)).longValue() : 0;
			}

			public boolean isCellEditable(int row, int col) {
				// A cell is editable only when its column is editable, the access level is 0 and
				// the panel is enabled.
				return isColumnEditable(col) && getAccessLevel() == 0 && StockRoomServicingBURowsTable.this.isEnabled();
			}

			public void setValueAt(Object value, int row, int col) {
				ArrayList r = (ArrayList) getObjectAt(row);
				if (r == null) {
					return;
				}
				// Text entered in an Integer column is parsed, so " 3 " becomes 3. Text that
				// cannot be parsed is dropped, and the cell keeps its value.
				if (getColumnType(col) == Integer.class && value != null && !(value instanceof Integer)) {
					try {
						value = Integer.valueOf(value.toString().trim());
					} catch (NumberFormatException ex) {
						return;
					}
				}
				r.set(col, value);
				// The edit flag and the parent form's changed mark let the edits be saved with the
				// stock room.
				isAnythingEdited = true;
				fireTableRowsUpdated(row, row);
				if (parentForm != null) {
					parentForm.setSomethingChanged(true);
				}
			}

			public Object getValueAt(int row, int col) {
				ArrayList r = (ArrayList) getObjectAt(row);
				// Positions past the end of a row read as null.
				if (r == null || col >= r.size()) {
					return null;
				}
				Object v = r.get(col);
				// An Employee held in a row is shown by its name.
				return v instanceof Employee ? ((Employee) v).getName() : v;
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int c : getShownColumns()) {
			// Each shown column keeps its model index. The description (model column 2) is 180
			// wide and every other column is 80.
			tcm.addColumn(new TableColumn(c, c == 2 ? 180 : 80));
		}
		return tcm;
	}
}
