/*
 * Adds to the generic delegate for active stock locations one lookup by business unit, customer,
 * product, size, width and length, with schemes and days passed as strings.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActiveStockLocation extends IPersistenceDelegate<ActiveStockLocation>
{
	ActiveStockLocation getAvailableActiveStockLocation(Transaction transaction, long businessUnitID, long customerID, long productID, long sizeDefinitionID, int width, int length, String schemesIn, String daysIn) throws ServerArchipelException;
}
