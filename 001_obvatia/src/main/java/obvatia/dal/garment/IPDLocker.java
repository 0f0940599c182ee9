/*
 * Declares storage for Locker records: lookups by bank, locker and delivery point, releasing a
 * wearer's locker, connected employment queries, a list for a set of customers, and a check for
 * several wearers on one bank locker.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.Locker;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of locker.
 */
public interface IPDLocker extends IPersistenceDelegate<Locker> {

	long getBankDeliveryPoint(Transaction trans, String bank, long customerID) throws ServerArchipelException;

	long getLockerToReleaseForWearer(Transaction trans, long wearerID) throws ServerArchipelException;

	int getNoOfConnectedEmployments(Transaction trans, long lockerID) throws ServerArchipelException;

	/**
	 * Takes both the wearer ID and a delivery point ID.
	 */
	void releaseLockerOnWearerEmployment(Transaction trans, long wearerID, long dpID) throws ServerArchipelException;

	ArrayList getAllLockersForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException;

	/**
	 * Identifies a locker by its bank and locker Strings within one delivery point.
	 */
	long getLockerID(Transaction trans, String bank, String locker, long deliveryPointID) throws ServerArchipelException;

	long getConnectedWearerEmploymentID(Transaction trans, long lockerID) throws ServerArchipelException;

	boolean areMultipleWearersOnSameBankLocker(Transaction trans, long customerID) throws ServerArchipelException;
}
