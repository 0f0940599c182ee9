package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment dispenser message.
 */
public interface IPDGarmentDispenserMessage extends IPersistenceDelegate<PersistentObject> {

	long getGDMForCode(Transaction trans, String uniqueNotificationID) throws ServerArchipelException;
}
