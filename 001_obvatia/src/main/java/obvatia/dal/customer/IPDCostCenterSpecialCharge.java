/*
 * Declares persistence for CostCenterSpecialCharge objects, adding a boolean existence check over
 * two IDs and a loadAll that returns a raw ArrayList.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CostCenterSpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCostCenterSpecialCharge extends IPersistenceDelegate<CostCenterSpecialCharge>
{
	// generated members
	public boolean existsCostCenterSpecialCharges(Transaction trans, long id, long customerSpecialChargeID) throws ServerArchipelException;

	/**
	 * Its second parameter is a plain Object, so the compiler accepts any reference there, null
	 * included.
	 */
	public ArrayList loadAll(Transaction trans, Object object, long defaultCostCenterID) throws ServerArchipelException;
}
