package obvatia.dal;

import obvatia.util.MessageQueueThread;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The connection cache of the Oracle OCI driver: connections through the OCI URL of server, port
 * and SID, at most DBMaxConnections of them.
 */
public class OracleImplicitCacheHelper
{
	private final IAbsConnectionHelper pool;
	private final String maxLimit;

	private OracleImplicitCacheHelper(IAbsConnectionHelper pool, String maxLimit)
	{
		this.pool = pool;
		this.maxLimit = maxLimit;
	}

	public static OracleImplicitCacheHelper createHelper(MessageQueueThread log, Properties prop, String dbDriverType, String dbCacheName, String dbSID,
			String dbUserName, String dbPassword, String dbServerName, int dbPortNumber) throws SQLException
	{
		String url = "jdbc:oracle:" + dbDriverType + ":@" + dbServerName + ":" + dbPortNumber + ":" + dbSID;
		IAbsConnectionHelper pool = ConnectionPoolHelper.createConnectionPoolHelper(log, prop, dbDriverType, url, dbCacheName, dbSID, dbUserName, dbPassword,
				dbServerName, dbPortNumber);
		return new OracleImplicitCacheHelper(pool, String.valueOf(pool.getMaxNumberOfConnectionsInPool()));
	}

	public String getS_MaxLimit()
	{
		return maxLimit;
	}

	public Connection openTestConnection() throws SQLException
	{
		return pool.openTestConnection();
	}

	public Connection openCon() throws SQLException
	{
		return pool.openCon();
	}

	public void closeConn(Connection con, boolean abort) throws SQLException
	{
		pool.closeConn(con, abort);
	}

	public void closeAllConnections() throws SQLException
	{
		pool.destroyConnectionPool();
	}

	public int getNumberOfUsedConnections()
	{
		return pool.getNumberOfUsedConnections();
	}

	public int getMaxNumberOfConnectionsInPool()
	{
		return pool.getMaxNumberOfConnectionsInPool();
	}
}
