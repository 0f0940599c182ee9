/*
 * Persists a contract purchase order given to a contract customer by copying it onto that
 * customer's row, instead of writing a row of its own.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPOCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ContractPOCustomer: a purchase order of the contract (the object's key) as the purchase
 * order of a contract customer, kept on the contract customer's row (CONTRACTCUSTOMER: its number and
 * value, with the dates the contract customer uses it), as CustomerMgr.loadContractPOCustomer,
 * updateContractPOCustomer and deleteContractPOCustomer read and change it.
 */
@Repository
public class PDContractPOCustomer extends PersistenceDelegate<ContractPOCustomer> implements IPDContractPOCustomer
{
	private IPDContractCustomer pdContractCustomer;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;

	public PDContractPOCustomer()
	{
		TABLENAME = "CONTRACTCUSTOMER";
	}

	/**
	 * The purchase order given to the contract customer (JPurchaseOrderToCustomer): the contract customer
	 * takes its number and value, from the start date given, until the end date when one is given.
	 */
	@Override
	public long create(Transaction trans, ContractPOCustomer obj) throws ServerArchipelException
	{
		// The purchase order is loaded under obj's own ID, so obj's key must be a
		// ContractPurchaseOrder key.
		ContractPurchaseOrder cpo = new ContractPurchaseOrder(obj.getID());
		pdContractPurchaseOrder.load(trans, cpo);
		ContractCustomer cc = new ContractCustomer(obj.getContractCustomer().getID());
		pdContractCustomer.load(trans, cc);
		cc.setPurchaseOrderNumber(cpo.getPurchaseOrderNumber());
		cc.setPOValue(cpo.getValue());
		cc.setPOStartDate(obj.getStartDateContractPOCustomer());
		// Without an end date, the contract customer keeps the end date it was loaded with.
		if (obj.getEndDateContractPOCustomer() != null)
			cc.setEndDateCustomerContract(obj.getEndDateContractPOCustomer());
		// updatePO writes the changed contract customer within the caller's transaction.
		pdContractCustomer.updatePO(trans, cc);
		// No new key is drawn; the caller gets back the purchase order ID it passed in.
		return obj.getID();
	}
}
