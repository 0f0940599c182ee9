/*
 * Lends out dynamic proxies over physical JDBC connections. openCon reuses a pooled connection
 * that still passes isValid, or opens a new one while fewer than maxConnections proxies are
 * counted as used, and wraps it in a Lease. Handing the proxy back, by closeConn or by its own
 * close, marks the lease closed and rolls back any open transaction. The physical connection then
 * goes back onto the free stack, or is closed when aborting, when the pool is destroyed or when
 * the connection is already dead. All bookkeeping is guarded by the pool's monitor, which the
 * proxy's close takes as well.
 */
package obvatia.dal;

import obvatia.util.MessageQueueThread;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The connection pool of the server and the report server: up to DBMaxConnections connections
 * (setting, 20 by default) to the database at the JDBC URL of the settings, kept open and lent
 * out. The "thin" driver type takes the URL as given (dbThinUrl); otherwise the Oracle thin URL
 * is built from server, port and SID. As a pool's logical connection, a connection lent reports itself closed once
 * it is handed back (closeConn, or its own close), which gives the connection behind it back to the pool.
 */
public class ConnectionPoolHelper implements IAbsConnectionHelper
{
	/**
	 * May be null; every use checks it first.
	 */
	private final MessageQueueThread log;
	private final String url;
	private final Properties connectionProperties = new Properties();
	private final int maxConnections;
	private final String cacheName;

	/**
	 * Physical connections ready for reuse, used as a stack, so the most recently returned
	 * connection is lent first.
	 */
	private final ArrayDeque<Connection> free = new ArrayDeque<Connection>();
	/**
	 * Proxies counted against maxConnections, compared by identity because Lease forwards equals
	 * and hashCode of a proxy to the physical connection.
	 */
	private final Set<Connection> used = Collections.newSetFromMap(new IdentityHashMap<Connection, Boolean>());
	/** the connections lent out and what lies behind each */
	private final Map<Connection, Lease> lent = new IdentityHashMap<Connection, Lease>();
	/**
	 * Set once by destroyConnectionPool; afterwards openCon refuses, and any connection handed
	 * back is closed instead of pooled.
	 */
	private boolean destroyed = false;

	private ConnectionPoolHelper(MessageQueueThread log, String url, String user, String password, int maxConnections, String cacheName)
	{
		this.log = log;
		this.url = url;
		this.maxConnections = maxConnections;
		this.cacheName = cacheName;
		connectionProperties.setProperty("user", user);
		connectionProperties.setProperty("password", password);
	}

	public static IAbsConnectionHelper createConnectionPoolHelper(MessageQueueThread log, Properties prop, String dbDriverType, String dbThinUrl, String dbCacheName,
			String dbSID, String dbUserName, String dbPassword, String dbServerName, int dbPortNumber) throws SQLException
	{
		String url;
		// A URL starting with jdbc: is used as given; anything else, including null, builds the
		// Oracle thin form, e.g. server db1, port 1521 and SID ORCL give
		// jdbc:oracle:thin:@db1:1521:ORCL.
		if (dbThinUrl != null && dbThinUrl.startsWith("jdbc:"))
			url = dbThinUrl;
		else
			url = "jdbc:oracle:thin:@" + dbServerName + ":" + dbPortNumber + ":" + dbSID;
		// A non-numeric DBMaxConnections makes parseInt throw a NumberFormatException, not an
		// SQLException.
		int max = Integer.parseInt(prop.getProperty("DBMaxConnections", "20"));
		String driver = prop.getProperty("DBDriverClass");
		if (driver != null && !driver.equals(""))
		{
			try
			{
				// Loads the named driver class; with the setting empty or missing, finding a
				// driver is left to DriverManager alone.
				Class.forName(driver);
			}
			catch (ClassNotFoundException e)
			{
				throw new SQLException("JDBC driver " + driver + " not found");
			}
		}
		if (log != null)
			log.add("Connection pool " + dbCacheName + ": " + url + ", at most " + max + " connections");
		return new ConnectionPoolHelper(log, url, dbUserName, dbPassword, max, dbCacheName);
	}

