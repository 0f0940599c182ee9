/*
 * Extends the generic Container delegate with lookups by ID, by String code and by
 * SelectionCriteria, changes to ID codes, and a check that takes only the Transaction. Failures
 * surface as ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for Container.
 */
public interface IPDContainer extends IPersistenceDelegate<Container> {

	void addSecondaryID(Transaction trans, long iD, String newIDCode) throws ServerArchipelException;

	/**
	 * Same arguments as addSecondaryID, plus the isPrimary flag.
	 */
	void changeIDCode(Transaction trans, long iD, String newIDCode, boolean isPrimary) throws ServerArchipelException;

	ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	Container getContainer(Transaction trans, String str) throws ServerArchipelException;

	long getContainerID(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Both the result and excludeContainers are raw ArrayLists whose element type this signature
	 * leaves open.
	 */
	ArrayList getContainersDifferenceForDeliveryNote(Transaction trans, long customerID, ArrayList excludeContainers) throws ServerArchipelException;

	ArrayList getContainersForRAExport(Transaction trans, long iD) throws ServerArchipelException;

	String getPrimaryID(Transaction trans, long id) throws ServerArchipelException;

	String getSecondaryID(Transaction trans, long id) throws ServerArchipelException;

	boolean hasMoreBU(Transaction trans) throws ServerArchipelException;
}
