/*
 * Persistence delegate for Subcontractor that returns typed lists: the treatments linked to one
 * subcontractor, the external available treatment types for it, and the subcontractors of the
 * current plant. That last call takes no plant ID, so the plant is resolved outside its arguments.
 */
package obvatia.dal.product;

import java.util.List;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSubcontractor extends IPersistenceDelegate<Subcontractor>
{
	List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(Transaction trans, long subcontractorID) throws ServerArchipelException;

	List<TreatmentType> getAllExternalAvailableTreatmentsType(Transaction trans, long subcontractorID) throws ServerArchipelException;

	List<Subcontractor> getAllSubcontractorsForCurrentPlant(Transaction trans) throws ServerArchipelException;
}
