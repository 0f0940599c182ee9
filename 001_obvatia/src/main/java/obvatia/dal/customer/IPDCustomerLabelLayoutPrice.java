/*
 * Declares the persistence contract for CustomerLabelLayoutPrice, with an IPOPrice lookup by date
 * and a store of the whole list per customer.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerLabelLayoutPrice extends IPersistenceDelegate<CustomerLabelLayoutPrice>
{
	// generated members
	public IPOPrice getActualPrice(Transaction trans, long id, Date deliveryDate, int value) throws ServerArchipelException;

	/**
	 * The compiler does not check the elements of the raw ArrayList. An int type argument travels
	 * with the list.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allLabelLayoutPrices, int type) throws ServerArchipelException;
}
