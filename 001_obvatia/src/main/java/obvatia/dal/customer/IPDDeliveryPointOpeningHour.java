/*
 * Declares the persistence contract for DeliveryPointOpeningHour, with one store of a raw list of
 * opening hours under a single long id.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDeliveryPointOpeningHour extends IPersistenceDelegate<DeliveryPointOpeningHour>
{
	// generated members
	public void storeAll(Transaction trans, long id, ArrayList openingHours) throws ServerArchipelException;
}
