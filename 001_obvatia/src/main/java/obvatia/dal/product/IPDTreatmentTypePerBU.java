/*
 * Persistence delegate for TreatmentTypePerBU. Its one extra read takes the treatment type IDs as
 * a single String and an onlyActive Boolean that, being boxed, may be null.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTreatmentTypePerBU extends IPersistenceDelegate<TreatmentTypePerBU>
{
	ArrayList getAllTreatmentsAndCharacteristicsForTreatmentScan(Transaction trans, long id, String treatmentTypeIDs, Boolean onlyActive) throws ServerArchipelException;
}
