/*
 * Supplies a Swing table of rental quantities: each row is a ProductListPerDistributionPoint, and
 * only the quantity column can be edited. getValueAt reaches the department through the row's
 * distribution point. setValueAt writes an edited quantity back into the row object and marks a
 * stored row for update. getSumRentalQty totals the quantities over all rows.
 */
package obvatia.models.customer;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.Iterator;

/**
 * The rental quantities of a product list line per distribution point: department, distribution
 * point and quantity (edited in place). Rows are ProductListPerDistributionPoint objects; an edited
 * row that is stored already is marked for update.
 */
public class RentalQtysTableModel extends ABSPOTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RentalQtys_Res");

	/**
	 * COLUMN_KEYS and COLUMN_CLASSES are both indexed by column number and follow the order of the
	 * getValueAt switch, so a new column must be added to both arrays and to the switch.
	 */
	private static final String[] COLUMN_KEYS = { "colDepartment", "colDistributionPoint", "colDescription", "colRentalQuantity" };

	private static final Class[] COLUMN_CLASSES = { String.class, String.class, String.class, Integer.class };

	private static final int COL_QUANTITY = 3;

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	@Override
	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	@Override
	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) getObjectAt(row);
		if (plpdp == null) {
			return null;
		}
		DistributionPoint dp = plpdp.getDistributionPoint();
		// The department is null whenever the distribution point is, so the column 0 check covers
		// both.
		Department department = dp == null ? null : dp.getDepartment();
		switch (column) {
		case 0:
			// Number and description are joined by a space: number 12 with a null description
			// gives "12 ".
			return department == null ? null : department.getNumber() + " " + nvl(department.getDescription());
		case 1:
			return dp == null ? null : String.valueOf(dp.getDistributionPointNumber());
		case 2:
			return dp == null ? null : dp.getDescription();
		case COL_QUANTITY:
			return Integer.valueOf(plpdp.getRentalQuantity());
		default:
			return null;
		}
	}

	/**
	 * Turns a null description into an empty string, so the label never shows the text "null".
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == COL_QUANTITY;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) getObjectAt(row);
		if (plpdp == null || column != COL_QUANTITY) {
			return;
		}
		// A null value counts as a quantity of 0.
		int quantity = value == null ? 0 : ((Number) value).intValue();
		// An unchanged quantity returns here, so the row gets no flag, the model is not marked
		// edited and no event fires.
		if (quantity == plpdp.getRentalQuantity()) {
			return;
		}
		plpdp.setRentalQuantity(quantity);
		// Only a row with a positive ID whose flag is not 'I' is marked 'U'; a row flagged 'I'
		// keeps that flag.
		if (plpdp.getID() > 0 && plpdp.getDbFlag() != 'I') {
			plpdp.setDbFlag('U');
		}
		isAnythingEdited = true;
		fireTableRowsUpdated(row, row);
	}

	/**
	 * The sum of the rental quantities of all rows.
	 */
	public int getSumRentalQty() {
		int sum = 0;
		// Sums every row of the data array.
		for (Iterator it = getDataArray().iterator(); it.hasNext();) {
			sum += ((ProductListPerDistributionPoint) it.next()).getRentalQuantity();
		}
		return sum;
	}
}
