/*
 * Shows the count lines of a cleanroom batch, one CleanroomBatchCountContent per row. The customer
 * and the delivery date are not on the line itself but are reached through its cleanroom batch
 * customer. Product, size and finishing are shown by their codes. Header keys, column classes and
 * switch cases share the same index.
 */
package obvatia.models.ors;

import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Counted content of a cleanroom batch, one row per count line: customer, product, size,
 * finishing, customer container, quantity and delivery date.
 */
public class CleanroomBatchCountContentTableModel extends ABSPOTableModel {

	private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colProduct", "colSize", "colFinMethod", "colContainer", "colQuantity", "colDeliveryDate"};

	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class, String.class, String.class, String.class, Integer.class, java.util.Date.class};

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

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
		CleanroomBatchCountContent o = (CleanroomBatchCountContent) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// The number is reached through the batch customer, its distribution point, its
			// department and its customer. Each of these links must be set, as none is checked
			// here.
			return Long.valueOf(o.getCleanroomBatchCustomer().getDistributionPoint().getDepartment().getCustomer().getNumber());
		case 1:
			return o.getCleanroomBatchCustomer().getDistributionPoint().getDepartment().getCustomer().getName();
		case 2:
			return o.getProductLink().getCode();
		case 3:
			return o.getSizeDefinitionLink().getCode();
		case 4:
			return o.getFinishingMethod().getCode();
		case 5:
			return o.getCustomerContainer();
		case 6:
			return Integer.valueOf(o.getQuantity());
		case 7:
			// The delivery date belongs to the batch customer, so all lines that share one batch
			// customer show the same date.
			return o.getCleanroomBatchCustomer().getDeliveryDate();
		default:
			return null;
		}
	}
}
