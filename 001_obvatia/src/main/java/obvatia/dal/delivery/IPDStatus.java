/*
 * Declares operations on Status records. These include a list of excluded status ids chosen by
 * SelectionCriteria, a nested lookup table, a load by unique index into a given object, and
 * StatusDTO lists per Plant.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.plant.Plant;
import obvatia.dto.ra.StatusDTO;

/**
 * Persistence delegate for Status.
 */
public interface IPDStatus extends IPersistenceDelegate<Status> {

	ArrayList<Long> getAllStatusesNotIncluded(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns a two-level Hashtable keyed by String at both levels with Long values, so reading a
	 * value takes two get calls.
	 */
	Hashtable<String, Hashtable<String, Long>> getInnitialCollection(Transaction trans) throws ServerArchipelException;

	/**
	 * Returns nothing and takes a PersistentObject, so results can only be written into the object
	 * passed in.
	 */
	void loadByUniqueIndex(Transaction trans, PersistentObject po) throws ServerArchipelException;

	List<StatusDTO> retrieveStatusListForRA(Transaction trans, Plant plant) throws ServerArchipelException;
}
