/*
 * Feeds the status control grid of cleanroom batches from DTOCleanroomBatch rows, 38 columns in
 * all. getValueAt picks the DTO field by column index, turns the status code into text with
 * getStatusDescription, and joins the container, route and date lists into comma-separated text.
 * getColumnFooterValue gives the totals row: a batch count and the sums of pieces and weight. The
 * entries of COLUMN_KEYS and COLUMN_CLASSES and the switch cases are matched by index only, so
 * they must be kept in the same order.
 */
package obvatia.models.ors;

import java.sql.Timestamp;

import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Cleanroom batches of the status control: number, creation, status, plant department, pieces and
 * weight, containers, routes and delivery dates, machine, washing process, who did each step and
 * when, rejection, cloning, batch card and remark. Column 28 is the washing time in minutes.
 */
public class CleanroomBatchStatusControlTableModel extends ABSPOTableModel {

	/**
	 * The washing duration key sits at index 28, between the rejected date and the rejected
	 * reason, and case 28 must stay at that place. Inserting a key anywhere shifts every later
	 * column.
	 */
	private static final String[] COLUMN_KEYS = {"colBatchNumber", "colCreationDate", "colCreationUser", "colStatus", "colPlantDepartmentCode", "colPlantDepartmentDescription", "colQuantity", "colWeight", "colContainers", "colRoutes", "colDeliveryDates", "colMachine", "colMachineCompartment", "colWashingProcess", "colClosedUser", "colClosedDate", "colWashingUser", "colWashingDate", "colDryingUser", "colDryingDate", "colFoldingUser", "colFoldingDate", "colOutOfCleanroomUser", "colOutOfCleanroomDate", "colCompletionUser", "colCompletionDate", "colRejectedEmployee", "colRejectedDate", "colWashingDuration", "colRejectedReason", "colClonedBatch", "colBatchCardEmployee", "colBatchCardPrintedDate", "colRepairBatch", "colCancelledEmployee", "colCancelledDate", "colLastUpdatedWorkstation", "colRemark"};

	/**
	 * Index 28 is Integer for the duration, 30 is Long for the cloned batch and 33 is Boolean for
	 * the repair flag. Every other entry is String, Long, Double or Timestamp, as its case
	 * returns.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, Timestamp.class, String.class, String.class, String.class, String.class, Long.class, Double.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, String.class, Timestamp.class, String.class, Timestamp.class, String.class, Timestamp.class, String.class, Timestamp.class, String.class, Timestamp.class, String.class, Timestamp.class, Integer.class, String.class, Long.class, String.class, Timestamp.class, Boolean.class, String.class, Timestamp.class, String.class, String.class};

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchStatusControl_Res");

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
			return o.getCreationUserName();
		case 3:
			// The status is stored as an int code and shown as the label getStatusDescription
			// finds for it.
			return getStatusDescription(o.getBatchStatus());
		case 4:
			return o.getPlantDepartmentCode();
		case 5:
			return o.getPlantDepartmentDescription();
		case 6:
			return Long.valueOf(o.getBatchQuantity());
		case 7:
			return Double.valueOf(o.getBatchWeight());
		case 8:
			// Each container number goes through String.valueOf before the join, and a null list
			// gives an empty text.
			return String.join(", ", o.getCustomerContainerNumberList() == null ? java.util.Collections.<String>emptyList() : o.getCustomerContainerNumberList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		case 9:
			return String.join(", ", o.getRouteNumberList() == null ? java.util.Collections.<String>emptyList() : o.getRouteNumberList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		case 10:
			return String.join(", ", o.getDeliveryDateList() == null ? java.util.Collections.<String>emptyList() : o.getDeliveryDateList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		case 11:
			return o.getMachineCode();
		case 12:
			return o.getMachineCompartmentCode();
		case 13:
			return o.getWashingProcessDescription();
		case 14:
			return o.getClosedUser();
		case 15:
			return o.getClosedDate();
		case 16:
			return o.getWashingUser();
		case 17:
			return o.getWashingDate();
		case 18:
			return o.getDryingUser();
		case 19:
			return o.getDryingDate();
		case 20:
			return o.getFoldingUser();
		case 21:
			return o.getFoldingDate();
		case 22:
			return o.getOutOfCleanroomUser();
		case 23:
			return o.getOutOfCleanroomDate();
		case 24:
			return o.getCompletionUser();
		case 25:
			return o.getCompletionDate();
		case 26:
			return o.getRejectedEmployee();
		case 27:
			return o.getRejectedDate();
		case 28:
			return Integer.valueOf(o.getWashingProcessDuration());
		case 29:
			return o.getRejectedReasonDescription();
		case 30:
			// A cloned batch number of 0 means none, so the cell is left empty instead of showing
			// 0.
			return o.getClonedBatchNumber() == 0 ? null : Long.valueOf(o.getClonedBatchNumber());
		case 31:
			return o.getBatchCardEmployeeName();
		case 32:
			return o.getBatchCardPrintedDate();
		case 33:
			return Boolean.valueOf(o.isRepairBatch());
		case 34:
			return o.getCancelledEmployee();
		case 35:
			return o.getCancelledDate();
		case 36:
			return o.getLastUpdatedWorkstationDesc();
		case 37:
			return o.getRemark();
		default:
			return null;
		}
	}

	/** The text of the status of a batch. */
	public String getStatusDescription(int status) {
		// Codes 0 to 8 map to labels of the CleanRoomBatchStatusControl_Res bundle. Any other
		// code, such as 9 or -1, gives an empty text rather than the number.
		switch (status) {
		case 0:
			return res.getString("lblOpen");
		case 1:
			return res.getString("lblClosed");
		case 2:
			return res.getString("lblCompleted");
		case 3:
			return res.getString("lblRejected");
		case 4:
			return res.getString("lblWashed");
		case 5:
			return res.getString("lblDried");
		case 6:
			return res.getString("lblFolded");
		case 7:
			return res.getString("lblOutOfCleanRoom");
		case 8:
			return res.getString("lblStatusPackingInProgress");
		default:
			return "";
		}
	}

	/**
	 * The footer value of the column: the number of batches under the batch number, the sum of the
	 * pieces and of the weight of all rows; nothing under the other columns.
	 */
	public Object getColumnFooterValue(int column) {
		switch (column) {
		case 0:
			// The count is the number of rows now in the model, so a grid of 12 batches shows 12.
			return Integer.valueOf(getRowCount());
		case 6:
			// Pieces are summed in a long over every row, so rows of 10, 25 and 40 pieces give 75.
			// Every row object must be a non-null DTOCleanroomBatch, as the loop casts and reads
			// each one.
			long pieces = 0;
			for (int i = 0; i < getRowCount(); i++) {
				pieces += ((DTOCleanroomBatch) getObjectAt(i)).getBatchQuantity();
			}
			return Long.valueOf(pieces);
		case 7:
			// Weights are summed as double, so rows of 12.5 and 7.25 give 19.75; the total carries
			// the rounding of double arithmetic.
			double weight = 0;
			for (int i = 0; i < getRowCount(); i++) {
				weight += ((DTOCleanroomBatch) getObjectAt(i)).getBatchWeight();
			}
			return Double.valueOf(weight);
		default:
			return null;
		}
	}
}
