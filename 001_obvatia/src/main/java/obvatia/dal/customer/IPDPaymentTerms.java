/*
 * Binds IPersistenceDelegate to PaymentTerms records, so callers have only the inherited
 * operations.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPaymentTerms extends IPersistenceDelegate<PaymentTerms>
{
	// generated members
}
