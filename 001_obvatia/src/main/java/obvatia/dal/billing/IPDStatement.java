/*
 * Declares statement lookups for open charges, for reprint by date, customer range, chain code
 * range and other keys, and a filtered collection; the delegate is typed to PersistentObject.
 */
package obvatia.dal.billing;

import obvatia.util.SelectionCriteria;
import obvatia.dal.Transaction;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Statement.
 */
public interface IPDStatement extends IPersistenceDelegate<PersistentObject> {

	/**
	 * This method and getStatementsForReprint take no Transaction, unlike getCollection.
	 */
	ArrayList getStatementsForOpenCharges(ArrayList openCharges, long id) throws ServerArchipelException;

	ArrayList getStatementsForReprint(Date date, long minCustNo, long maxCustNo, int sortOn, long frequencyID, String minChainCode, String maxChainCode, long layoutID, long businessUnitID) throws ServerArchipelException;

	/**
	 * allBu is a boxed Boolean, so null is a possible argument.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, Boolean allBu) throws ServerArchipelException;
}
