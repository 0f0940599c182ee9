/*
 * Declares the tax definition operations beyond the generic delegate's. Each runs inside the
 * caller's Transaction and reports failures as ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.States;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for TaxDefinition.
 */
public interface IPDTaxDefinition extends IPersistenceDelegate<PersistentObject> {

	/**
	 * Returns a raw ArrayList, so callers cast its elements themselves.
	 */
	ArrayList getTaxGroupsToSuppress(Transaction trans, States states) throws ServerArchipelException;

	void storeAll(Transaction trans, ArrayList taxDefinitions) throws ServerArchipelException;
}
