/*
 * Declares the persistence contract for Day, relying only on the inherited IPersistenceDelegate
 * operations.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Day;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDay extends IPersistenceDelegate<Day>
{
	// generated members
}
