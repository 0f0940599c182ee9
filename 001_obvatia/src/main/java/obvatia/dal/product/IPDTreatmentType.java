/*
 * Persistence delegate for TreatmentType with a combo collection by SelectionCriteria, an ID
 * lookup from a String code, the types for a given Sterilizer, and a check for a link to a BU.
 * Each call uses the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDTreatmentType extends IPersistenceDelegate<TreatmentType>
{
	ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns a primitive long, so a missing code cannot be signalled by null.
	 */
	long getTreatmentTypeForCode(Transaction trans, String codeToFind) throws ServerArchipelException;

	List getTreatmentTypesForSterilizer(Transaction trans, Sterilizer s) throws ServerArchipelException;

	boolean isTreatmentTypeConnectedToBU(Transaction trans, long treatmentTypeID) throws ServerArchipelException;
}
