/*
 * Declares persistence for ContactPersonFunction objects, with no members beyond those inherited
 * from IPersistenceDelegate.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContactPersonFunction extends IPersistenceDelegate<ContactPersonFunction>
{
	// generated members
}
