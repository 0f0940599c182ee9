/*
 * Declares storage for GarmentDispenser records: lookups by customer, code, pool, delivery point
 * and wearer, a code range list for initial upload, and an interface type query. All of them run
 * within the caller's Transaction.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment dispenser.
 */
public interface IPDGarmentDispenser extends IPersistenceDelegate<GarmentDispenser> {

	/**
	 * The forPool flag switches between two selections for the same customer, and the result is a
	 * code String, not a GarmentDispenser object.
	 */
	String getFirstGarmentDispenserCode(Transaction trans, long customerID, boolean forPool) throws ServerArchipelException;

	String getFirstGarmentDispenserCodeFromWearer(Transaction trans, long wearerID) throws ServerArchipelException;

	GarmentDispenser getGarmentDispenserForCode(Transaction trans, long cuID, String dispenserCode) throws ServerArchipelException;

	GarmentDispenser getGarmentDispenserForCustomerPool(Transaction trans, long customerID) throws ServerArchipelException;

	GarmentDispenser getGarmentDispenserForDeliveryPoint(Transaction trans, long custID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * The range is given as two code Strings, minGDCode and maxGDCode.
	 */
	ArrayList getGarmentDispensersForInitialUpload(Transaction trans, long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException;

	int getInterfaceTypeGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException;

	boolean hasGarmentDispenserForSecondaryID(Transaction trans, long cID) throws ServerArchipelException;

	ArrayList getGarmentDispensersConnectedToWearer(Transaction trans, long wearerID) throws ServerArchipelException;
}
