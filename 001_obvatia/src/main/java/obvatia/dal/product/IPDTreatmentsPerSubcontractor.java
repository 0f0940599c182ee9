/*
 * Persistence delegate for TreatmentsPerSubcontractor whose storeAll writes a whole list of
 * treatment types for one subcontractor within the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTreatmentsPerSubcontractor extends IPersistenceDelegate<TreatmentsPerSubcontractor>
{
	void storeAll(Transaction trans, long subcontractorID, ArrayList allTreatmentsType) throws ServerArchipelException;
}
