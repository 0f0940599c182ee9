/*
 * Declares persistence for Currency objects purely through the inherited IPersistenceDelegate
 * contract.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Currency;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCurrency extends IPersistenceDelegate<Currency>
{
	// generated members
}
