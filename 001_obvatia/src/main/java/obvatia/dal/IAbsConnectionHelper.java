/*
 * Sets the life cycle of pooled connections: take one with openCon, give it back with closeConn,
 * drop a broken one with invalidateConnection and end the pool with destroyConnectionPool; the two
 * counters give the limit and how many connections are out.
 */
package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of database connections.
 */
public interface IAbsConnectionHelper
{
	public Connection openCon() throws SQLException;

	/**
	 * A connection outside the pool, to test that the database answers.
	 */
	public Connection openTestConnection() throws SQLException;

	/**
	 * Gives the connection back to the pool, or closes it for good (abort).
	 */
	public void closeConn(Connection con, boolean abort) throws SQLException;

	public boolean isValidConnection(Connection con) throws SQLException;

	public void invalidateConnection(Connection con) throws SQLException;

	public void destroyConnectionPool() throws SQLException;

	public int getMaxNumberOfConnectionsInPool();

	public int getNumberOfUsedConnections();
}
