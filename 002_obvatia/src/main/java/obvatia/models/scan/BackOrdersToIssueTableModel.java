/*
 * Lists work order lines in an eight-column table. It reads product, size and quantities from each
 * WorkOrderLine, and the product description in the current language.
 */
package obvatia.models.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;

/**
 * Work order lines with items prepared to issue (back orders, reservations): product, size and the
 * quantities of the line.
 */
public class BackOrdersToIssueTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrder_Res");

	private static final String[] COLUMN_KEYS = {"colProductCode", "colProductDescription", "colSize",
			"colQuantityOrdered", "colQuantityFilled", "colQuantityCancelled", "colQuantityPrepared", "colExpectedDate"};

	/**
	 * Index-aligned with COLUMN_KEYS; the prepared quantity is Long while the other quantities are
	 * Integer, matching the boxing in getValueAt.
	 */
	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, Integer.class,
			Integer.class, Integer.class, Long.class, Date.class};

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
		WorkOrderLine o = (WorkOrderLine) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// The product and size columns are null when the line has no product or no size
			// definition.
			return o.getProduct() == null ? null : o.getProduct().getCode();
		case 1:
			if (o.getProduct() == null) {
				return null;
			}
			// Falls back to the product's plain description when none exists for the current
			// language.
			DescriptionObject d = o.getProduct().getDescription(ABSSettings.getCurrentLanguage());
			return d == null ? o.getProduct().getDescription() : d.getDescription();
		case 2:
			return o.getSizeDefinition() == null ? null : o.getSizeDefinition().getCode();
		case 3:
			return Integer.valueOf(o.getQuantityOrdered());
		case 4:
			return Integer.valueOf(o.getQuantityFilled());
		case 5:
			return Integer.valueOf(o.getQuantityCancelled());
		case 6:
			// The prepared quantity is boxed as Long, the class declared for column 6.
			return Long.valueOf(o.getQtyPrepared());
		case 7:
			return o.getExpectedDate();
		default:
			return null;
		}
	}
}
