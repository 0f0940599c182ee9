/*
 * Persistence contract for Activity that adds one lookup, which returns a long for a given prod_id
 * and weighCat_id.
 */
package obvatia.dal.product;

import obvatia.bl.product.Activity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActivity extends IPersistenceDelegate<Activity>
{
	long getActivityDefined(Transaction trans, long prod_id, long weighCat_id) throws ServerArchipelException;
}
