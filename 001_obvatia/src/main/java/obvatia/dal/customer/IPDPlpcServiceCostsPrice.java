/*
 * Declares persistence for PlpcServiceCostsPrice records and adds one lookup by date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * getActualPrice returns a single PlpcServiceCostsPrice for a plpcID, a date and an int priceType.
 */
public interface IPDPlpcServiceCostsPrice extends IPersistenceDelegate<PlpcServiceCostsPrice>
{
	// generated members
	public PlpcServiceCostsPrice getActualPrice(Transaction trans, long plpcID, Date date, int priceType) throws ServerArchipelException;
}
