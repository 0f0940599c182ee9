/*
 * Binds IPersistenceDelegate to PriceIndex records and adds no members.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PriceIndex;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPriceIndex extends IPersistenceDelegate<PriceIndex>
{
}
