/*
 * Persistence contract for Machine with only the inherited operations.
 */
package obvatia.dal.product;

import obvatia.bl.product.Machine;
import obvatia.dal.IPersistenceDelegate;

public interface IPDMachine extends IPersistenceDelegate<Machine>
{
}
