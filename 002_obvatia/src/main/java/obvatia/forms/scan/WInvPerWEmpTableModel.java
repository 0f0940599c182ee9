/*
 * Turns each WearerInventory row into eight columns for the wearer inventory table: product code
 * and description, size, finishing method and four counts. Column names are looked up in the
 * resource bundle by the keys in COLUMN_KEYS, and values are read fresh from the row object on
 * every call.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The wearer inventory of one wearer employment: per product and size the maximum and the
 * circulating inventory, and how many items can still be issued.
 */
public class WInvPerWEmpTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/** The wearer employment the inventory rows belong to. */
	public WearerEmployment wearerEmployment;

	/**
	 * COLUMN_KEYS and COLUMN_CLASSES are paired by index and must stay the same length; the column
	 * count is taken from the keys.
	 */
	private static final String[] COLUMN_KEYS = {"colProductCode", "colProductDescription", "colSize",
			"colFinishingMethod", "colMaxInventory", "colCircInventory", "colToIssue", "colChangesPerWeek"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
			Integer.class, Integer.class, Integer.class, Integer.class};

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
		WearerInventory o = (WearerInventory) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getProduct() == null ? null : o.getProduct().getCode();
		case 1:
			if (o.getProduct() == null) {
				return null;
			}
			// The description in the current language is preferred; without one the product's
			// plain description is shown.
			DescriptionObject d = o.getProduct().getDescription(ABSSettings.getCurrentLanguage());
			return d == null ? o.getProduct().getDescription() : d.getDescription();
		case 2:
			return o.getSizeDefinition() == null ? null : o.getSizeDefinition().getCode();
		case 3:
			return o.getFinishingMethod() == null ? null : o.getFinishingMethod().getCode();
		case 4:
			return Integer.valueOf(o.getMaxInventory());
		case 5:
			return Integer.valueOf(o.getCircInventory());
		case 6:
			// Quantity still to issue, never negative: maximum 5 and circulating 3 gives 2, while
			// maximum 5 and circulating 7 gives 0 rather than -2.
			return Integer.valueOf(Math.max(0, o.getMaxInventory() - o.getCircInventory()));
		case 7:
			return Integer.valueOf(o.getChangesPerWeek());
		default:
			return null;
		}
	}
}
