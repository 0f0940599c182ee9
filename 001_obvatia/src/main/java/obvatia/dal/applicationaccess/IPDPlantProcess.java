/*
 * Declares the scheduled plant processes run through the persistence layer, plus checks on their
 * state. Most methods take the PlantProcess or its ID, often with a plant ID. Several throw plain
 * SQLException rather than ServerArchipelException, so callers must handle both.
 * isAnyProcessInProgress reports processes still marked running, and
 * setToFailedProcessesInProgress resets them.
 */
package obvatia.dal.applicationaccess;

import java.sql.SQLException;


import obvatia.bl.billing.InvoiceJob;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPlantProcess extends IPersistenceDelegate<PlantProcess> {

	public boolean isProcessActivatedForCurrPlant(Transaction trans) throws ServerArchipelException;
	public void processExportInvoicesToGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public void processImportCustomersOnHoldFromGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public void processImportSalesItemCostFromGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public void processImportDirectSalesItemFromGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public void processExportDispatchedSalesItemToGP(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public void processFillProdProcBufferSnapshot(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	/**
	 * Answers only whether a matching process exists for the invoice job; useOldSQ is handed to
	 * the implementation as is.
	 */
	public boolean checkExistSQProcessForInvoiceJob(Transaction trans, InvoiceJob invoiceJob, boolean useOldSQ) throws ServerArchipelException;
	public void processFillSizeRatio(Transaction trans, long plantId, long plantProcessId) throws SQLException;
	public int processUpdateDeliveryDate(Transaction trans, long plantProcessId) throws SQLException;
	/**
	 * Two overloads. This one takes only plant and process IDs and throws SQLException. The next
	 * one adds stop IDs, a dialog ID and a fromProcess flag, and throws ServerArchipelException.
	 */
	public long processScrutiny(Transaction trans, long plantId, long plantProcessId) throws SQLException;
	public long processScrutiny(Transaction trans, long[] stopIds, long plantId, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException;
	public void processAddORDVToExistingPN(Transaction trans, long plantId) throws SQLException;
	public void processAutoCompleteCleanroomCharges(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException;
	/**
	 * Like processFillSizeRatio, processScrutiny and processFillWeightBasedDeliveryHistory, this
	 * takes IDs rather than a PlantProcess and throws SQLException.
	 */
	public void processDetermineSlowFastMovers(Transaction trans, long plantProcessId) throws SQLException;
	public void processFillWeightBasedDeliveryHistory(Transaction trans, long plantId, long systemUserID, long plantProcessId) throws SQLException;
	public void processImportPERLStockCounts(Transaction trans, long plantId) throws ServerArchipelException;
	public void processDeliveryEfficiencyCheck(Transaction trans, long plantId) throws ServerArchipelException;
	public void processChargeToProductWeekly(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public void processChargeToProductDaily(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
	public boolean isAnyProcessInProgress(Transaction trans) throws ServerArchipelException;
	public void setToFailedProcessesInProgress(Transaction trans) throws ServerArchipelException;

	/**
	 * Returns an int status for the scheduled processes of one user group, unlike the boolean
	 * checks above.
	 */
	public int queryScheduledProcessesStatus(Transaction trans, long userGroupID) throws ServerArchipelException;

}
