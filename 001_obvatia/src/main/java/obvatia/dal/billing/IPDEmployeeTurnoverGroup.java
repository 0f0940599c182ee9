/*
 * Declares lookup and removal of employee turnover-group links on top of the generic delegate; the
 * lookup returns a raw list and takes the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for EmployeeTurnoverGroup.
 */
public interface IPDEmployeeTurnoverGroup extends IPersistenceDelegate<EmployeeTurnoverGroup> {

	ArrayList getEmployeeForTurnoverGroup(Transaction trans, long employeeID, long turnoverGroupID) throws ServerArchipelException;

	void remove(long employeeID, long turnoverGroupID) throws ServerArchipelException;
}
