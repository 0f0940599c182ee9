/*
 * Declares wearer-level persistence beyond the generic Wearer delegate. It covers per-customer
 * number allocation, lookups by customer and personal number, budget and dispenser credit queries,
 * exports driven by a PlantProcess, and customer-wide deactivation. Every call takes the caller's
 * Transaction and throws ServerArchipelException.
 */
package obvatia.dal.garment;

import java.util.List;

import java.sql.Date;
import obvatia.util.ABSResourceBundle;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer.
 */
public interface IPDWearer extends IPersistenceDelegate<Wearer> {

	/**
	 * Takes the whole Wearer object together with the web user id, rather than a wearer id.
	 */
	void checkGarmentBudgetTransaction(Transaction trans, Wearer wearer, long webUserID) throws ServerArchipelException;

	void exportForLineCards(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;

	long getDeliveryPointOfEmployment(Transaction trans, long wearerID, int seqNr) throws ServerArchipelException;

	long getFirstFreeWearerNumber(Transaction trans, long customerID) throws ServerArchipelException;

	long getMaxWearerNumber(Transaction trans, long customerID) throws ServerArchipelException;

	long getSumDispensCredit(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * Returns only an id as a long. personalNumber is a boxed Long, so a caller can pass null
	 * through the signature.
	 */
	long getWearerByNumber(Transaction trans, long cuID, Long personalNumber) throws ServerArchipelException;

	/**
	 * Returns a full Wearer, and takes personalNumber as Object with an int useWearerIDField. The
	 * signature therefore does not fix the key's type.
	 */
	Wearer getWearerByNumberGD(Transaction trans, long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException;

	List<String> getWearerFunctionForGarmentDispenserExport(Transaction trans, long customerID, long wearerNumber) throws ServerArchipelException;

	Wearer getWearerInfoFromWearerEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException;

	boolean hasWearerInvetoriesInCirc(Transaction trans, long newWearerID, long weID) throws ServerArchipelException;

	/**
	 * Works at customer level: it takes a whole Customer and an inactive date rather than a single
	 * wearer.
	 */
	void setWearerInactive(Transaction trans, Customer customer, Date inactiveDate) throws ServerArchipelException;

	long getMaxWearerActive(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Takes a resource bundle and a scanned IDCode string, and returns the matching Wearer.
	 */
	Wearer validateItemForIssueBagContentsScan(Transaction trans, ABSResourceBundle aBSResourceBundle, String IDCode) throws ServerArchipelException;

	/**
	 * Removal overload with a logNoDataFoundException flag and a withActions flag.
	 * IPDWearerEmployment declares the same signature.
	 */
	void remove(Transaction trans, long id, boolean logNoDataFoundException, boolean withActions) throws ServerArchipelException;

	int getNoOfUniqueGarmentsPerWearer(Transaction trans, long wearerID) throws ServerArchipelException;

	/**
	 * Counts per customer at a given date and also takes a cost center id. The result is an int.
	 */
	int getCountActiveWearersPerCustomer(Transaction trans, long customerID, Date date, long costCenterID) throws ServerArchipelException;

	/**
	 * Extended form of getFirstFreeWearerNumber that adds a requested number, an int firstNumber
	 * and an excluded wearer id. The excluded id is a boxed Long and may therefore be null.
	 */
	long getFirstFreeWearerPerCustomerNumber(Transaction trans, long customerID, long requestedNumber, int firstNumber, Long excludeWearerID) throws ServerArchipelException;
}
