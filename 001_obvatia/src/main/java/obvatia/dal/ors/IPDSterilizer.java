/*
 * Adds to the generic delegate for Sterilizer one lookup of a Sterilizer by its String code.
 */
package obvatia.dal.ors;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.Sterilizer;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSterilizer extends IPersistenceDelegate<Sterilizer> {

	public Sterilizer getSterilizerByCode(Transaction trans, String sterilizerCode) throws ServerArchipelException;


}
