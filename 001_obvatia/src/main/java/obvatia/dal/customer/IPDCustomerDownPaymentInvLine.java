/*
 * Declares the persistence contract for CustomerDownPaymentInvLine records, plus one history query
 * driven by a SelectionCriteria object.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The history query returns a typed ArrayList<CustomerDownPaymentInvLine>, so results need no
 * cast.
 */
public interface IPDCustomerDownPaymentInvLine extends IPersistenceDelegate<CustomerDownPaymentInvLine>
{
	// generated members
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
}
