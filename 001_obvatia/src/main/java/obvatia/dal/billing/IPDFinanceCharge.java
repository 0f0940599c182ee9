package obvatia.dal.billing;

import obvatia.bl.billing.FinanceCharge;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for FinanceCharge.
 */
public interface IPDFinanceCharge extends IPersistenceDelegate<FinanceCharge> {

	Customer existOutstandingFinanceChargesForCustomer(Transaction trans) throws ServerArchipelException;

	Date getMaxCutOffDate() throws ServerArchipelException;

	Customer getOutstandingFinanceChargesForCustomer(Transaction trans, long id, boolean flag) throws ServerArchipelException;

	void removeFinanceChargesForCustomer(Transaction trans) throws ServerArchipelException;
}
