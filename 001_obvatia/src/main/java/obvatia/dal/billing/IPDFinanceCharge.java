/*
 * Declares finance-charge queries and a removal beyond the generic delegate; only the
 * outstanding-charges list takes a customer ID, and getMaxCutOffDate takes no Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.FinanceCharge;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for FinanceCharge.
 */
public interface IPDFinanceCharge extends IPersistenceDelegate<FinanceCharge> {

	/**
	 * Despite the exist prefix, this returns a java.sql.Date, not a boolean.
	 */
	Date existOutstandingFinanceChargesForCustomer(Transaction trans) throws ServerArchipelException;

	Date getMaxCutOffDate() throws ServerArchipelException;

	ArrayList getOutstandingFinanceChargesForCustomer(Transaction trans, long customerID, boolean flag) throws ServerArchipelException;

	void removeFinanceChargesForCustomer(Transaction trans) throws ServerArchipelException;
}
