/*
 * Declares PlantTurnoverGroup operations: an employee turnover group check, a percentage lookup by
 * group and plant, and a removal that can also delete employee turnover groups.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.PlantTurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PlantTurnoverGroup.
 */
public interface IPDPlantTurnoverGroup extends IPersistenceDelegate<PlantTurnoverGroup> {

	boolean hasEmployeeTurnOverGroup(Transaction trans, long turnoverGroupID) throws ServerArchipelException;

	double getPergentageForTurnoverPlant(Transaction trans, long id, long plantID) throws ServerArchipelException;

	/**
	 * Takes no Transaction, unlike the other two methods.
	 */
	void remove(long plantID, long turnoverGroupID, boolean deleteEmployeeTurnoverGroups) throws ServerArchipelException;
}
