/*
 * Persistence delegate for SetContents with a load that fills a given object in place and a remove
 * by id; neither takes a Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.SetContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSetContents extends IPersistenceDelegate<SetContents>
{
	void load(SetContents sc) throws ServerArchipelException;

	void remove(long id) throws ServerArchipelException;
}
