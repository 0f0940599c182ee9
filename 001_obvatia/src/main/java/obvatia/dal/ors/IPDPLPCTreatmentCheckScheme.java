/*
 * Adds one getUnique lookup to the generic delegate for PLPCTreatmentCheckScheme; it returns a
 * long for the given scheme object.
 */
package obvatia.dal.ors;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPLPCTreatmentCheckScheme extends IPersistenceDelegate<PLPCTreatmentCheckScheme> {

	public long getUnique(Transaction trans, PLPCTreatmentCheckScheme lPlpcts) throws ServerArchipelException;

}
