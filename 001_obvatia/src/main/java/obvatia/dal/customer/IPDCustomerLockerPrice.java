/*
 * Declares the persistence contract for CustomerLockerPrice, with one IPOPrice lookup that takes
 * an id, a java.sql.Date endDate and an int value.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerLockerPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerLockerPrice extends IPersistenceDelegate<CustomerLockerPrice>
{
	// generated members
	public IPOPrice getActualPrice(Transaction trans, long id, Date endDate, int value) throws ServerArchipelException;
}
