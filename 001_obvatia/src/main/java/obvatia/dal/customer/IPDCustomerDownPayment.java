/*
 * Declares the persistence contract for CustomerDownPayment records, with two boolean consistency
 * checks and a per-customer load, all inside a caller's Transaction.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerDownPayment extends IPersistenceDelegate<CustomerDownPayment>
{
	// generated members
	public boolean existsCustomerDownPaymentOverlap(Transaction trans, long customerDownPaymentID, long customerID, long costCenterID, Date startDate, Date endDate) throws ServerArchipelException;

	public boolean existsMultiplePaymentTerms(Transaction trans, long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the caller casts each element.
	 */
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;
}
