/*
 * Lists the CleanroomBatchContent items of a treatment batch, eleven columns per item. Most values
 * come from the item's unique item, which may be missing, so those cases check the unique item and
 * the object under it before reading a code. The flags column is built by flagCodes, and the scan
 * columns read the timestamps of the inscan and outscan records.
 */
package obvatia.models.ors;

import java.sql.Timestamp;

import obvatia.bl.garment.Flag;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The items of a treatment batch: ID code, product, size, customer, container, weight, active
 * flags (column 7), inscan and outscan and workstation (the content is read without the charge
 * number of its sterilization run, so the grid has no column 11 to filter on).
 */
public class TreatmentBatchControlDetailsTableModel extends ABSPOTableModel {

	private static final String[] COLUMN_KEYS = {"colIdCode", "colProductCode", "colProductDescription", "colSize", "colCustomer", "colContainer", "colWeight", "colFlags", "colInscan", "colOutscan", "colWorkstation"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, Double.class, String.class, Timestamp.class, Timestamp.class, String.class};

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");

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
		CleanroomBatchContent o = (CleanroomBatchContent) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getUniqueItem() == null ? null : o.getUniqueItem().getPrimaryID();
		case 1:
			return o.getUniqueItem() == null || o.getUniqueItem().getProduct() == null ? null : o.getUniqueItem().getProduct().getCode();
		case 2:
			return o.getUniqueItem() == null || o.getUniqueItem().getProduct() == null ? null : o.getUniqueItem().getProduct().getDescription();
		case 3:
			return o.getUniqueItem() == null || o.getUniqueItem().getSizeDefinition() == null ? null : o.getUniqueItem().getSizeDefinition().getCode();
		case 4:
			// The customer shows as number and name joined by a space, so customer 1024 named Ward
			// B gives "1024 Ward B".
			return o.getUniqueItem() == null || o.getUniqueItem().getCustomer() == null ? null : o.getUniqueItem().getCustomer().getNumber() + " " + o.getUniqueItem().getCustomer().getName();
		case 5:
			return o.getCustomerContainer();
		case 6:
			// The product weight is boxed as Double to match index 6 of COLUMN_CLASSES.
			return Double.valueOf(o.getProductWeight());
		case 7:
			return flagCodes(o);
		case 8:
			// A content without an inscan record, or without an outscan record in the next column,
			// shows an empty time cell.
			return o.getInscanRecord() == null ? null : o.getInscanRecord().getScanTimestamp();
		case 9:
			return o.getOutscanRecord() == null ? null : o.getOutscanRecord().getScanTimestamp();
		case 10:
			return o.getScanningWorkstation() == null ? null : o.getScanningWorkstation().getCode();
		default:
			return null;
		}
	}

	/** The codes of the active flags of the item of the row, separated by commas. */
	private static String flagCodes(CleanroomBatchContent o) {
		// With no unique item or no flag collection the result is null, an empty cell. A
		// collection that holds no Flag gives an empty text instead.
		if (o.getUniqueItem() == null || o.getUniqueItem().getAllUniqueItemActiveFlags() == null) {
			return null;
		}
		StringBuilder codes = new StringBuilder();
		for (Object flag : o.getUniqueItem().getAllUniqueItemActiveFlags()) {
			// Entries that are not Flag objects are skipped, so they add neither a code nor a
			// comma.
			if (flag instanceof Flag) {
				// The separator goes before every code but the first, so flags A, B and C give "A,
				// B, C" with no trailing comma.
				codes.append(codes.length() == 0 ? "" : ", ").append(((Flag) flag).getCode());
			}
		}
		return codes.toString();
	}
}
