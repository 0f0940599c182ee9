/*
 * Declares the persistence contract for CustomerReissuePrice. Its getActualPrice is keyed by
 * plpcID and a date and returns a CustomerReissuePrice rather than an IPOPrice.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerReissuePrice extends IPersistenceDelegate<CustomerReissuePrice>
{
	// generated members
	public CustomerReissuePrice getActualPrice(Transaction trans, long plpcID, Date date) throws ServerArchipelException;
}
