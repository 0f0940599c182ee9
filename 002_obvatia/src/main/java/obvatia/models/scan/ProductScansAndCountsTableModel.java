/*
 * Shows the scans and counts of one distribution point per product, one ScanAndCount per row. The
 * product, its finishing method and its id are read through the row's ProductListPerCustomer. When
 * that list or its product is missing, those columns are empty. The count and scan columns come
 * from the ScanAndCount itself, and the two difference columns are computed on every read instead
 * of being stored.
 */
package obvatia.models.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanAndCount;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Scans and counts of one distribution point per product: counted and scanned in and out, and the
 * differences between counts and scans.
 */
public class ProductScansAndCountsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");

	private static final String[] COLUMN_KEYS = {"colProductCode", "colProductDescription", "colFinishingMethod",
			"colProductID", "colCountsIn", "colUniquePoolItem", "colScansIn", "colCountsOut", "colScansOut",
			"colScansOutAndIn", "colDifferenceIn", "colDifferenceOut"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, Long.class, Long.class,
			Boolean.class, Long.class, Long.class, Long.class, Long.class, Long.class, Long.class};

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
		ScanAndCount o = (ScanAndCount) getObjectAt(row);
		if (o == null) {
			return null;
		}
		ProductListPerCustomer plpc = o.getProductListPerCustomer();
		switch (column) {
		case 0:
			return (plpc == null || plpc.getProduct() == null) ? null : plpc.getProduct().getCode();
		case 1:
			if (plpc == null || plpc.getProduct() == null) {
				return null;
			}
			// The description in the current language is used when there is one; otherwise the
			// product's own description is shown.
			DescriptionObject d = plpc.getProduct().getDescription(ABSSettings.getCurrentLanguage());
			return d == null ? plpc.getProduct().getDescription() : d.getDescription();
		case 2:
			return (plpc == null || plpc.getFinishingMethod() == null) ? null : plpc.getFinishingMethod().getCode();
		case 3:
			return (plpc == null || plpc.getProduct() == null) ? null : Long.valueOf(plpc.getProduct().getID());
		case 4:
			return Long.valueOf(o.getCountsIN());
		case 5:
			return Boolean.valueOf(o.isProductUniquePoolItem());
		case 6:
			return Long.valueOf(o.getScansIN());
		case 7:
			return Long.valueOf(o.getCountsOUT());
		case 8:
			return Long.valueOf(o.getScansOUT());
		case 9:
			return Long.valueOf(o.getScansOUTandIn());
		case 10:
			// Counted in minus scanned in: 10 counted and 8 scanned give 2. More scans than counts
			// give a negative number.
			return Long.valueOf(o.getCountsIN() - o.getScansIN());
		case 11:
			// The same for the outgoing side: counted out minus scanned out.
			return Long.valueOf(o.getCountsOUT() - o.getScansOUT());
		default:
			return null;
		}
	}
}
