package obvatia.dal;

import obvatia.bl.ServerMgr;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps one JDBC connection with an in-use flag and an aborted flag; getConnection and commit
 * refuse to run unless the transaction is in use and not aborted.
 */
public class Transaction
{
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	String transactionManagerType = "NORMAL";

	private Connection con	= null;           // database connection
	private long sysUserID	= 0;              // user session's id to which the
	// transaction is going to be assigned
	private boolean inUse	= false;          // flag that indicate if the the transaction is being used
	private String printStack = null;
	private boolean aborted	= false;          // flag that indicate if the the transaction has been aborted
	private Session session = null;
	// Flag that indicate if the connection is owned by the transaction
	// If the transaction is created passing directly Connection we can use
	// the transaction without taking care of the entire transaction life cycle.
	// So during transaction finalization phase we have to check if this connection is owned by us (be aware when we can close it)
	private boolean isOwnerOfConnection = false;
	private static AtomicInteger counter = new AtomicInteger(1);


	/**
	 * The counter makes the ID unique within the JVM; the timestamp only helps when reading logs.
	 */
	final private String uniqueID = "TRANS"+(counter.incrementAndGet())+" - " + ((new Timestamp(System.currentTimeMillis())));

	/**
	 * Creates a new instance of Transaction
	 */
	Transaction(Connection con) throws SQLException
	{
		initialize(con, false);
	}

	Transaction(String transactionManagerType) throws SQLException
	{
		// The manager opens the connection; a null connection makes initialize fail with
		// NullPointerException, because it sets auto-commit on it.
		this(TransactionManager.getInstance(transactionManagerType).createConnection());
		// Only transactions that open their own connection own it, so finalize warns only about
		// those.
		isOwnerOfConnection = true;
	}

	Transaction() throws SQLException
	{
		this(TransactionManager.getInstance().getTransactionManagertype());
	}

	public Transaction(Connection con, boolean inUse) throws SQLException
	{
		this(con, inUse, false);
	}

	public Transaction(Connection con, boolean inUse, boolean autoCommit) throws SQLException
	{
		this.inUse = inUse;
		initialize(con, autoCommit);
	}

	private void initialize(Connection connection, boolean autoCommit) throws SQLException
	{
		if (TransactionDebugLogger.getInstance().isEnabled())
		{
			// With debug logging on, the connection is wrapped so that its use can be traced back
			// to this transaction.
			con = new ABSConnection(this, connection);

		}
		else
			con = connection;

		// The creation stack is kept so that leak warnings and toString show where the transaction
		// was opened.
		printStack = ABSUtil.getPrintStackTrace(5, -1);

		con.setAutoCommit(autoCommit);

	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	public String getStackTrace()
	{
		return printStack;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			try
			{
				// Release the cache resources first
				stopCaching();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.addToLogOnly(e.getMessage());
			}
			// A connection still open at garbage collection means closeTransaction was never
			// called; it is only logged, not closed.
			if (con!=null && isOwnerOfConnection && !con.isClosed())
				ExceptionHandlerServer.addToLogOnly((printStack + " - " + " The transaction " + toString() + " created here is released through garbage collector..."));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		}
		finally
		{
			super.finalize();
		}
	}

	public void commit() throws ServerArchipelException
	{
		try
		{
			if (aborted) throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));

			if (!inUse)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the"));
			// The test switch skips the commit and returns without error, so callers believe the
			// work was saved.
			if (ServerMgr.noCommit)
			{
				ExceptionHandlerServer.addToLogOnly("Transaction not committed (intended for test purpose only)!!!" + ABSUtil.getPrintStackTrace(1, -1));
				return;
			}
			// Auto-commit is turned off before the explicit commit, because commit on an
			// auto-commit connection raises SQLException.
			if (con.getAutoCommit())
				con.setAutoCommit(false);

			con.commit();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
		}
	}

	/**
	 * Rollback current Transaction
	 * @throws ServerArchipelException
	 */
	public void rollback() throws ServerArchipelException
	{
		try
		{
			// Rollback is still allowed on an aborted transaction even when it is no longer in
			// use.
			if (!inUse && !aborted)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the1"));
			if (con.getAutoCommit())
				con.setAutoCommit(false);

			con.rollback();
		}
		catch (SQLException e)
		{
			// On an aborted transaction, error code 31 is ignored, as the session has been marked
			// to be killed.
			if (aborted && (e.getErrorCode() == 31)) // Session marked to be killed: ignored
			{
			}
			else
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
		}
	}

	public Connection getConnection()
	{
		if (aborted)
			throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));

		if (!inUse)
			throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the2"));

		return con;
	}

	public long getSysUserID()
	{
		return sysUserID;
	}

	public void setSysUserID(long sysUserID)
	{
		this.sysUserID = sysUserID;
	}

	synchronized void setInUse(boolean inUse)
	{
		// Setting the same value twice throws, so a double close or double take shows up as an
		// error.
		if (this.inUse == inUse)
			throw new UnsupportedOperationException(res.getString("msgTransaction_is") + inUse);

		this.inUse = inUse;
	}

	synchronized boolean isInUse()
	{
		return inUse;
	}

	synchronized void setAborted(boolean aborted)
	{
		if (this.aborted == aborted)
			throw new UnsupportedOperationException(res.getString("msgTransaction_isAborted") + aborted);

		this.aborted = aborted;
	}

	synchronized boolean isAborted()
	{
		return aborted;
	}

	public Session getSession()
	{
		return session;
	}

	public void setSession(Session session)
	{
		this.session = session;
	}

	public String getTransactionManagerType()
	{
		return transactionManagerType;
	}

	public void setTransactionManagerType(String transactionManagerType)
	{
		this.transactionManagerType = transactionManagerType;
	}

	@Override
	public String toString()
	{
		return "["+" "+getUniqueID()+" "+"] " + ABSUtil.replaceLineBreaksTabs(printStack, "");
	}


	/*
	 * frammento per cache di 2 livello
	 */

	private boolean cacheInUse = false;		// se etichettato a true, per la transaction corrente devono essere
											// salvati i risultati
	private CacheManager cacheManager;

	/**
	 * Viene instanziato cacheManager se si rende necessario, viene allocato un
	 * contenitore per l'elaborazione delle informazioni da cachare
	 */
	public CacheManager getCacheManager()
	{
		// The cache manager is created on first use and thrown away by stopCaching, so after a
		// stop the next call starts with an empty one.
		if (cacheManager==null) cacheManager = new CacheManager();
		return cacheManager;
	}

	public void startCaching(Class[] cacheableObjects)
	{
		cacheInUse = true; // Caching avviato
		// Inizializzazioni
		getCacheManager().setCacheableObjects(cacheableObjects);
		getCacheManager().setEnabled(cacheInUse);
	}

	/**
	 * Clear all resources allocated for Caching purpose
	 */
	public void stopCaching()
	{
		if (cacheManager!=null)
		{
			getCacheManager().setEnabled(false);
			cacheManager.clear();
			cacheManager = null;
		}
		cacheInUse = false;
	}

	/**
	 * Stop caching for only selected objects
	 * @param cacheableObjectsToBeStopped - VOs for caching excluded
	 */
	public void stopCaching(Class[] cacheableObjectsToBeStopped)
	{
		// Goes through getCacheManager, so calling it after stopCaching creates a new, disabled
		// manager.
		getCacheManager().removeCacheableObjects(cacheableObjectsToBeStopped);
	}

	public boolean isCaching() { return cacheInUse; }

}
