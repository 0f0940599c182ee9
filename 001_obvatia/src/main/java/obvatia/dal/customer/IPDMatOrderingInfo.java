/*
 * Declares persistence for MatOrderingInfo records and adds a single boolean check keyed by a
 * plpcID.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMatOrderingInfo extends IPersistenceDelegate<MatOrderingInfo>
{
	// generated members
	public boolean isLogoMat(Transaction trans, long plpcID) throws ServerArchipelException;
}
