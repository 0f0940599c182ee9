/*
 * Declares wearer function lookups by customer and function code. It also declares list queries
 * for an export by customer and for a list of customers.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import java.util.List;
import java.util.ArrayList;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of wearer function.
 */
public interface IPDWearerFunction extends IPersistenceDelegate<WearerFunction> {

	/**
	 * The only method here without a Transaction. It filters by SelectionCriteria alone.
	 */
	ArrayList getShortCollection(SelectionCriteria sc) throws ServerArchipelException;

	String getWearerFunctionDescriptionForCustomer(Transaction trans, long customerID, String functionCode) throws ServerArchipelException;

	/**
	 * Returns the id as a long for the same customer and function code pair that the description
	 * lookup takes.
	 */
	long getWearerFunctionIDForCode(Transaction trans, long cuID, String functionCode) throws ServerArchipelException;

	ArrayList getWearerFunctionsForWNCInitialExport(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Takes a typed List<Customer> but returns a raw ArrayList.
	 */
	ArrayList getAllWearerFunctionsForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException;
}
