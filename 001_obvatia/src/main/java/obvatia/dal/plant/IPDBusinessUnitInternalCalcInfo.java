package obvatia.dal.plant;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the internal calculation settings of a business unit (module INTERNALCALC).
 */
public interface IPDBusinessUnitInternalCalcInfo
{
	@SuppressWarnings("rawtypes")
	public ArrayList loadAll(Transaction trans, long businessUnitID) throws ServerArchipelException;
}
