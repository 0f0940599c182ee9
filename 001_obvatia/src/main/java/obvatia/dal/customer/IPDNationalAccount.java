/*
 * Binds IPersistenceDelegate to NationalAccount records, so callers have only the inherited
 * operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.NationalAccount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDNationalAccount extends IPersistenceDelegate<NationalAccount>
{
	// generated members
}
