/*
 * Lists cleanroom batches for packing from DTOCleanroomBatch rows. getValueAt returns the DTO's
 * fields by column index, and it joins the three list columns (containers, routes, delivery dates)
 * into one comma-separated text each. Header keys from the CleanRoomBatchPacking_Res bundle,
 * column classes and switch cases share their index.
 */
package obvatia.models.ors;

import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Cleanroom batches to pack: number, creation, plant department, washing process, pieces, weight,
 * containers, routes, delivery dates, when they left the clean room and the remark.
 */
public class CleanroomBatchPackingTableModel extends ABSPOTableModel {

	private static final String[] COLUMN_KEYS = {"colBatchNumber", "colCreationDate", "colPlantDepartment", "colWashingProcess", "colQuantity", "colWeight", "colContainers", "colRoutes", "colDeliveryDates", "colOutOfCleanroomDate", "colRemark"};

	/**
	 * The Timestamp entries at 1 and 9 and the String entries at 6 to 8 must match what the cases
	 * return; the joined list columns are text, not lists.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, java.sql.Timestamp.class, String.class, String.class, Long.class, Double.class, String.class, String.class, String.class, java.sql.Timestamp.class, String.class};

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");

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
		DTOCleanroomBatch o = (DTOCleanroomBatch) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getBatchNumber());
		case 1:
			return o.getCreationDate();
		case 2:
			return o.getPlantDepartmentCode();
		case 3:
			return o.getWashingProcessDescription();
		case 4:
			return Long.valueOf(o.getBatchQuantity());
		case 5:
			return Double.valueOf(o.getBatchWeight());
		// A null list gives an empty text, and null entries are dropped before the join, so
		// containers A1, null and B2 show as "A1, B2".
		case 6:
			// content without a container has none to show
			return String.join(", ", o.getCustomerContainerNumberList() == null ? java.util.Collections.<String>emptyList() : o.getCustomerContainerNumberList().stream().filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList()));
		case 7:
			// Route numbers go through String.valueOf before the join, so routes 3 and 12 show as
			// "3, 12", and a null list gives an empty text.
			return String.join(", ", o.getRouteNumberList() == null ? java.util.Collections.<String>emptyList() : o.getRouteNumberList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		case 8:
			// Delivery dates are joined the same way. Each date appears in the form String.valueOf
			// gives for its element, so the text follows the element's toString and no date format
			// is applied here.
			return String.join(", ", o.getDeliveryDateList() == null ? java.util.Collections.<String>emptyList() : o.getDeliveryDateList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		case 9:
			return o.getOutOfCleanroomDate();
		case 10:
			return o.getRemark();
		default:
			return null;
		}
	}
}
