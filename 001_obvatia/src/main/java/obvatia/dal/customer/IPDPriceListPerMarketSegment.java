/*
 * Binds IPersistenceDelegate to PriceListPerMarketSegment records, so callers have only the
 * inherited operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPriceListPerMarketSegment extends IPersistenceDelegate<PriceListPerMarketSegment>
{
	// generated members
}
