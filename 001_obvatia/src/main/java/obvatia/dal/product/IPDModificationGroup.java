/*
 * Persistence delegate for ModificationGroup that adds a load filling a passed-in group in place,
 * with no Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.ModificationGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDModificationGroup extends IPersistenceDelegate<ModificationGroup>
{
	void load(ModificationGroup mg) throws ServerArchipelException;
}
