/*
 * Declares the persistence contract for AcquisitionCode objects, wholly inherited from
 * IPersistenceDelegate without additions.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.AcquisitionCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAcquisitionCode extends IPersistenceDelegate<AcquisitionCode>
{
	// generated members
}
