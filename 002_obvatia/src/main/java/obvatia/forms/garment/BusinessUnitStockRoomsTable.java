/*
 * Table panel for the stock rooms that serve a business unit, filled from a list the caller passes
 * in rather than from a query. Cells from priority on can be edited at access level 0. An edit
 * writes straight into the StockRoomServicingBU, flags it for update unless it is new, and marks
 * both the table and the parent presentation object as changed, so saving is left to the parent.
 * Deleting rows is set not to go to the database.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The stock rooms that serve a business unit (a StockRoomServicingBU per row): code, name,
 * priority, purchase stock room, service days and purchase order delivery term. The rows are the
 * business unit's own list, saved with it; a changed row is marked for update.
 */
public class BusinessUnitStockRoomsTable extends JABSTablePanel {

	private transient ABSResourceBundle res;

	private static final String[] COLUMN_KEYS = { "colStockroomCode", "colStockroomName", "colPriority",
			"colPurchaseStockroom", "colServiceDays", "colPODeliveryTerm" };

	public BusinessUnitStockRoomsTable(JABSPresentationObject parent) {
		super(false, 0);
		setTitle(getRes().getString("lblStockrooms"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
	}

	/**
	 * res is transient, so the bundle is read again whenever the field is null; the constructor
	 * also gets it through here.
	 */
	private ABSResourceBundle getRes() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("BusinessUnit_Res");
		}
		return res;
	}

	/** Shows the stock rooms of the business unit. */
	public void populate(ArrayList rows) {
		// null gives an empty table; otherwise the list given becomes the table's data, and then
		// the counter and buttons are refreshed.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ABSPOTableModel() {
			public int getColumnCount() {
				return COLUMN_KEYS.length;
			}

			public String getColumnName(int column) {
				return getRes().getString(COLUMN_KEYS[column]);
			}

			public Class getColumnClass(int column) {
				switch (column) {
					case 2:
					case 4:
					case 5:
						return Integer.class;
					case 3:
						return Boolean.class;
					default:
						return String.class;
				}
			}

			public boolean isCellEditable(int row, int column) {
				// Code and name (columns 0 and 1) are never editable; columns 2 to 5 are editable
				// only at access level 0.
				return column >= 2 && getAccessLevel() == 0;
			}

			public Object getValueAt(int row, int column) {
				StockRoomServicingBU sr = (StockRoomServicingBU) getObjectAt(row);
				if (sr == null) {
					return null;
				}
				switch (column) {
					case 0:
						return sr.getCode();
					case 1:
						return sr.getName();
					case 2:
						return Integer.valueOf(sr.getPriority());
					case 3:
						return Boolean.valueOf(sr.isPurchaseStockroom());
					case 4:
						return Integer.valueOf(sr.getServiceDays());
					case 5:
						return Integer.valueOf(sr.getPoDeliveryTerm());
					default:
						return null;
				}
			}

			public void setValueAt(Object value, int row, int column) {
				StockRoomServicingBU sr = (StockRoomServicingBU) getObjectAt(row);
				// A null value changes nothing and does not mark the row.
				if (sr == null || value == null) {
					return;
				}
				if (column == 3) {
					sr.setPurchaseStockroom(Boolean.TRUE.equals(value));
				} else {
					int v;
					try {
						// Numbers are used as they are and text is trimmed and parsed, so " 3 "
						// gives 3, while "x" leaves the row unchanged and unmarked.
						v = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
					} catch (NumberFormatException ex) {
						return;
					}
					if (column == 2) {
						sr.setPriority(v);
					} else if (column == 4) {
						sr.setServiceDays(v);
					} else if (column == 5) {
						sr.setPoDeliveryTerm(v);
					}
				}
				// a row read from the database is stored again, a new one stays an insert
				if (sr.getDbFlag() != 'I') {
					sr.setDbFlag('U');
				}
				// Marks the table as edited and repaints only this row.
				isAnythingEdited = true;
				fireTableRowsUpdated(row, row);
				if (getParentPresentationObject() != null) {
					getParentPresentationObject().setSomethingChanged(true);
				}
			}
		};
	}

	protected TableColumnModel initTableColumnModel() {
		// The widths follow the column order of COLUMN_KEYS, with the name column widest.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 80));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(5, 80));
		return tcm;
	}
}
