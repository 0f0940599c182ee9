/*
 * Binds IPersistenceDelegate to GeneralWashDiscount records and declares nothing further.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDGeneralWashDiscount extends IPersistenceDelegate<GeneralWashDiscount>
{
	// generated members
}
