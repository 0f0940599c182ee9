/*
 * Declares persistence for ContractDiscountList objects, adding a create-or-update call that takes
 * an int priceType, a Contract and a raw ArrayList, and returns the resulting
 * ContractDiscountList.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractDiscountList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractDiscountList extends IPersistenceDelegate<ContractDiscountList>
{
	// generated members
	public ContractDiscountList createOrUpdateGeneralDiscountListForContract(Transaction trans, int priceType, Contract contract, ArrayList arrayList) throws ServerArchipelException;
}
