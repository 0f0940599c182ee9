/*
 * Declares persistence for ContractProduct objects, adding one call that gathers a contract's
 * information into a DTOContractForContractProduct for a given contractID.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ContractProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOContractForContractProduct;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractProduct extends IPersistenceDelegate<ContractProduct>
{
	// generated members
	public DTOContractForContractProduct getAllContractInfoForContractProduct(Transaction trans, long contractID) throws ServerArchipelException;
}
