/*
 * Abstract base for the objects that hand out database transactions, keeping one process-wide
 * manager for "NORMAL" work and an optional one for "BATCH" work in static slots that the
 * constructors fill. Subclasses supply connection creation, validity checks and closing, while
 * this class builds on them: getTransaction(Session) reuses a session's cached transaction while
 * its connection is valid and otherwise releases it and builds a new one, under a static
 * one-permit semaphore. releaseTransaction and abortTransaction route to the manager matching the
 * transaction's own type. Transactions registered through maintainOpenTransactions can be listed
 * in debug mode.
 */
package obvatia.dal;

import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.Session;
import obvatia.dal.session.DatabaseLoggingInfo;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import oracle.jdbc.OracleDatabaseMetaData;

public abstract class TransactionManager {
	static ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	/**
	 * Filled by the constructors; a second registration into either slot throws
	 * SingletonException.
	 */
	protected static TransactionManager transactionManager = null;
	protected static TransactionManager transactionManagerBatch = null;
	protected int maxConnectionDB;
	/**
	 * Read only by getInstance() to choose AppServerStoppedException over NullPointerException
	 * when no NORMAL manager exists; the no-arg constructor clears it.
	 */
	protected static boolean serverShutDown = false;
	/**
	 * One permit shared by every instance, so only one thread at a time checks or resets a
	 * session's cached transaction; the permit is not reentrant.
	 */
	private static Semaphore lockTrans = new Semaphore(1);

	public abstract void setServerShutDown(boolean sd);

	/**
	 * Read by getTransactionForDBLogging to pick which registered manager creates the logging
	 * connection.
	 */
	private String transactionManagertype = "NORMAL";// BATCH //

	protected TransactionManager() throws SingletonException {
		if (transactionManager != null) {
			throw new SingletonException(res.getString("msgTransaction_manager"));
		}
		transactionManager = this;
		serverShutDown = false;
	}

	/**
	 * Registers only for the exact strings "NORMAL" or "BATCH"; any other string registers
	 * nowhere, and a null type fails on equals. Unlike the no-arg constructor it leaves
	 * serverShutDown and the type field unchanged.
	 */
	protected TransactionManager(String type) throws SingletonException {
		if (type.equals("NORMAL")) {
			if (transactionManager != null) {
				throw new SingletonException(res.getString("msgTransaction_manager"));
			}
			transactionManager = this;
		}
		if (type.equals("BATCH")) {
			if (transactionManagerBatch != null) {
				throw new SingletonException(res.getString("msgTransaction_manager"));
			}
			transactionManagerBatch = this;
		}
	}

	public static TransactionManager getInstance() {
		if (transactionManager == null) {
			if (serverShutDown) {
				throw new AppServerStoppedException();
			} else {
				throw new NullPointerException(res.getString("msgTransaction_manager1"));
			}
		}
		return transactionManager;
	}

	/**
	 * "BATCH" falls back to the NORMAL manager when no batch manager is registered; an unknown
	 * type returns the NORMAL slot without the null check that "NORMAL" gets.
	 */
	public static TransactionManager getInstance(String type) {
		if (type.equals("NORMAL")) {
			if (transactionManager == null) {
				throw new NullPointerException(res.getString("msgTransaction_manager1"));
			}
			return transactionManager;
		}
		if (type.equals("BATCH")) {
			if (transactionManagerBatch == null) {
				return transactionManager;
			}
			return transactionManagerBatch;
		}
		return transactionManager;
	}

