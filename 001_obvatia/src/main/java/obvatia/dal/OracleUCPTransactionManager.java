/*
 * Provides a transaction manager built on a pool from ConnectionPoolHelper. The constructor
 * creates the pool, copies its maximum size into maxConnectionDB, reads the connection wait
 * timeout, and logs the database and driver versions from a test connection. getTransaction builds
 * a Transaction, which opens its connection through createConnection on the manager registered for
 * its type; that call holds a static single permit for at most the timeout and records the
 * connection's metadata for getDriverInfo. closeTransaction rolls back, returns the connection to
 * the pool and drops the transaction from the shared ConnectionPoolUtils pool.
 */
package obvatia.dal;

import obvatia.dal.session.DatabaseLoggingInfo;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OracleUCPTransactionManager extends TransactionManager
{

	private IAbsConnectionHelper helper = null;
	/**
	 * Refreshed by each createConnection; it stays null until the first connection, and until then
	 * getDriverInfo returns null.
	 */
	private DatabaseMetaData meta = null;
	private static Semaphore lock = new Semaphore(1);
	/**
	 * Static and overwritten by each constructor, so the last manager built sets the timeout for
	 * all of them.
	 */
	private static int connectionWaitTimeout = 0;

	public OracleUCPTransactionManager(String dbServerName, String dbDriverType, String dbThinUrl, String dbNetworkProtocol, int dbPortNumber, String dbSID, String dbUserName, String dbPassword, PropertiesChecked prop) throws SingletonException, SQLException
	{
		// With no type given, the manager is built as NORMAL.
		this("NORMAL", dbServerName, dbDriverType, dbThinUrl, dbNetworkProtocol, dbPortNumber, dbSID, dbUserName, dbPassword, prop);
	}

	public OracleUCPTransactionManager(String transactionManagertype, String dbServerName, String dbDriverType, String dbThinUrl, String dbNetworkProtocol, int dbPortNumber, String dbSID, String dbUserName, String dbPassword, PropertiesChecked prop) throws SingletonException, SQLException
	{
		super(transactionManagertype);
		setTransactionManagertype(transactionManagertype);

		String dbCacheName = transactionManagertype + "-" + dbSID;

		try
		{
			helper = ConnectionPoolHelper.createConnectionPoolHelper(ExceptionHandlerServer.getErrorLog(),
					prop,
					dbDriverType,
					dbThinUrl,
					dbCacheName,
					dbSID,
					dbUserName,
					dbPassword,
					dbServerName,
					dbPortNumber);

			maxConnectionDB = Integer.valueOf(helper.getMaxNumberOfConnectionsInPool());
			// The value is in seconds, with "30" as the default; a value that is not numeric
			// throws NumberFormatException.
			connectionWaitTimeout = Integer.parseInt(prop.getProperty("DBConnectionWaitTimeout", "30"));

			// Testo la connessione
			Connection con = helper.openTestConnection();
			ExceptionHandlerServer.addToLog("...Test connection successfull. DB version: "
					+ con.getMetaData().getDatabaseProductVersion() + ". Driver version: " + dbDriverType + " jdbc driver "
					+ con.getMetaData().getDriverVersion());
			con.close();
		}
		catch (SQLException sqle)
		{
			throw sqle; // lancio l'eccezione
		}
	}

	@Override
	public void reopenConnections() throws Exception
	{}

	@Override
	public void closeAllConnections() throws Exception
	{

		// The transaction pool is cleared before the connection pool is destroyed.
		ConnectionPoolUtils.clearTransPool();

		if (helper != null) helper.destroyConnectionPool();

		TransactionManager.transactionManager = null;
		TransactionManager.transactionManagerBatch = null;
	}

	@Override
	public boolean isValidConnection(Connection con) throws SQLException
	{

		// Transaction wraps connections in ABSConnection when the debug logger is enabled, so
		// wrapped ones use their own check and the rest go to the helper.
		if (con instanceof ABSConnection)
			return ((ABSConnection) con).isValid();
		else
			return helper.isValidConnection(con);
	}

	@Override
	public void invalidateConnection(Connection con) throws SQLException
	{
		helper.invalidateConnection(con);
	}

	@Override
	public Transaction getTransaction(long sysUserID) throws ServerArchipelException
	{
		// Without a helper, the call fails with msgServer_not_connected before any Transaction is
		// built.
		if (helper == null) throw new ServerArchipelException(res.getString("msgServer_not_connected"), "");

		try
		{
			Transaction trans = new Transaction(getTransactionManagertype());
			trans.setSysUserID(sysUserID);
			trans.setInUse(true);

			ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);

			if (ExceptionHandlerBase.isDebugWorkingMode()) maintainOpenTransactions(trans, 0);

			trans.setTransactionManagerType(getTransactionManagertype());

			// A null connection, such as after an interrupted wait in createConnection, is
			// reported as msgNo_database.
			if (trans.getConnection() == null) throw new SQLException();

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
		if (trans != null && trans.isInUse()) // recycle only if already taken
		{
			try
			{
				// Clean up the data cache of the transaction
				if (trans.isCaching()) trans.stopCaching();

				// Rollback prima del clean
				trans.rollback();

				// Session cleanup runs only when logging settings exist, session logging is on and
				// the connection still passes isValidConnection; an SQLException from that check
				// is caught below and only logged.
				if (DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo() != null
						&& DatabaseLoggingInfo.getInstance().getDatabaseSettingsLoggingInfo()
								.isLogDBSessionAppServer()
						&& isValidConnection(trans.getConnection()))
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
					// A null connection skips closeConn but still lets the flags and the pool
					// entry be cleared.
					if (trans.getConnection() != null) helper.closeConn(trans.getConnection(), abort);

					// This comes after getConnection, which throws once aborted is set.
					if (abort)
						trans.setAborted(true);

					trans.setInUse(false);
					ConnectionPoolUtils.removeFromTransPool(trans.getUniqueID());
					if (ExceptionHandlerBase.isDebugWorkingMode()) maintainOpenTransactions(trans, 1);
				}
				catch (SQLException sae1)
				{
					ExceptionHandlerServer.handleWithLogOnly(sae1,
							"Error closing DB connection/removing from connection pool!");
				}
			}
		}
	}

	@Override
	public String getDriverInfo() throws SQLException
	{
		if (meta != null) return meta.getDriverVersion();

		return null;
	}

	@Override
	public java.sql.Connection createConnection() throws SQLException
	{
		Connection c = null;
		boolean permit = false;
		try
		{
			// Waits at most connectionWaitTimeout seconds (30 by default) for the single permit;
			// on timeout the SQLException propagates out of Transaction's constructor, and
			// getTransaction wraps it.
			permit = lock.tryAcquire(connectionWaitTimeout, TimeUnit.SECONDS);
			if (!permit)
				throw new SQLException(res.getString("msgNo_database"));
			else
			{
				c = helper.openCon();
				meta = c.getMetaData();
			}
		}
		catch (InterruptedException e)
		{}
		finally
		{
			// The permit is released only when tryAcquire granted it.
			if (permit) lock.release();
		}

		return c;
	}

	public int getNumberOfUsedConnections()
	{
		return (helper != null) ? helper.getNumberOfUsedConnections() : 0;
	}

	public int getMaxNumberOfConnectionsInPool()
	{
		return (helper != null) ? helper.getMaxNumberOfConnectionsInPool() : 0;
	}

	public static void setUpTransactionManagers(String dbServerName, String dbDriverType, String dbThinUrl, String dbNetworkProtocol, int dbPortNumber, String dbSID, String dbSID_BATCH, String dbUser, String dbPassword, PropertiesChecked prop) throws SQLException, SingletonException
	{
		// NORMAL is always built on the main SID; BATCH is built as well on the batch SID when one
		// is given.
		new OracleUCPTransactionManager(
				"NORMAL",
				dbServerName,
				dbDriverType,
				dbThinUrl,
				dbNetworkProtocol,
				dbPortNumber, dbSID,
						dbUser,
						dbPassword,
						prop);
		// BATCH is built only when the batch SID is neither null nor empty.
		if ((dbSID_BATCH != null) && (!dbSID_BATCH.equals("")))
			new OracleUCPTransactionManager(
					"BATCH",
					dbServerName,
					dbDriverType,
					dbThinUrl,
					dbNetworkProtocol,
					dbPortNumber, dbSID_BATCH,
							dbUser,
							dbPassword,
							prop);
	}

	@Override
	public void setServerShutDown(boolean shutDown)
	{
		TransactionManager.serverShutDown = shutDown;
	}

}
