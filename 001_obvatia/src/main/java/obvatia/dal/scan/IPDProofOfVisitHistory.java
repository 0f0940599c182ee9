/*
 * Persistence contract for ProofOfVisitHistory, adding one update that takes a raw ArrayList of
 * stops when stops are cancelled.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProofOfVisitHistory extends IPersistenceDelegate<ProofOfVisitHistory>
{
	void updateProofOfVisitForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException;
}
