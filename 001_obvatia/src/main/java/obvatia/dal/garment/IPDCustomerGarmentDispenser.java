/*
 * Declares storage for CustomerGarmentDispenser records and a set of customer-level queries:
 * yes/no checks, an interface type lookup, and lists of customers, departments and distribution
 * points for import and export. Every call shares the caller's Transaction and reports failure as
 * ServerArchipelException.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of customer garment dispenser.
 */
public interface IPDCustomerGarmentDispenser extends IPersistenceDelegate<CustomerGarmentDispenser> {

	/**
	 * The answer depends on both the customer and an int interface type code.
	 */
	boolean existsCGDForCustomer(Transaction trans, long custID, int interfaceType) throws ServerArchipelException;

	int getCGDInterfaceType(Transaction trans, long cID) throws ServerArchipelException;

	ArrayList getCustomersForImportingGarmentDispenser(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes a plant ID and two interface type codes as from and to bounds, and returns an untyped
	 * list.
	 */
	ArrayList getCustomersToExport(Transaction trans, long plantID, int fromInterfaceType, int toInterfaceType) throws ServerArchipelException;

	ArrayList getDepartmentsNotExported(Transaction trans, long customerID) throws ServerArchipelException;

	ArrayList getDistributionPointsNotExported(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * The general pool check and the related pool check below are separate calls on the same
	 * customer ID, so a caller that needs both answers must make two calls.
	 */
	boolean isGeneralPoolCustomerGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException;

	boolean isRelatedPoolCustomerGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException;

	boolean existsGarmentDispenserForCustomer(Transaction trans, long id) throws ServerArchipelException;

	boolean isNoRegularOutscan(Transaction trans, long id) throws ServerArchipelException;

	boolean isGDImportRelevant(Transaction trans, long customerID) throws ServerArchipelException;
}
