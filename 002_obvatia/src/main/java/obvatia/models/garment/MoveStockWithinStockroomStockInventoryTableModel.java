/*
 * Shows one StockQuantity per row and lets the user type the counted quantity, in column 10 only.
 * Product, size and customer cells are read through the reservation per grade and its stock
 * definition per item, and any missing link along that chain makes the cell null. setValueAt
 * stores the typed value on the StockQuantity, sets the edited flag and redraws that row.
 */
package obvatia.models.garment;

import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.util.ABSResourceBundle;

/**
 * The stock of a stock room location that can be moved within the stock room: a StockQuantity per
 * row (product, size, grade and customer of its reservation, the quantities on the location). The
 * counted quantity is the one edited: the number of non unique items to move; the scanned quantity
 * counts the unique items scanned for the row.
 */
public class MoveStockWithinStockroomStockInventoryTableModel extends StockQuantityTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");

	/**
	 * Index of the only editable column; isCellEditable, getValueAt and setValueAt all rely on it
	 * matching the position of colQtyCounted in COLUMN_KEYS.
	 */
	public static final int COL_QTY_COUNTED = 10;

	private static final String[] COLUMN_KEYS = { "colProductCode", "colProductDescription", "colSizeCode",
			"colSizeDescription", "colGrade", "colCustomer", "colCustomerOwned", "colQtyUnique",
			"colQtyUniqueWithModifications", "colQtyNonUnique", "colQtyCounted", "colQtyScanned" };

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	@Override
	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	@Override
	public Class getColumnClass(int column) {
		if (column == 6) {
			return Boolean.class;
		}
		// Column 6 is the customer-owned flag. Columns 5 and 7 to 11 are numbers (the customer
		// number and the quantities), and the rest are text; for example, column 3 gives String.
		return column == 5 || column >= 7 ? Long.class : String.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == COL_QTY_COUNTED;
	}

	public Object getValueAt(int row, int column) {
		StockQuantity sq = (StockQuantity) getObjectAt(row);
		if (sq == null) {
			return null;
		}
		StockReservationPerGrade srg = sq.getStockReservationPerGrade();
		StockDefinitionPerItem sdi = srg == null ? null : srg.getStockDefinitionPerItem();
		switch (column) {
			case 0:
				return sdi == null || sdi.getProduct() == null ? null : sdi.getProduct().getCode();
			case 1:
				return sdi == null ? null : MoveStockWithinStockroomScannedItemsTableModel.description(sdi.getProduct());
			case 2:
				return sdi == null || sdi.getSizeDefinition() == null ? null : sdi.getSizeDefinition().getCode();
			case 3:
				return sdi == null ? null : MoveStockWithinStockroomScannedItemsTableModel.description(sdi.getSizeDefinition());
			case 4:
				return srg == null || srg.getQualityGrade() == null ? null : srg.getQualityGrade().getCode();
			case 5:
				return sdi == null || sdi.getCustomer() == null ? null : Long.valueOf(sdi.getCustomer().getNumber());
			case 6:
				// A row without a stock definition shows as not customer owned rather than as an
				// empty cell.
				return Boolean.valueOf(sdi != null && sdi.isCustomerOwned());
			case 7:
				return Long.valueOf(sq.getQtyUnique());
			case 8:
				return Long.valueOf(sq.getQtyUniqueWithModifications());
			case 9:
				return Long.valueOf(sq.getQtyNonUnique());
			case 10:
				// The counted quantity is returned as stored, so it is null once it has been
				// cleared.
				return sq.getQtyCounted();
			case 11:
				return sq.getQtyScanned();
			default:
				return null;
		}
	}

	/**
	 * The counted quantity typed in the row (empty: none).
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		StockQuantity sq = (StockQuantity) getObjectAt(row);
		// Ignores missing rows and any column but the counted one.
		if (sq == null || column != COL_QTY_COUNTED) {
			return;
		}
		// Any Number is stored as its long value, so 4.7 becomes 4; anything else, such as an
		// empty cell or text, clears it to null.
		sq.setQtyCounted(value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null);
		isAnythingEdited = true;
		fireTableRowsUpdated(row, row);
	}
}
