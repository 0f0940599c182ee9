/*
 * Declares persistence for ContractProductMiscellaneous objects, adding boolean uniqueness checks
 * for an eanNumber and a nanNumber, each scoped by a contractID and a contractProductID.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractProductMiscellaneous;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractProductMiscellaneous extends IPersistenceDelegate<ContractProductMiscellaneous>
{
	// generated members
	public boolean isEANNumberUnique(Transaction trans, long contractID, long contractProductID, long eanNumber) throws ServerArchipelException;

	/**
	 * Also takes a productID, which the eanNumber check lacks.
	 */
	public boolean isNANNumberUnique(Transaction trans, long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException;
}
