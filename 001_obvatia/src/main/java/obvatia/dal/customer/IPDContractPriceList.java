/*
 * Declares persistence for ContractPriceList objects. It adds a create-or-update call for a
 * contract, a lookup of all lists for a generalPriceListID, and a boolean product check for a
 * customer.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractPriceList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractPriceList extends IPersistenceDelegate<ContractPriceList>
{
	// generated members
	public ContractPriceList createOrUpdateGeneralPriceListForContract(Transaction trans, int priceType, Contract contract, ArrayList prices) throws ServerArchipelException;

	public java.util.ArrayList getAllContractPriceLists(Transaction trans, long generalPriceListID) throws ServerArchipelException;

	public boolean isProductDefinedInCustomerContract(Transaction trans, long productID, long customerID) throws ServerArchipelException;

	/**
	 * Returns void and takes an existing ContractPriceList plus a flag, so its results reach the
	 * caller only through oldCpl.
	 */
	public void load(Transaction trans, ContractPriceList oldCpl, boolean flag) throws ServerArchipelException;
}
