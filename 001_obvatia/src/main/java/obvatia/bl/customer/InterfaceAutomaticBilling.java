/*
 * Runs the scheduled closing of expired sample rental adjustments for one plant. runProcess opens
 * a log file and resolves the two reason codes from plant settings through getReasonCode. It then
 * writes the column header, hands the actual work to the rental quantity adjustment DAL together
 * with the log writer, and commits. showMessage and createLogBody are public and static, so other
 * code holding the writer can add lines in the same layout. If either reason code is missing, the
 * process logs it and stops before any change.
 */
package obvatia.bl.customer;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.apache.log4j.Logger;

/**
 * The scheduled automatic billing of sample items of a plant: every sample rental quantity
 * adjustment that has expired is closed with the reason code of the sample period (plant setting
 * REASONCODESAMPLEPERIOD) and, when it is to be billed on its expiration date, continued as a
 * rental with the reason code for automatic billing (plant setting REASONCODEAUTOBILLING). Both
 * settings hold the code of the reason code. Each processed line is written to a log file of the
 * folder Processes.
 */
public class InterfaceAutomaticBilling extends MethodObject {

	private static final Logger logger = Logger.getLogger(InterfaceAutomaticBilling.class);

	/**
	 * runProcess commits this transaction itself, so any uncommitted work already on it is
	 * committed together with the billing.
	 */
	private final transient Transaction trans;
	private final Plant plant;

	/**
	 * Transient, like trans, so these references are left out when the object is serialized.
	 */
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDReasonCode pdReasonCode;

	public InterfaceAutomaticBilling(Transaction trans, Plant plant) {
		super();
		this.trans = trans;
		this.plant = plant;
	}

	public void runProcess() throws ServerArchipelException {
		FileWriter logProcessing = null;
		try {
			// A new log file per run in the folder Processes; if it cannot be created, the
			// IOException skips the billing and is only logged.
			logProcessing = new FileWriter(ContractMgr.createLogFile("AutomaticBilling", "Processes"));
			showMessage(logProcessing, "Automatic billing of sample items, plant " + plant.getCode() + ": "
					+ new Timestamp(System.currentTimeMillis()));
			ReasonCode reasonCodeSamplePeriod = getReasonCode(logProcessing, "REASONCODESAMPLEPERIOD");
			ReasonCode reasonCodeForAutoBilling = getReasonCode(logProcessing, "REASONCODEAUTOBILLING");
			// Both codes are looked up before this check, so the log names every missing setting,
			// not just the first.
			if (reasonCodeSamplePeriod == null || reasonCodeForAutoBilling == null)
				return;
			showMessage(logProcessing, "Customer   Department   Distribution point   Product   Size   Quantity   Billed");
			pdRentalQuantityAdjustment.automaticBilling(trans, plant.getID(), reasonCodeSamplePeriod.getID(),
					reasonCodeForAutoBilling.getID(), logProcessing);
			// The commit comes only after the DAL call returns; an exception thrown before it
			// leaves the transaction uncommitted.
			trans.commit();
		} catch (IOException e) {
			// Only log-file errors are caught here; a ServerArchipelException from the lookup or
			// the billing reaches the caller after the finally block has closed the log.
			ExceptionHandlerServer.handleWithLogOnly(e, "Automatic billing: log file");
		} finally {
			try {
				if (logProcessing != null)
					logProcessing.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Automatic billing: closing the log file");
			}
		}
	}

	/**
	 * The reason code whose code the plant setting holds; null (with a line in the log) when the
	 * setting is empty or names no reason code.
	 */
	private ReasonCode getReasonCode(FileWriter logProcessing, String settingName) throws ServerArchipelException {
		String code = AppServer.getInstance().getStringSettingValue(plant, settingName);
		ReasonCode reasonCode = null;
		if (code != null && code.trim().length() > 0)
			reasonCode = pdReasonCode.getReasonCodeForCode(trans, code.trim());
		// An ID of 0 or below counts as not found, as does a blank setting, which skips the
		// lookup; a null setting appears as null in the log line.
		if (reasonCode == null || reasonCode.getID() <= 0) {
			showMessage(logProcessing, "No reason code found for setting " + settingName + " (" + code + ")");
			return null;
		}
		return reasonCode;
	}

	/**
	 * Writes one line to the log.
	 */
	public static void showMessage(FileWriter logProcessing, String message) {
		// A null writer turns logging into a no-op, so callers can pass one even when no log file
		// exists.
		if (logProcessing == null)
			return;
		try {
			logProcessing.write(message + "\r\n");
			// Flushed per line so the file shows progress even if the run stops midway.
			logProcessing.flush();
		} catch (IOException e) {
			// Write errors are only logged, so a broken log never stops the billing.
			logger.error("Automatic billing: writing the log failed", e);
		}
	}

	/**
	 * Writes the line of one processed sample adjustment to the log.
	 */
	public static void createLogBody(FileWriter logProcessing, long customerNumber, long departmentNumber,
			long distributionPointNumber, String productCode, String sizeCode, int quantity, boolean autoBilled) {
		// Columns are separated by three spaces to match the header from runProcess; e.g. 1001, 2,
		// 3, SHIRT, L, 4, true gives "1001   2   3   SHIRT   L   4   Y".
		showMessage(logProcessing, customerNumber + "   " + departmentNumber + "   " + distributionPointNumber + "   "
				+ productCode + "   " + sizeCode + "   " + quantity + "   " + (autoBilled ? "Y" : "N"));
	}
}
