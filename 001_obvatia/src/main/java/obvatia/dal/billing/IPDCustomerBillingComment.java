/*
 * Adds to IPersistenceDelegate for CustomerBillingComment three loaders that each return one
 * comment. The general loader chooses it by id, type, a flag and a date.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerBillingComment.
 */
public interface IPDCustomerBillingComment extends IPersistenceDelegate<CustomerBillingComment> {

	CustomerBillingComment loadComment(Transaction trans, long id, int type, boolean flag, Date date) throws ServerArchipelException;

	CustomerBillingComment loadInvoiceComment(Transaction trans, long id) throws ServerArchipelException;

	CustomerBillingComment loadStatementComment(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Unlike the loaders, remove receives no Transaction and keys the comment by id and an int
	 * type.
	 */
	void remove(long id, int type) throws ServerArchipelException;
}