	/**
	 * Method getTransaction.
	 *
	 * @param sysUserID
	 * @return Transaction
	 */
	public abstract Transaction getTransaction(long sysUserID) throws ServerArchipelException;
	/**
	 * Same as getServerTransaction but tags the transaction with the given user ID; the connection
	 * is recorded as a server connection when app-server session logging is on.
	 */
	public Transaction getServerTransactionForSysUserID(long sysUserID) throws ServerArchipelException
	{
		Transaction t=getTransaction(sysUserID);
		if(DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()){
			DatabaseLoggingInfo.getInstance().updateConnectionInfoForServer(t.getConnection());
		}
		return t;
	}
	public Transaction getServerTransaction() throws ServerArchipelException{
		Transaction t=getTransaction(0);

		if(DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()){
			DatabaseLoggingInfo.getInstance().updateConnectionInfoForServer(t.getConnection());
		}
		return t;
	}
	/**
	 * Method getTransactionForDBLogging.
	 *
	 * @param sysUserID
	 * @return Transaction
	 */
	public Transaction getTransactionForDBLogging(long sysUserID)
			throws ServerArchipelException {
		Transaction trans;
		try {
			// Two lookups: the NORMAL manager's type string picks the manager that opens a
			// brand-new connection. For example, if that type were "BATCH" and a batch manager
			// exists, the batch manager creates it.
			trans = new Transaction(getInstance(getInstance()	.getTransactionManagertype()).createConnection(), true, true);
			trans.setSysUserID(sysUserID);

			if(DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()){
				DatabaseLoggingInfo.getInstance().updateConnectionInfoForServer(trans.getConnection());
			}
			return trans;
		} catch (SQLException e) {
			throw new ServerArchipelException(res.getString("msgNo_database"),
					e.getMessage());
		}
	}
	/**
	 *
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public abstract boolean isValidConnection(Connection conn)throws SQLException;
	/**
	 *
	 * @param conn
	 * @throws SQLException
	 */
	public abstract void invalidateConnection(Connection conn)throws SQLException;
	/**
	 * Method getTransaction.
	 *
	 * @param session
	 * @return Transaction
	 */
	public Transaction getTransaction(Session session) throws ServerArchipelException {
		Transaction trans ;
		if (session.getTransaction() != null) {
			try {
				// Acquired only when the session already caches a transaction, so the first-time
				// path below runs without the lock.
				lockTrans.acquire();

				trans = session.getTransaction();
				Connection c=trans.getConnection();
				if(c!=null){
					// A cached transaction with a valid connection is returned as is, without a
					// new logging update.
					if(this.isValidConnection(c)){
						return session.getTransaction();
					}else{

						// reset transaction
						Transaction tr = session.getTransaction();
						// Detaching the session first makes isReleasable return true, so
						// releaseTransaction really closes the stale transaction.
						tr.setSession(null);

						releaseTransaction(tr);

						// Must be cleared before the recursive call: with no cached transaction
						// the call skips the semaphore, which this thread still holds and could
						// not acquire again.
						session.setTransaction(null);
						trans = getTransaction(session);
						// The recursive call builds a fresh transaction without storing it, so it
						// is attached to the session here.
						session.setTransaction(trans);
						return trans;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Every failure, including an interrupted acquire or a failed validity check,
				// surfaces as ServerArchipelException after its stack trace is printed.
				throw new ServerArchipelException(e.getMessage());
			} finally {
				lockTrans.release();
			}

		}
		// Reached when the session has no transaction or its cached transaction has a null
		// connection; a successful reset returns the transaction stored on the session above.
		Transaction t = getTransaction(session.getSysUserProfile().getObjectID());
		if(DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()){
			// Profiles with ID zero or below, or flagged as server sessions, are logged as server
			// connections; all others are logged against the session.
			if(session!=null&&session.getSysUserProfile()!=null&&(session.getSysUserProfile().getID()<=0||session.getSysUserProfile().isServerSession()))
			{
				DatabaseLoggingInfo.getInstance().updateConnectionInfoForServer(t.getConnection());
			}else
				DatabaseLoggingInfo.getInstance().updateConnectionInfoForSession(t.getConnection(), session);
		}
		return t;

	}

	/**
	 * Method releaseTransaction.
	 *
	 * @param trans
	 */
	public void releaseTransaction(Transaction trans)
			 {
		// A null transaction, or one still bound to a session, is left open here.
		if (!isReleasable(trans)) {
			return;
		}
		// Dispatches to the manager of the transaction's own type, so batch transactions are
		// closed by the batch manager.
		getInstance( trans.getTransactionManagerType() ).closeTransaction(trans, false);
	}

	/**
	 * Method abortTransaction.
	 *
	 * @param trans
	 */
	public void abortTransaction(Transaction trans) {
		getInstance(trans.getTransactionManagerType()).closeTransaction(trans, true);
	}

	/**
	 * Method closeTransaction.
	 *
	 * @param trans
	 * @param abort
	 */
	public abstract void closeTransaction(Transaction trans, boolean abort) ;

	/**
	 * Method closeAllConnections.
	 * 
	 * @throws Exception
	 */
	public abstract void closeAllConnections() throws Exception;

	/**
	 * Method reopenConnections.
	 * 
	 * @throws Exception
	 */
	public abstract void reopenConnections() throws Exception;

	/**
	 * Method createConnection.
	 * 
	 * @return Connection
	 */
	public abstract Connection createConnection() throws SQLException;

	public abstract String getDriverInfo() throws SQLException;


	/**
	 * Maps each transaction's unique ID to its toString text captured at registration; Hashtable
	 * synchronizes individual put and remove calls.
	 */
	private Hashtable<String, String> openTransactions = new Hashtable<String, String>();

	/**
	 * Method isReleasable.
	 *
	 * @param trans
	 * @return boolean
	 */
	public boolean isReleasable(Transaction trans) {
		if (trans != null && trans.getSession() != null)
			return false;
		return trans != null;
	}

	/**
	 * Method maintainOpenTransactions.
	 *
	 * @param trans
	 * @param op 0 registers the transaction, 1 removes it
	 */
	protected void maintainOpenTransactions(Transaction trans, int op) {
		// Any op other than 0 or 1 is ignored.
		if (op == 0)
			openTransactions.put(trans.getUniqueID(), trans.toString());
		if (op == 1)
			openTransactions.remove(trans.getUniqueID());
	}

	/**
	 * Method getOpenTransactions.
	 *
	 * @return String
	 */
	public String getOpenTransactions() {
		// Returns null when nothing is registered, and also when entries exist but debug mode is
		// off.
		if (openTransactions == null || openTransactions.size() < 1) {
			return null;
		}
		String text = null;
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			Enumeration<String> keys = openTransactions.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// The header is added once, before the first entry.
				text = (text != null) ? text
						: "\n===================================\n Transactions not removed from pool:";
				text += "\n" + openTransactions.get(key) + "\n";
			}
			text = (text != null) ? text
					+ "\n===================================" + "\n" : "";
		}
		return text;
	}

	/**
	 * @return the transactionManagertype
	 */
	public String getTransactionManagertype() {
		return transactionManagertype;
	}

	/**
	 * @param transactionManagertype
	 *            the transactionManagertype to set
	 */
	public void setTransactionManagertype(String transactionManagertype) {
		this.transactionManagertype = transactionManagertype;
	}

	protected static void abortConnection(Connection conn) throws SQLException {
		if (conn == null) {
			return;
		}

		// The abort runs only when the Oracle JDBC driver reports major version 12 or higher; with
		// older drivers the connection is left untouched.
		int oracleJDBCMajorVersionInfo  = OracleDatabaseMetaData.getDriverMajorVersionInfo();
		if (oracleJDBCMajorVersionInfo >= 12 ) {
			conn.abort(executor);
		}
	}

	/**
	 * Runs each command synchronously on the calling thread after printing it to standard output;
	 * a null command is skipped.
	 */
	protected final static Executor executor = new Executor() {
		@Override
		public void execute(Runnable command) {
			if (command != null) {
				System.out.println("...calling executor " + command);
				command.run();
			}
		}
	};
}
