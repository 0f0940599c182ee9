/*
 * Shows one scanned UniqueItem per row in a read-only table of six columns whose headers come from
 * COLUMN_KEYS. Every cell walks from the item to a linked object and returns null when that object
 * is absent. The static description helper is also used by the stock inventory model of the same
 * form.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.scan.UniqueItem;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The unique items scanned to be moved within a stock room: a UniqueItem per row, shown with its
 * ID code, product, size, grade and customer.
 */
public class MoveStockWithinStockroomScannedItemsTableModel extends ABSPOTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");

	private static final String[] COLUMN_KEYS = { "colIDCode", "colProductCode", "colProductDescription",
			"colSizeCode", "colGrade", "colCustomer" };

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	@Override
	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	@Override
	public Class getColumnClass(int column) {
		// Only the customer column holds a number, the customer number as Long; all other columns
		// are codes or text.
		return column == 5 ? Long.class : String.class;
	}

	public Object getValueAt(int row, int column) {
		UniqueItem ui = (UniqueItem) getObjectAt(row);
		if (ui == null) {
			return null;
		}
		switch (column) {
			case 0:
				return ui.getPrimaryID();
			case 1:
				return ui.getProduct() == null ? null : ui.getProduct().getCode();
			case 2:
				return description(ui.getProduct());
			case 3:
				return ui.getSizeDefinition() == null ? null : ui.getSizeDefinition().getCode();
			case 4:
				// Null when either the fixed info or its quality grade is missing.
				return ui.getUniqueItemFixedInfo() == null || ui.getUniqueItemFixedInfo().getQualityGrade() == null ? null
						: ui.getUniqueItemFixedInfo().getQualityGrade().getCode();
			case 5:
				return ui.getCustomer() == null ? null : Long.valueOf(ui.getCustomer().getNumber());
			default:
				return null;
		}
	}

	/**
	 * The description in the language of the user, else the one the object carries.
	 */
	static String description(PersistentObjectDesc obj) {
		// A null object gives null, so callers may pass a product or size that is missing.
		if (obj == null) {
			return null;
		}
		DescriptionObject d = obj.getDescription(ABSSettings.getCurrentLanguage());
		return d != null ? d.getDescription() : obj.getDescription();
	}
}
