/*
 * Binds IPersistenceDelegate to MarketSegment records, so callers have only the inherited
 * operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MarketSegment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMarketSegment extends IPersistenceDelegate<MarketSegment>
{
	// generated members
}
