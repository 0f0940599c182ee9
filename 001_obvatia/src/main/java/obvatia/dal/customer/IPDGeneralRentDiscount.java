/*
 * Binds IPersistenceDelegate to GeneralRentDiscount records and declares nothing further.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDGeneralRentDiscount extends IPersistenceDelegate<GeneralRentDiscount>
{
	// generated members
}
