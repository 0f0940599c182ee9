/*
 * Persistence contract for TreatmentScan, adding one read that returns a raw ArrayList of
 * treatment scans chosen by a SelectionCriteria.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDTreatmentScan extends IPersistenceDelegate<TreatmentScan>
{
	public ArrayList getAllTreatmentScansForMaintainTreatmentScan(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
}
