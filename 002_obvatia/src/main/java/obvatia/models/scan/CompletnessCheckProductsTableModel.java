/*
 * Shows one product per row with its code, its description in the current language and a run of
 * counts. Each row is an ArrayList with the Product at index 0 and an int array at index 1. Column
 * 2 and beyond read that array by position. The constructor flag fixes whether the table has 8 or
 * 11 count columns.
 */
package obvatia.models.scan;

import java.util.ArrayList;

import obvatia.bl.product.Product;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The products expected for the completeness check of a day: per product its code, its
 * description and the number of pieces per column (at inscan, at repair, at rewash, late pieces,
 * assigned, in other stays, at the customer, to be delivered), and with the no-delivery columns
 * three more counts. Each row is [Product, int[] counts] as the server gives it.
 */
public class CompletnessCheckProductsTableModel extends ABSPOTableModel {

	private static final long serialVersionUID = 1L;

	/** The number of count columns without, and with, the no-delivery columns. */
	private static final int COUNT_COLUMNS = 8;
	private static final int COUNT_COLUMNS_NO_DELIVERY = 11;

	/**
	 * Transient, so it is null after deserialization; getColumnName reloads it when that happens.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CompletenessCheck_Res");

	private final boolean showNoDeliveryColumns;

	public CompletnessCheckProductsTableModel(boolean showNoDeliveryColumns) {
		this.showNoDeliveryColumns = showNoDeliveryColumns;
	}

	public int getColumnCount() {
		// Two text columns plus the counts: 10 columns without the no-delivery columns, 13 with
		// them.
		return 2 + (showNoDeliveryColumns ? COUNT_COLUMNS_NO_DELIVERY : COUNT_COLUMNS);
	}

	public String getColumnName(int col) {
		if (res == null) {
			res = ABSResourceBundle.getBundle("CompletenessCheck_Res");
		}
		switch (col) {
		case 0:
			return res.getString("colProduct");
		case 1:
			return res.getString("colDescription");
		case 2:
			return res.getString("colInscan");
		case 3:
			return res.getString("colRepair");
		case 4:
			return res.getString("colRewash");
		case 5:
			return res.getString("colLate");
		case 6:
			return res.getString("colAssigned");
		case 7:
			return res.getString("colOtherStays");
		case 8:
			return res.getString("colAtCustomer");
		case 9:
			return res.getString("colToBeDelivered");
		case 10:
			return res.getString("colNoDelivery");
		case 11:
			return res.getString("colNoDeliveryDepartment");
		case 12:
			return res.getString("colNoDeliveryCOG");
		default:
			return "";
		}
	}

	public Class getColumnClass(int col) {
		// The first two columns are text; every later column is an Integer count.
		return col < 2 ? String.class : Integer.class;
	}

	public Object getValueAt(int row, int col) {
		ArrayList dataRow = (ArrayList) getObjectAt(row);
		if (dataRow == null) {
			return null;
		}
		Product product = (Product) dataRow.get(0);
		switch (col) {
		case 0:
			return product.getCode();
		case 1:
			return product.getDescription(ABSSettings.getCurrentLanguage()) == null ? null
					: product.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
		default:
			// Count column n reads counts[n - 2]; for example, column 5 reads counts[3], the late
			// pieces. A missing array, or one too short for the index, gives null rather than an
			// exception.
			int[] counts = (int[]) dataRow.get(1);
			int index = col - 2;
			return counts == null || index >= counts.length ? null : Integer.valueOf(counts[index]);
		}
	}
}
