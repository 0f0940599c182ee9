/*
 * Declares the persistence-delegate contract for RouteTransaction objects, with
 * IPersistenceDelegate bound to RouteTransaction. Every method takes a persistence Transaction
 * first and may throw ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public abstract interface IPDRouteTransaction extends IPersistenceDelegate<RouteTransaction>
{
	public abstract ArrayList<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(Transaction transaction, SelectionCriteria criteria) throws ServerArchipelException;

	public abstract ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(Transaction transaction, SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Returns an int rather than a long, so the count it reports cannot exceed Integer.MAX_VALUE.
	 */
	public abstract int countRouteTransPerCategory(Transaction transaction, long categoryID, long ctypeID, boolean rejectedOnly) throws ServerArchipelException;

	public abstract void updateRouteTransaction(Transaction transaction, RouteTransaction rt) throws ServerArchipelException;

	public abstract void processRejectedTransForRouteControl(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract void UpdateTransactionsForNewlyAddedPerson(Transaction transaction, long personID) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean despite the question-like name, so callers must compare
	 * the number instead of testing true or false.
	 */
	public abstract int hasOrdersPending(Transaction transaction, long routeControlID, long routeTransactionID) throws ServerArchipelException;

	/**
	 * The result is a raw ArrayList, so callers cast each element. p_isCredit is the only flag
	 * that varies the query.
	 */
	public abstract ArrayList getRouteTransactionsWithSameMaster(Transaction transaction, RouteTransaction rt, boolean p_isCredit)
			throws ServerArchipelException;

	public abstract RouteTransaction getRouteTransactionForInvoiceLineAndTransType(Transaction transaction, InvoiceHeader invoice, InvoiceLine invoiceLine,
			int transType) throws ServerArchipelException;

	/**
	 * The transaction type is an int code passed before the route control ID, so swapping these
	 * two numeric arguments would still compile after a widening.
	 */
	public abstract RouteTransaction getRouteTansactionForRouteControl(Transaction transaction, int p_transType, long rcID) throws ServerArchipelException;

	public abstract void approveAllTransForRouteControl(Transaction transaction, long routeControlID) throws ServerArchipelException;

	/**
	 * Takes both the persistence Transaction t and a TransactionDTO. These are unrelated types
	 * despite the similar names, and the primitive long result cannot be null.
	 */
	public abstract long getOldMasterRouteTransactionID(Transaction t, TransactionDTO trDTO) throws ServerArchipelException;
}
