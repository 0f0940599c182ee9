/*
 * Persistence delegate for SizeType. Its load into a given object and its remove by id take no
 * Transaction, while the code lookup for a product and the size-definition list per type do.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.SizeType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSizeType extends IPersistenceDelegate<SizeType>
{

	String getSizeTypeCodeForProduct(Transaction trans, long id) throws ServerArchipelException;

	void load(SizeType sizeType) throws ServerArchipelException;

	ArrayList loadAllSizeDefinitions(Transaction trans, long sizeTypeID, boolean onlyForEmblems) throws ServerArchipelException;

	void remove(long id) throws ServerArchipelException;
}
