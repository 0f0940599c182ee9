/*
 * Binds the shared IPersistenceDelegate contract to EDIInfo records and adds no methods of its
 * own.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.EDIInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDEDIInfo extends IPersistenceDelegate<EDIInfo>
{
	// generated members
}
