/*
 * Feeds a table of route controls from the inherited row list, one RouteControl per row. Every
 * column is one entry of COLUMNS, which holds its resource key, its class and the function that
 * reads the value. getColumnName, getColumnClass and getValueAt all index that one array, so the
 * header, type and value of a column always come from the same entry. The pocket PC status is
 * turned into a translated label by pocketPCStatus, while the other status codes stay numbers for
 * the screen to colour. COL_SORTING_STATUS and getIndexOfSortingStatus give the position of the
 * sorting status, so callers need not count columns.
 */
package obvatia.models.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Time;
import java.util.function.Function;

/**
 * Route controls (one route driven on one day) with the progress of their jobs: packing, loading,
 * settlement, soil count, unloading, invoices, the transfer to the hand-held of the driver, scrutiny and
 * optimizing (status codes, shown in colour by the screen), the stops, the quantities, the amounts
 * collected (columns 16 to 29), the trip and the bags.
 */
public class RouteStatusControlTableModel extends ABSPOTableModel {

	/**
	 * Loaded once for the class and shared by every instance. Both the column headers and the
	 * pocket PC status labels are looked up in it.
	 */
	private static final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

	/** model column of the sorting status */
	public static final int COL_SORTING_STATUS = 69;

	/** the transfer to the hand-held (pocket PC status) as the labels the screen colours */
	private static final String[] POCKETPC_STATUS_KEYS = {"lblNot_Exported", "lblExported", "lblImported",
			"lblNot_Ready_For_Transfer", "lblReady_For_Transfer", "lblTransferred_To_PDA", "lblCompleted"};

