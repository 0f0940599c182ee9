/*
 * Declares storage for GarmentDispenserMessage records with one lookup from a unique notification
 * ID String to a long ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.GarmentDispenserMessage;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment dispenser message.
 */
public interface IPDGarmentDispenserMessage extends IPersistenceDelegate<GarmentDispenserMessage> {

	long getGDMForCode(Transaction trans, String uniqueNotificationID) throws ServerArchipelException;
}
