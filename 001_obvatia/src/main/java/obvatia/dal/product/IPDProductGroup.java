/*
 * Persistence delegate for ProductGroup that adds a per-customer collection taking a web-user and
 * a plant language ID, and a lookup of the group for one product ID, both in the caller's
 * Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductGroup extends IPersistenceDelegate<ProductGroup>
{
	ArrayList getCollectionForCustomer(Transaction trans, long customerID, long webUserLanguageId, long plantLanguageId) throws ServerArchipelException;

	ProductGroup getProductGroupForProduct(Transaction trans, long id) throws ServerArchipelException;
}
