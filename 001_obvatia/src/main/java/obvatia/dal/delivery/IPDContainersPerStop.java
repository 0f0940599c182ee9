/*
 * Adds to the generic ContainersPerStop delegate one query by distribution point ID, returning a
 * raw ArrayList within the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ContainersPerStop.
 */
public interface IPDContainersPerStop extends IPersistenceDelegate<ContainersPerStop> {

	ArrayList getAllContainersPerStopForGrid(Transaction trans, long distributionPointID) throws ServerArchipelException;
}
