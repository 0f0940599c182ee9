/*
 * Declares the data access for sterilization runs, on top of IPersistenceDelegate for
 * SterilizationRun. It finds runs by batch, sterilizer code, cart or sterilizer address, checks
 * and changes charge numbers, and updates status, rejection data, cool-down time and pack links.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.SterilizationRun;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSterilizationRun extends IPersistenceDelegate<SterilizationRun> {

	public SterilizationRun findSterilizationRunForCleanroomBatch(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;
	public boolean isChargeNumberUnique(Transaction trans, String chargeNumber) throws ServerArchipelException;
	public void updateSterilizationRunReprintRecallReport(Transaction trans, long sterilizationRunID) throws ServerArchipelException;
	/**
	 * updateStatus and updateChargeNumber return an int, unlike the void updates, so the caller
	 * gets a result back from the write; updateStatusSRForRejection takes its status as a long
	 * where this one takes an int.
	 */
	public int updateStatus(Transaction trans, long sterilizationRun, int status) throws ServerArchipelException;
	public void updateRejectionStatusReasonCodeAndEmployee(Transaction trans, long sterilizationRunID, long reasonCodeID, long employeeID) throws ServerArchipelException;
	public void updatePackForSterilizationRun(Transaction trans, UniqueORPackSterile uorps, long stayConfirmSterilization, String chargeNumber) throws ServerArchipelException;
	public void updateStatusSRForRejection(Transaction trans, long sterilizationRunID, long status) throws ServerArchipelException;
	public SterilizationRun findSterilizationRunCleanRoomChargeForSterilizer(Transaction trans, String sterilizerCode) throws ServerArchipelException;
	public void updateCoolDownTime(Transaction trans, long srID, int coolDownTime) throws ServerArchipelException;
	public SterilizationRun getSterilizationRunForDock(Transaction trans, long cartID) throws ServerArchipelException;
	public int getSRStatus(Transaction trans, long srID) throws ServerArchipelException;
	/**
	 * The run is looked up from an IP address as a String, a port as a long, and a cart id.
	 */
	public SterilizationRun getSterilizationRunForSterilizerScan(Transaction trans, String ipAddress, long port, long cartID) throws ServerArchipelException;
	public String getChargeNumberForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException;
	public int updateChargeNumber(Transaction trans, long srID, String chargeNumber) throws ServerArchipelException;
	public int getNumberOfCarts(Transaction trans, long srID) throws ServerArchipelException;

}
