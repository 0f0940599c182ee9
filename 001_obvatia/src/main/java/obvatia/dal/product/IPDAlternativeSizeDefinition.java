/*
 * Persistence contract for AlternativeSizeDefinition. Its queries are keyed by a size definition
 * ID, sometimes together with a product ID, and it adds bulk load, bulk store and removal per
 * size.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.AlternativeSizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAlternativeSizeDefinition extends IPersistenceDelegate<AlternativeSizeDefinition>
{
	ArrayList getAllAlternativeSizesForProductSize(Transaction trans, long sizeDefID, long productID) throws ServerArchipelException;

	ArrayList getAllFinishedSizeDefinitions(Transaction trans, long sizeDefID) throws ServerArchipelException;

	/**
	 * Overload of the call above with an added boolean, filterOnAlternativeSize.
	 */
	ArrayList getAllFinishedSizeDefinitions(Transaction trans, long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException;

	/**
	 * Returns a boolean for a pair of size IDs, the second being the one to check.
	 */
	boolean isAlternativeForSize(Transaction trans, long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long sizeDefinitionID) throws ServerArchipelException;

	void removeAllPerSize(Transaction trans, long sizeID) throws ServerArchipelException;

	void storeAll(Transaction trans, long id, ArrayList allAlternativeSizeDef) throws ServerArchipelException;
}
