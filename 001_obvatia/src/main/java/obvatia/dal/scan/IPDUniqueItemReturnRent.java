/*
 * Persistence contract for UniqueItemReturnRent; only the generic delegate operations.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemReturnRent;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueItemReturnRent extends IPersistenceDelegate<UniqueItemReturnRent>
{
}