	/**
	 * Each entry is {resource key, column class, reader}, and its index is the model column
	 * number. Inserting or removing an entry shifts every later column, including the sorting
	 * status at 69 that COL_SORTING_STATUS names, and breaks any caller that uses fixed numbers.
	 * Readers box primitives with Integer.valueOf, Double.valueOf or Boolean.valueOf so each value
	 * matches its declared class. Readers of a related route, driver or truck give null when that
	 * object is missing instead of throwing. Status columns keep the raw codes; only the pocket PC
	 * status becomes text.
	 */
	private static final Object[][] COLUMNS = {
			{"colDrivingDate", Date.class, (Function<RouteControl, Object>) rc -> rc.getDrivingDate()},
			{"colRouteNumber", Long.class, (Function<RouteControl, Object>) rc -> rc.getDTORoute() == null ? null : Long.valueOf(rc.getDTORoute().getRouteNumber())},
			{"colRouteDescription", String.class, (Function<RouteControl, Object>) rc -> rc.getDTORoute() == null ? null : rc.getDTORoute().getDescription()},
			{"colDriver", String.class, (Function<RouteControl, Object>) rc -> rc.getDTODriver() == null ? null : rc.getDTODriver().getName()},
			{"colPackingStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getPackingstatus())},
			{"colTruck", String.class, (Function<RouteControl, Object>) rc -> rc.getDTOTruck() == null ? null : rc.getDTOTruck().getDescription()},
			{"colSettlementStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getSettlementstatus())},
			{"colSoilCountStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getSoilcountstatus())},
			{"colUnloadingStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getUnloadingStatus())},
			{"colNumberOfStops", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNumberOfStops())},
			{"colUndeliveredStops", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfUndeliveredStops())},
			{"colStopsInProgress", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getStopsInProgress())},
			{"colQtyNew", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getQtyNew())},
			{"colQtyInProgress", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getQtyInProgress())},
			{"colQtyCompleted", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getQtyCompleted())},
			{"colPercentage", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getPercentage())},
			// 16 to 29: amounts
			{"colTotalCashCollected", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCashCollected())},
			{"colTotalChargeCollections", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalChargeCollections())},
			{"colTotalChargeMinusAdj", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalChargeMinusAdj())},
			{"colTotalChargePayThisAmnt", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalChargePayThisAmnt())},
			{"colTotalChargePlusAdj", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalChargePlusAdj())},
			{"colTotalChargePreBilled", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalChargePreBilled())},
			{"colTotalChargeUndelivered", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalChargeUndelivered())},
			{"colTotalCodDelayed", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCodDelayed())},
			{"colTotalCodMinusAdj", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCodMinusAdj())},
			{"colTotalCodPayThisAmnt", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCodPayThisAmnt())},
			{"colTotalCodPlusAdj", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCodPlusAdj())},
			{"colTotalCodPreBilled", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCodPreBilled())},
			{"colTotalCodUndelivered", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalCodUndelivered())},
			{"colTotalPending", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getTotalPending())},
			{"colStartTime", Time.class, (Function<RouteControl, Object>) rc -> rc.getStartTime()},
			{"colReturnTime", Time.class, (Function<RouteControl, Object>) rc -> rc.getReturnTime()},
			{"colReturnDate", Date.class, (Function<RouteControl, Object>) rc -> rc.getReturnDate()},
			{"colLoadingDock", String.class, (Function<RouteControl, Object>) rc -> rc.getLoadingDock()},
			{"colStartMileage", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getStartMileage())},
			{"colEndMileage", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getEndMileage())},
			{"colInvoicesGenStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getInvoicesGenStatus())},
			{"colPocketPCStatus", String.class, (Function<RouteControl, Object>) rc -> pocketPCStatus(rc.getPocketPCStatus())},
			{"colExportDate", Date.class, (Function<RouteControl, Object>) rc -> rc.getExportDate()},
			{"colOriginalDrivingDate", Date.class, (Function<RouteControl, Object>) rc -> rc.getOriginalDrivingDate()},
			{"colPackingDeadline", Time.class, (Function<RouteControl, Object>) rc -> rc.getPackingDeadline()},
			{"colNoOfTotalTransactions", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfTotalTransactions())},
			{"colNoOfOrderTransactions", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfOrderTransactions())},
			{"colNoOfRejectedTransactions", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfRejectedTransactions())},
			{"colNoOfTransactionsForApproval", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfTransactionsForApproval())},
			{"colNoOfInvoiceLineAdjTransactions", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfInvoiceLineAdjTransactions())},
			{"colNewProductsPending", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNewProductsPending())},
			{"colModifyQuantityPending", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getModifyQuantityPending())},
			{"colQuitProductsPending", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getQuitProductsPending())},
			{"colStopChangesPending", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getStopChangesPending())},
			{"colTempStopsPending", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getTempStopsPending())},
			{"colLossAndRuinAmnt", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getLossAndRuinAmnt())},
			{"colOverageAmount", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getOverageAmount())},
			{"colVoucherAmount", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getVoucherAmount())},
			{"colExpenseFuel", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getExpensefuel())},
			{"colExpenseFood", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getExpensefood())},
			{"colExpenseLodging", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getExpenselodging())},
			{"colExpenseParking", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getExpenseparking())},
			{"colExpenseRepair", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getExpenserepair())},
			{"colExpenseTolls", Double.class, (Function<RouteControl, Object>) rc -> Double.valueOf(rc.getExpensetolls())},
			{"colNoOfBagsGenerated", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsGenerated())},
			{"colNoOfBagsReceived", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsReceived())},
			{"colNoOfBagsProcessed", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsProcessed())},
			{"colNoOfBagsNotProcessed", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsNotProcessed())},
			{"colNoOfBagsToSort", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsToSort())},
			{"colNoOfBagsSorted", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsSorted())},
			{"colNoOfBagsToBeReturned", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfBagsToBeReturned())},
			{"colScrutinyStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getScrutinyStatus())},
			{"colOptimizingStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getOptimizingStatus())},
			{"colSortingStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getSortingStatus())},
			{"colSortingStatusBag", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getSortingStatusBag())},
			{"colStraightEvenReturnStatus", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getStraightEvenReturnStatus())},
			{"colEmailStatusCNTUsageRPT", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getEmailStatusCNTUsageRPT())},
			{"colNoOfConnectedUsers", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getNoOfConnectedUsers())},
			{"colRaAndroidVersion", Integer.class, (Function<RouteControl, Object>) rc -> Integer.valueOf(rc.getRaandroidversion())},
			{"colDeliveryNotesPrinted", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isDeliveryNotesPrinted())},
			{"colRouteListPrinted", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isRouteListPrinted())},
			{"colRouteSettlementPrinted", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isRouteSettlementPrinted())},
			{"colSoilTicketPrinted", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isSoilTicketPrinted())},
			{"colReliefDriver", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isReliefDriver())},
			{"colPrintPickListRSC", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isPrintPickListRSC())},
			{"colActiveStockCompleted", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isActiveStockCompleted())},
			{"colTruckReloadCalculated", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isTruckReloadCalculated())},
			// 81
			{"colBulkPutUpRouteCompleted", Boolean.class, (Function<RouteControl, Object>) rc -> Boolean.valueOf(rc.isBulkPutUpRouteCompleted())},
			{"colSafetyRemarks", String.class, (Function<RouteControl, Object>) rc -> rc.getSafetyRemarks()}};

	/**
	 * Turns a pocket PC status code into its translated label. The code is used as the index into
	 * POCKETPC_STATUS_KEYS, so 0 gives the lblNot_Exported text, 2 the lblImported text and 6 the
	 * lblCompleted text.
	 */
	private static String pocketPCStatus(int status) {
		// Codes below 0 or from 7 up have no label and give an empty string, not null, so the cell
		// stays blank. For example, both -1 and 7 give an empty string.
		return status >= 0 && status < POCKETPC_STATUS_KEYS.length ? res.getString(POCKETPC_STATUS_KEYS[status]) : "";
	}

	/**
	 * The model column of the sorting status of the route.
	 */
	public int getIndexOfSortingStatus() {
		// Returns the constant, so it only matches the sorting status while COLUMNS keeps that
		// entry at index 69. It is a model index: a JTable whose columns were moved or hidden must
		// convert it to a view index before using it.
		return COL_SORTING_STATUS;
	}

	/**
	 * Every entry of COLUMNS is a model column, so adding an entry is enough to add a column.
	 */
	public int getColumnCount() {
		return COLUMNS.length;
	}

	/**
	 * The header is the bundle text for the entry's key and is looked up on every call.
	 */
	public String getColumnName(int column) {
		return res.getString((String) COLUMNS[column][0]);
	}

	/**
	 * The class comes from the same entry. This lets a JTable choose its default renderer, such as
	 * a check box for the Boolean columns and number formatting for the Integer and Double
	 * columns.
	 */
	public Class getColumnClass(int column) {
		return (Class) COLUMNS[column][1];
	}

	/**
	 * The reader cast is unchecked because COLUMNS is an Object array. It holds only because every
	 * third element is a Function of RouteControl.
	 */
	@SuppressWarnings("unchecked")
	public Object getValueAt(int row, int column) {
		// The inherited row list must hold RouteControl objects; anything else fails this cast.
		RouteControl rc = (RouteControl) getObjectAt(row);
		// A missing row gives empty cells in every column without running any reader.
		if (rc == null) {
			return null;
		}
		// Runs the column's reader on the row, and a column outside the array throws
		// ArrayIndexOutOfBoundsException. For example, column 37 on a route whose pocket PC status
		// is 1 shows the lblExported text.
		return ((Function<RouteControl, Object>) COLUMNS[column][2]).apply(rc);
	}
}
