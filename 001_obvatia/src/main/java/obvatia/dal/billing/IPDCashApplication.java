/*
 * Extends IPersistenceDelegate for CashApplication with one raw-list query by transaction id and
 * two single-record lookups, one by payment id and one by an id plus a debit id.
 */
package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CashApplication.
 */
public interface IPDCashApplication extends IPersistenceDelegate<CashApplication> {

	ArrayList getAppliedCashApplications(Transaction trans, long artransactionID) throws ServerArchipelException;

	CashApplication getDiscountDebit(Transaction trans, long paymentID) throws ServerArchipelException;

	CashApplication getExistingCashApplication(Transaction trans, long id, long debitID) throws ServerArchipelException;
}
