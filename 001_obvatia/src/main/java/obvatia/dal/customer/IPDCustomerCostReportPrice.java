/*
 * Declares the persistence contract for CustomerCostReportPrice records, adding one price lookup
 * to the inherited IPersistenceDelegate operations.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * getActualPrice takes plpc_ID and a java.sql.Date and returns an IPOPrice.
 */
public interface IPDCustomerCostReportPrice extends IPersistenceDelegate<CustomerCostReportPrice>
{
	// generated members
	public IPOPrice getActualPrice(Transaction trans, long plpc_ID, Date date) throws ServerArchipelException;
}
