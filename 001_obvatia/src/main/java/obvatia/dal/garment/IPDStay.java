/*
 * Declares Stay persistence. It returns a two-level Hashtable mapping Integer keys to Long values,
 * the same shape as getStayID's two int arguments and long result.
 */
package obvatia.dal.garment;

import java.util.Hashtable;

import obvatia.bl.garment.Stay;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of stay.
 */
public interface IPDStay extends IPersistenceDelegate<Stay> {

	Hashtable<Integer,Hashtable<Integer,Long>> getInnitialCollection(Transaction trans) throws ServerArchipelException;

	long getStayID(Transaction trans, int stayType, int stayNr) throws ServerArchipelException;
}
