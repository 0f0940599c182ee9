/*
 * Declares persistence for Competitor objects, with no members beyond the contract inherited from
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Competitor;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCompetitor extends IPersistenceDelegate<Competitor>
{
	// generated members
}
