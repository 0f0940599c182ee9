/*
 * Declares the persistence contract for CustomerServiceCostsPrice, with a lookup by id, date and
 * int priceType, and a store of the list per customer.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * getActualPrice returns a CustomerServiceCostsPrice itself, not the IPOPrice that most price
 * lookups in this package return.
 */
public interface IPDCustomerServiceCostsPrice extends IPersistenceDelegate<CustomerServiceCostsPrice>
{
	// generated members
	public CustomerServiceCostsPrice getActualPrice(Transaction trans, long id, Date date, int priceType) throws ServerArchipelException;

	public void storeAll(Transaction trans, long customerID, ArrayList allCustomerServiceCostsPrices) throws ServerArchipelException;
}
