/*
 * Persistence contract for BusinessUnitsPerColor, a bl.plant type, that adds storeAll to write a
 * raw list under one color ID.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDBusinessUnitsPerColor extends IPersistenceDelegate<BusinessUnitsPerColor>
{
	void storeAll(Transaction trans, long colorID, ArrayList allBusinessUnitsPerColor) throws ServerArchipelException;
}
