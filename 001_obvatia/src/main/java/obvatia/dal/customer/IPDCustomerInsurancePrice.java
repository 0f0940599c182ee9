/*
 * Declares the persistence contract for CustomerInsurancePrice records: a price lookup by invoice
 * date, plus a load and a store of the whole list per customer.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInsurancePrice extends IPersistenceDelegate<CustomerInsurancePrice>
{
	// generated members
	public IPOPrice getActualPrice(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * The raw ArrayList parameter matches the raw list that loadAll returns. The compiler does not
	 * check element types.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allInsurancePrices) throws ServerArchipelException;
}
