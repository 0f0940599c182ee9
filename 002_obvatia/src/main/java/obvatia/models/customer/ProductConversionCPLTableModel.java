/*
 * Lists the ProductConversionCPL rows of one conversion. Six columns are read from each row's
 * ProductListPerDistributionPoint and three are held on the row itself. Only those three can be
 * edited, and setCellsEditable can switch editing off for the whole table.
 * existsProductConversionCPLToBeConverted scans the model's data list for any row marked to
 * convert.
 */
package obvatia.models.customer;

import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The product lists per distribution point (CPLs) of a product conversion of OR/pack or linen products:
 * distribution point, product, size and finishing method of the list, whether it is converted, its new
 * rental quantity and a remark; the last three are edited in the grid.
 */
public class ProductConversionCPLTableModel extends ABSPOTableModel {

	/**
	 * Static, so the bundle is resolved once when the class loads and is shared by every instance.
	 */
	static ABSResourceBundle res = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

	/**
	 * Public so callers can refer to the editable columns; the values must equal the positions of
	 * colConvert, colNewRentalQuantity and colRemark in COLUMN_KEYS.
	 */
	public static final int COL_CONVERT = 6;
	public static final int COL_NEW_RENTAL_QUANTITY = 7;
	public static final int COL_REMARK = 8;

	private static final String[] COLUMN_KEYS = {"colDistributionPointNumber", "colDistributionPoint", "colProduct", "colSize",
			"colFinishingMethod", "colRentalQuantity", "colConvert", "colNewRentalQuantity", "colRemark"};

	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class, String.class, String.class, Integer.class,
			Boolean.class, Integer.class, String.class};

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
		ProductConversionCPL cpl = (ProductConversionCPL) getObjectAt(row);
		if (cpl == null) {
			return null;
		}
		ProductListPerDistributionPoint plpdp = cpl.getProductListPerDistributionPoint();
		// Each column checks plpdp and then the nested object, so a row without a list, or a list
		// without a point, product, size or method, gives an empty cell instead of a
		// NullPointerException.
		switch (column) {
		case 0:
			return plpdp == null || plpdp.getDistributionPoint() == null ? null
					: Long.valueOf(plpdp.getDistributionPoint().getDistributionPointNumber());
		case 1:
			return plpdp == null || plpdp.getDistributionPoint() == null ? null : plpdp.getDistributionPoint().getDescription();
		case 2:
			return plpdp == null || plpdp.getProduct() == null ? null : plpdp.getProduct().getCode();
		case 3:
			return plpdp == null || plpdp.getSizeDefinition() == null ? null : plpdp.getSizeDefinition().getCode();
		case 4:
			return plpdp == null || plpdp.getFinishingMethod() == null ? null : plpdp.getFinishingMethod().getCode();
		case 5:
			return plpdp == null ? null : Integer.valueOf(plpdp.getRentalQuantity());
		case COL_CONVERT:
			return Boolean.valueOf(cpl.isConvertProducts());
		case COL_NEW_RENTAL_QUANTITY:
			return Integer.valueOf(cpl.getNewRentalQuantity());
		case COL_REMARK:
			return cpl.getRemark();
		default:
			return null;
		}
	}

	/** Whether the conversion may still be changed (its lines are edited in the table). */
	private boolean cellsEditable = true;

	public void setCellsEditable(boolean cellsEditable) {
		this.cellsEditable = cellsEditable;
	}

	public boolean isCellEditable(int row, int column) {
		// With cellsEditable false, not even the three edit columns can be edited; it starts true.
		return cellsEditable && (column == COL_CONVERT || column == COL_NEW_RENTAL_QUANTITY || column == COL_REMARK);
	}

	public void setValueAt(Object value, int row, int column) {
		ProductConversionCPL cpl = (ProductConversionCPL) getObjectAt(row);
		if (cpl == null) {
			return;
		}
		switch (column) {
		case COL_CONVERT:
			// Only Boolean.TRUE turns conversion on; null or any other value turns it off.
			cpl.setConvertProducts(Boolean.TRUE.equals(value));
			break;
		case COL_NEW_RENTAL_QUANTITY:
			// A value that is not a Number, such as a cleared cell, stores 0.
			cpl.setNewRentalQuantity(value instanceof Number ? ((Number) value).intValue() : 0);
			break;
		case COL_REMARK:
			cpl.setRemark(value == null ? null : value.toString());
			break;
		default:
			return;
		}
		// No edited flag or row flag is set here; listeners hear only about this one cell.
		fireTableCellUpdated(row, column);
	}

	/**
	 * @return true when at least one list is to be converted
	 */
	public boolean existsProductConversionCPLToBeConverted() {
		ArrayList data = getDataArray();
		// Without a data list nothing can be converted.
		if (data == null) {
			return false;
		}
		for (Iterator it = data.iterator(); it.hasNext();) {
			// Stops at the first row marked to convert; every element must be a
			// ProductConversionCPL or the cast throws.
			if (((ProductConversionCPL) it.next()).isConvertProducts()) {
				return true;
			}
		}
		return false;
	}
}
