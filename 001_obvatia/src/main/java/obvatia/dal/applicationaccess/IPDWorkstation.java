/*
 * Declares workstation persistence beyond the generic delegate. It finds workstations by code or
 * computer name and reads box positions and label counts. It updates or deletes OR labels per
 * workstation, lists workstations for TCP listening, and stamps last use. Almost every method runs
 * on the caller's Transaction.
 */
package obvatia.dal.applicationaccess;


import java.util.ArrayList;
import java.util.HashMap;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWorkstation extends IPersistenceDelegate<Workstation> {

	public long getPlantDepartmentIdForWorkstation(Transaction trans, long workstationId) throws ServerArchipelException;
	/**
	 * Four getWorkstation overloads find a workstation by code. Their boolean flags choose whether
	 * to search by computer name or name and whether to load the business unit.
	 */
	public Workstation getWorkstation(Transaction trans, String wsCode) throws ServerArchipelException;
	public Workstation getWorkstation(Transaction trans, String code_, boolean searchSettingsByComputerName_) throws ServerArchipelException;
	/**
	 * Unlike the other overloads, this one takes no Transaction.
	 */
	public Workstation getWorkstation(String code, boolean searchByComputerName) throws ServerArchipelException;
	public Workstation getWorkstation(Transaction trans, String code, boolean searchWSByName, boolean loadBusinessUnit) throws ServerArchipelException;
	public HashMap getWorkstationBoxPosition(Transaction trans, long workstationID, int boxNumber) throws ServerArchipelException;
	public int getNoOfPrintingLabelsPerWorkstation(Transaction trans, long workstationID) throws ServerArchipelException;
	public void updateORLabelsPerWorkstation(Transaction trans, ArrayList orders, long deliveryPointID) throws ServerArchipelException;
	public void deleteOrLabelsPerWorkstation(Transaction trans, long workstationID) throws ServerArchipelException;
	/**
	 * Two TCP listen lists, one of them limited to sterilizers.
	 */
	public ArrayList<Workstation> getWorkstationsForTCPListen(Transaction trans) throws ServerArchipelException;
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers(Transaction trans) throws ServerArchipelException;

	/**
	 * Writes one column, named by table and column, for a row ID; the print queue delegate
	 * declares the same signature.
	 */
	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;

	public int getNoOfWorkstationsWithPaterNoster(Transaction trans, long plantDepartmentID, long workstationID) throws ServerArchipelException;

	public void updateDateLastUsed(Transaction trans, long workstationID) throws ServerArchipelException;

	public void unblockAllWOinProcessAtWorkstation(Transaction trans, long workstationID) throws ServerArchipelException;

	/**
	 * Like one getWorkstation overload, this takes no Transaction, only an ID.
	 */
	public boolean isSortingSystemAtached(long id) throws ServerArchipelException;
	public String getFirstWorkstationCode(Transaction trans, long id) throws ServerArchipelException;

}
