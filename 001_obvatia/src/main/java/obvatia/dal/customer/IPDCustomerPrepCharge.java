package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerPrepCharge extends IPersistenceDelegate<CustomerPrepCharge>
{
	// generated members
	public void removeAll(Transaction trans, long customerID, boolean flag) throws ServerArchipelException;

	public void storeAll(Transaction trans, long customerID, ArrayList allPrepChargePrices) throws ServerArchipelException;
}
