/*
 * Declares the persistence contract for CustomerPrepCharge, with a price lookup by date and
 * reasonCodeID, plus a remove and a store of the whole list per customer.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerPrepCharge extends IPersistenceDelegate<CustomerPrepCharge>
{
	// generated members
	public IPOPrice getActualPrice(Transaction trans, long id, Date endDate, long reasonCodeID) throws ServerArchipelException;

	public void removeAll(Transaction trans, long customerID, boolean flag) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList, so element types are not checked at compile time.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allPrepChargePrices) throws ServerArchipelException;
}
