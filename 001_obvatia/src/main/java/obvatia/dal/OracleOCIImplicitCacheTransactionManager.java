/*
 * Provides a transaction manager that opens connections through an OracleImplicitCacheHelper and
 * tracks how many are left. The constructor builds the helper, seeds the available count from the
 * helper's max limit, and opens and closes one test connection. getTransaction builds a
 * Transaction, whose constructor calls createConnection on the manager registered for the same
 * type; that call opens the connection through the helper. closeTransaction rolls back, hands the
 * connection back to the helper and removes the transaction from the shared ConnectionPoolUtils
 * pool. Each transaction handed out lowers the count, and each one closed raises it.
 */
package obvatia.dal;

import obvatia.dal.session.DatabaseLoggingInfo;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;

import oracle.jdbc.OracleDatabaseMetaData;

public class OracleOCIImplicitCacheTransactionManager extends TransactionManager
{
	/**
	 * Starts at the helper's max limit, drops by one in getTransaction, rises by one in
	 * closeTransaction, and is reported by getCountAvailableTransactions.
	 */
	private int countAvailableConnections;
	private OracleImplicitCacheHelper helper = null;
	/**
	 * Static, so the NORMAL and BATCH instances share this one permit, and only one connection is
	 * opened at a time across both.
	 */
	private static Semaphore lock = new Semaphore(1);

	public OracleOCIImplicitCacheTransactionManager(String transactionManagertype, String dbServerName, String dbDriverType, String dbNetworkProtocol, int dbPortNumber, String dbSID, String dbUserName, String dbPassword, PropertiesChecked prop) throws SingletonException, SQLException
	{
		super(transactionManagertype);
		setTransactionManagertype(transactionManagertype);

		ExceptionHandlerServer.addToLog("Use " + this.getClass().getName() + "...");

		// Type "BATCH" with SID "DB1" gives cache name "BATCH-DB1", so each manager gets its own
		// cache name.
		String dbCacheName = transactionManagertype + "-" + dbSID;
		try
		{


			helper = OracleImplicitCacheHelper.createHelper(ExceptionHandlerServer.getErrorLog(),
					prop,
					dbDriverType,
					dbCacheName,
					dbSID,
					dbUserName,
					dbPassword,
					dbServerName,
					dbPortNumber);

			// A max limit that is not numeric makes parseInt throw NumberFormatException, which
			// fails construction.
			countAvailableConnections = Integer.parseInt(helper.getS_MaxLimit());
			// Open and close a test connection
			Connection conn = helper.openTestConnection();
			conn.close();
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
	}

	@Override
	public void reopenConnections() throws Exception
	{}

	@Override
	public void closeAllConnections() throws Exception
	{
		if (helper != null)
			helper.closeAllConnections();

		ConnectionPoolUtils.clearTransPool();

		// Both static references are cleared, so closing either manager leaves no NORMAL or BATCH
		// manager set.
		TransactionManager.transactionManager = null;
		TransactionManager.transactionManagerBatch = null;
	}

	@Override
	public Transaction getTransaction(long sysUserID) throws ServerArchipelException
	{
		try
		{

			Transaction trans = new Transaction(getTransactionManagertype());
			trans.setSysUserID(sysUserID);
			trans.setInUse(true);

			// The transaction is registered under its unique ID so closeTransaction can remove it
			// later.
			ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);

			trans.setTransactionManagerType(getTransactionManagertype());

			// createConnection returns null after an interrupted wait; this check turns that into
			// the msgNo_database error below.
			if (trans.getConnection() == null) throw new SQLException();

			countAvailableConnections--;

			// In debug mode the open transaction is recorded with 0 here, and closeTransaction
			// records it with 1.
			if (ExceptionHandlerBase.isDebugWorkingMode()) maintainOpenTransactions(trans, 0);

			return trans;
		}
		catch (SQLException e)
		{
			throw new ServerArchipelException(res.getString("msgNo_database"), e.getMessage());
		}
	}

	@Override
	public void closeTransaction(Transaction trans, boolean abort)
	{
		// The isInUse guard makes a second close of the same transaction do nothing.
		if (trans != null && trans.isInUse()) // recycle only if already taken
		{
			try
			{
				// Clean up the data cache of the transaction
				if (trans.isCaching()) trans.stopCaching();

				// Rollback prima del clean
				trans.rollback();

				if (DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer())
					DatabaseLoggingInfo.getInstance().cleanConnectionInfo(trans.getConnection());

			}
			catch (Exception sae)
			{
				ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("msgTransaction_cannot"));
			}
			finally
			{
				try
				{
					// This sits in finally so the connection goes back to the helper even when the
					// rollback or the logging cleanup failed.
					helper.closeConn(trans.getConnection(), abort);
				}
				catch (SQLException sae)
				{
					ExceptionHandlerServer.handleWithLogOnly(sae,
							"Error closing DB connection/removing from connection pool!");
				}

				// This must follow every getConnection call, because getConnection throws once a
				// transaction is aborted.
				if (abort)
					trans.setAborted(true);

				// setInUse throws if the flag already has the given value, so it is cleared
				// exactly once here.
				trans.setInUse(false);
				ConnectionPoolUtils.removeFromTransPool(trans.getUniqueID());
				countAvailableConnections++;

				if (ExceptionHandlerBase.isDebugWorkingMode()) maintainOpenTransactions(trans, 1);

			}
		}
	}

	public int getCountAvailableTransactions()
	{
		return countAvailableConnections;
	}

	@Override
	public String getDriverInfo() throws SQLException
	{
		return OracleDatabaseMetaData.getDriverNameInfo() + " " +
				OracleDatabaseMetaData.getDriverVersionInfo();
	}

	@Override
	public java.sql.Connection createConnection() throws SQLException
	{
		Connection c = null;
		try
		{
			// acquire waits with no time limit; an interrupt leaves c null.
			lock.acquire();
			c = helper.openCon();
		}
		catch (InterruptedException e)
		{}
		finally
		{
			lock.release();
		}
		return c;
	}

	@Override
	public boolean isValidConnection(Connection conn) throws SQLException
	{
		// Connections are not tested: always reported as valid
		return true;
	}

	public int getNumberOfUsedConnections()
	{
		// Before a helper exists these report 0.
		return (helper != null) ? helper.getNumberOfUsedConnections() : 0;
	}

	public int getMaxNumberOfConnectionsInPool()
	{
		return (helper != null) ? helper.getMaxNumberOfConnectionsInPool() : 0;
	}

	public static void setUpTransactionManagers(String dbServerName, String dbDriverType, String dbNetworkProtocol, int dbPortNumber, String dbSID, String dbSID_BATCH, String dbUser, String dbPassword, PropertiesChecked prop) throws SQLException, SingletonException
	{
		new OracleOCIImplicitCacheTransactionManager(
				"NORMAL",
				dbServerName,
				dbDriverType,
				dbNetworkProtocol,
				dbPortNumber,
				dbSID,
				dbUser,
				dbPassword,
				prop);
		// BATCH is built only when the batch SID is neither null nor empty.
		if (dbSID_BATCH != null && !dbSID_BATCH.equals(""))
			new OracleOCIImplicitCacheTransactionManager(
					"BATCH",
					dbServerName,
					dbDriverType,
					dbNetworkProtocol,
					dbPortNumber,
					dbSID_BATCH,
					dbUser,
					dbPassword,
					prop);
	}

	@Override
	public void invalidateConnection(Connection con)
	{

	}

	@Override
	public void setServerShutDown(boolean shutDown)
	{
		TransactionManager.serverShutDown = shutDown;
	}

}