	public synchronized Connection openCon() throws SQLException
	{
		if (destroyed)
			throw new SQLException("Connection pool " + cacheName + " is closed");
		// Stale pooled connections are closed and dropped one by one until a live one is found or
		// the stack is empty; isValid waits at most 5 seconds for each.
		while (!free.isEmpty())
		{
			Connection c = free.pop();
			if (!c.isClosed() && c.isValid(5))
				return lend(c);
			closeQuietly(c);
		}
		// callers may close a connection themselves instead of handing it back
		used.removeIf(c -> { try { return c.isClosed(); } catch (SQLException e) { return true; } });
		// Only proxies still open are counted; for example, with a maximum of 20 and 20 open
		// proxies, the call fails at once instead of waiting for one to come back.
		if (used.size() >= maxConnections)
			throw new SQLException("All " + maxConnections + " connections of pool " + cacheName + " are in use");
		// The new physical connection is not pushed onto free; it reaches the pool only when its
		// proxy is handed back.
		return lend(DriverManager.getConnection(url, connectionProperties));
	}

	private Connection lend(Connection physical)
	{
		Lease lease = new Lease(physical);
		Connection c = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, lease);
		// lent maps each proxy to its lease so giveBack can find the physical connection; used
		// counts the proxy against the limit.
		lent.put(c, lease);
		used.add(c);
		return c;
	}

	public Connection openTestConnection() throws SQLException
	{
		// Neither counted nor wrapped: the caller owns this connection and must close it.
		return DriverManager.getConnection(url, connectionProperties);
	}

	public synchronized void closeConn(Connection con, boolean abort) throws SQLException
	{
		// A connection that is already closed, such as a proxy whose lease has ended, is only
		// dropped from the count.
		if (con.isClosed())
		{
			used.remove(con);
			return;
		}
		// the transaction log wraps the connection lent (ABSConnection)
		giveBack(lent.containsKey(con) ? con : con.unwrap(Connection.class), abort);
	}

	private synchronized void giveBack(Connection lentConnection, boolean abort) throws SQLException
	{
		// The used and lent entries are removed first, so a second hand-back of the same proxy
		// finds no lease and returns at once.
		used.remove(lentConnection);
		Lease lease = lent.remove(lentConnection);
		if (lease == null)
			return;
		// From here on the proxy answers isClosed with true and refuses every other Connection
		// call.
		lease.closed = true;
		Connection con = lease.physical;
		if (abort || destroyed || con.isClosed())
		{
			closeQuietly(con);
			return;
		}
		// Rolling back uncommitted work keeps one borrower's transaction from carrying over to the
		// next.
		if (!con.getAutoCommit())
			con.rollback();
		free.push(con);
	}

	/**
	 * A connection lent: its calls go to the connection behind it until it is handed back; then it is closed.
	 */
	private final class Lease implements InvocationHandler
	{
		private final Connection physical;
		private boolean closed = false;

		Lease(Connection physical)
		{
			this.physical = physical;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// close is matched by name only, so every close goes to giveBack, which returns at
			// once for a proxy already handed back.
			if (method.getName().equals("close"))
			{
				giveBack((Connection) proxy, false);
				return null;
			}
			if (method.getName().equals("isClosed") && closed)
				return Boolean.TRUE;
			// Methods declared on Object, such as toString and hashCode, still pass through to the
			// physical connection after the hand-back.
			if (closed && method.getDeclaringClass() != Object.class)
				throw new SQLException("Connection closed");
			try
			{
				return method.invoke(physical, args);
			}
			catch (InvocationTargetException e)
			{
				// The driver's own exception is rethrown unwrapped, so callers see the
				// SQLException and not the reflection wrapper.
				throw e.getCause();
			}
		}
	}

	public boolean isValidConnection(Connection con) throws SQLException
	{
		// Waits up to 5 seconds for the database to answer.
		return con != null && !con.isClosed() && con.isValid(5);
	}

	public synchronized void invalidateConnection(Connection con) throws SQLException
	{
		used.remove(con);
		free.remove(con);
		closeQuietly(con);
	}

	public synchronized void destroyConnectionPool() throws SQLException
	{
		// Set first, so connections handed back during or after the shutdown are closed instead of
		// pooled.
		destroyed = true;
		for (Connection c : free)
			closeQuietly(c);
		// Physical connections still lent are closed as well, while their proxies remain with the
		// borrowers.
		for (Lease l : lent.values())
			closeQuietly(l.physical);
		free.clear();
		used.clear();
		lent.clear();
		if (log != null)
			log.add("Connection pool " + cacheName + " closed");
	}

	public int getMaxNumberOfConnectionsInPool()
	{
		return maxConnections;
	}

	public synchronized int getNumberOfUsedConnections()
	{
		// Counts proxies not yet handed back, including those whose physical connection closed on
		// its own, until openCon prunes them.
		return used.size();
	}

	private static void closeQuietly(Connection c)
	{
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
			// the connection is gone already
		}
	}
}
