/*
 * Binds IPersistenceDelegate to PredefinedContactNotes records and adds no methods, so callers
 * have only the inherited operations.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPredefinedContactNotes extends IPersistenceDelegate<PredefinedContactNotes>
{
	// generated members
}
