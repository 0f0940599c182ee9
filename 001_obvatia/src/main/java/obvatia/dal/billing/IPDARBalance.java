/*
 * Extends the generic IPersistenceDelegate contract for ARBalance with balance queries, bulk
 * updates keyed by an id, and an amount check. Every method receives the caller's Transaction, and
 * the queries return primitives or a single ARBalance rather than lists.
 */
package obvatia.dal.billing;

import obvatia.util.ProxyCallbackProgressListener;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.SQLException;
import obvatia.bl.billing.ARBalance;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ARBalance.
 */
public interface IPDARBalance extends IPersistenceDelegate<ARBalance> {

	boolean isFirstRecord(Transaction trans) throws ServerArchipelException;

	ARBalance getPreviousBalance(Transaction trans) throws ServerArchipelException, SQLException;

	/**
	 * Both end-balance getters take a decimals count. Unlike most methods here, they declare
	 * SQLException instead of ServerArchipelException, so callers must handle the JDBC exception
	 * themselves.
	 */
	double getEndBalanceDebit(Transaction trans, int decimals) throws SQLException;

	double getEndBalanceCredit(Transaction trans, int decimals) throws SQLException;

	double getAmountAR(Transaction trans, String debitCredit, int transactionType) throws ServerArchipelException;

	double getMiscAmount(Transaction trans, boolean plus) throws ServerArchipelException;

	void updateAllTransactions(Transaction trans, long id) throws ServerArchipelException;

	void updateAllRouteControls(Transaction trans, long id) throws ServerArchipelException;

	void updateAllTransactionsForReopen(Transaction trans, long id) throws ServerArchipelException;

	void updateAllRouteControlsForReopen(Transaction trans, long id) throws ServerArchipelException;

	boolean checkAmounts1(Transaction trans, ProxyCallbackProgressListener proxyPL, int decimals) throws ServerArchipelException, SQLException;
}
