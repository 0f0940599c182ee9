/*
 * Binds IPersistenceDelegate to GainLostReason records, so only the inherited operations are
 * available.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GainLostReason;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDGainLostReason extends IPersistenceDelegate<GainLostReason>
{
	// generated members
}
