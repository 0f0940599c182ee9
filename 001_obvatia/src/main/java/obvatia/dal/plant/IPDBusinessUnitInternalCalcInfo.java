/*
 * Declares persistence of BusinessUnitInternalCalcInfo with one extra bulk load per business unit.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnitInternalCalcInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the internal calculation settings of a business unit (module INTERNALCALC).
 */
public interface IPDBusinessUnitInternalCalcInfo extends IPersistenceDelegate<BusinessUnitInternalCalcInfo>
{
	/**
	 * Returns a raw ArrayList, which is why rawtypes is suppressed; the element type is not fixed
	 * here.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList loadAll(Transaction trans, long businessUnitID) throws ServerArchipelException;
}
