/*
 * Shows the scan history of a unique item in nine read-only columns, one Scan per row. Headers and
 * column classes come from arrays indexed like the switch in getValueAt, and every column except
 * the timestamp is text. Any linked object (transaction type, customer, product, size, status,
 * stay, route) may be missing; its cell is then left empty instead of failing.
 */
package obvatia.models.scan;

import obvatia.bl.scan.Scan;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Scans of a unique item: when, what, where and for whom.
 */
public class ScanTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private static final String[] COLUMN_KEYS = {"colScanTimestamp", "colTransactionType", "colScanStation", "colCustomer", "colProduct",
			"colSize", "colStatus", "colStay", "colRoute"};

	private static final Class[] COLUMN_CLASSES = {java.sql.Timestamp.class, String.class, String.class, String.class, String.class,
			String.class, String.class, String.class, String.class};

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
		Scan o = (Scan) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getScanTimestamp();
		case 1:
			return o.getTransactionType() == null ? null : o.getTransactionType().getFactoryDescription();
		case 2:
			return o.getScanStation();
		case 3:
			// Customer and route each combine their number with their name or description,
			// separated by a space.
			return o.getCustomerLink() == null ? null : o.getCustomerLink().getCustomerNumber() + " " + o.getCustomerLink().getName();
		case 4:
			return o.getProductLink() == null ? null : o.getProductLink().getCode();
		case 5:
			return o.getSizeDefinitionLink() == null ? null : o.getSizeDefinitionLink().getCode();
		case 6:
			return o.getStatus() == null ? null : o.getStatus().getCode();
		case 7:
			// The stay shows its description in the current language. There is nothing to show
			// when there is no stay or no description for that language.
			return o.getStay() == null || o.getStay().getDescription(ABSSettings.getCurrentLanguage()) == null ? null
					: o.getStay().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
		case 8:
			return o.getRoute() == null ? null : o.getRoute().getRouteNumber() + " " + o.getRoute().getDescription();
		default:
			return null;
		}
	}
}
