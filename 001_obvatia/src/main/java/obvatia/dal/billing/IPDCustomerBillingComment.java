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

	String loadComment(Transaction trans, long id, int value, boolean flag, Date date) throws ServerArchipelException;

	String loadInvoiceComment(Transaction trans, long id) throws ServerArchipelException;

	String loadStatementComment(Transaction trans, long iD) throws ServerArchipelException;
}
