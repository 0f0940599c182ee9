/*
 * Wraps a JDBC connection so that its use can be tied to the transaction that owns it. Every
 * Connection call is forwarded unchanged to the wrapped connection. Only construction, commit(),
 * rollback() and close() also pass an event name and the owning transaction to the shared
 * TransactionDebugLogger singleton, which writes only while it is enabled. Each event is logged
 * before the delegated call runs, so a line appears even when that call throws.
 */
package obvatia.dal.transactiondebug;

import obvatia.dal.Transaction;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection lent to a transaction while transaction debugging is on: it works as the
 * connection it wraps and tells the debug log when its transaction commits, rolls back or closes
 * it, so its use can be traced back to the transaction.
 */
public class ABSConnection implements Connection
{
	/**
	 * Named in every log line. It may be null, in which case the logger writes the event name
	 * alone.
	 */
	private final Transaction trans;
	private final Connection con;
	/**
	 * The logger is a static singleton, so enabling or disabling it switches logging for every
	 * wrapper at once.
	 */
	private final TransactionDebugLogger logger = TransactionDebugLogger.getInstance();

	public ABSConnection(Transaction trans, Connection con)
	{
		this.trans = trans;
		this.con = con;
		// Logged once per wrapper, so wrapping the same raw connection twice logs two opens.
		logger.log(trans, "open");
	}

	/**
	 * Whether the wrapped connection still answers.
	 */
	public boolean isValid() throws SQLException
	{
		// Checking isClosed() first makes a closed connection answer false without calling the
		// driver. The 5 is the timeout in seconds for JDBC isValid(int). This no-argument method
		// is not part of Connection, so callers must hold an ABSConnection to use it.
		return !con.isClosed() && con.isValid(5);
	}

	/**
	 * Calls made through the returned raw connection bypass the commit, rollback and close
	 * logging.
	 */
	public Connection getConnection()
	{
		return con;
	}

	@Override
	public java.sql.Statement createStatement() throws java.sql.SQLException
	{
		// Statements come straight from the raw connection and are not wrapped, so the SQL they
		// run is never logged.
		return con.createStatement();
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws java.sql.SQLException
	{
		return con.prepareStatement(a0);
	}

	@Override
	public java.sql.CallableStatement prepareCall(java.lang.String a0) throws java.sql.SQLException
	{
		return con.prepareCall(a0);
	}

	@Override
	public java.lang.String nativeSQL(java.lang.String a0) throws java.sql.SQLException
	{
		return con.nativeSQL(a0);
	}

	@Override
	public void setAutoCommit(boolean a0) throws java.sql.SQLException
	{
		// Not logged. Under JDBC, switching auto-commit on in the middle of a transaction commits
		// it, and that commit leaves no "commit" line.
		con.setAutoCommit(a0);
	}

	@Override
	public boolean getAutoCommit() throws java.sql.SQLException
	{
		return con.getAutoCommit();
	}

	@Override
	public void commit() throws java.sql.SQLException
	{
		// Written before con.commit(), so a "commit" line does not prove that the commit
		// succeeded.
		logger.log(trans, "commit");
		con.commit();
	}

	@Override
	public void rollback() throws java.sql.SQLException
	{
		// Written before con.rollback(), so the line appears even if the rollback fails.
		logger.log(trans, "rollback");
		con.rollback();
	}

	@Override
	public void close() throws java.sql.SQLException
	{
		// Logged on every call, so closing twice writes two "close" lines even though the second
		// close reaches an already closed connection.
		logger.log(trans, "close");
		con.close();
	}

	@Override
	public boolean isClosed() throws java.sql.SQLException
	{
		return con.isClosed();
	}

	@Override
	public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
	{
		return con.getMetaData();
	}

	@Override
	public void setReadOnly(boolean a0) throws java.sql.SQLException
	{
		con.setReadOnly(a0);
	}

	@Override
	public boolean isReadOnly() throws java.sql.SQLException
	{
		return con.isReadOnly();
	}

	@Override
	public void setCatalog(java.lang.String a0) throws java.sql.SQLException
	{
		con.setCatalog(a0);
	}

	@Override
	public java.lang.String getCatalog() throws java.sql.SQLException
	{
		return con.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int a0) throws java.sql.SQLException
	{
		con.setTransactionIsolation(a0);
	}

	@Override
	public int getTransactionIsolation() throws java.sql.SQLException
	{
		return con.getTransactionIsolation();
	}

	@Override
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
	{
		return con.getWarnings();
	}

	@Override
	public void clearWarnings() throws java.sql.SQLException
	{
		con.clearWarnings();
	}

	@Override
	public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException
	{
		return con.createStatement(a0, a1);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws java.sql.SQLException
	{
		return con.prepareStatement(a0, a1, a2);
	}

	@Override
	public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws java.sql.SQLException
	{
		return con.prepareCall(a0, a1, a2);
	}

	@Override
	public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException
	{
		return con.getTypeMap();
	}

	@Override
	public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws java.sql.SQLException
	{
		con.setTypeMap(a0);
	}

	@Override
	public void setHoldability(int a0) throws java.sql.SQLException
	{
		con.setHoldability(a0);
	}

	@Override
	public int getHoldability() throws java.sql.SQLException
	{
		return con.getHoldability();
	}

	@Override
	public java.sql.Savepoint setSavepoint() throws java.sql.SQLException
	{
		return con.setSavepoint();
	}

	@Override
	public java.sql.Savepoint setSavepoint(java.lang.String a0) throws java.sql.SQLException
	{
		return con.setSavepoint(a0);
	}

	@Override
	public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException
	{
		// Rolling back to a savepoint is forwarded without a log line; only a full rollback() is
		// logged.
		con.rollback(a0);
	}

	@Override
	public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException
	{
		con.releaseSavepoint(a0);
	}

	@Override
	public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException
	{
		return con.createStatement(a0, a1, a2);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException
	{
		return con.prepareStatement(a0, a1, a2, a3);
	}

	@Override
	public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException
	{
		return con.prepareCall(a0, a1, a2, a3);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws java.sql.SQLException
	{
		return con.prepareStatement(a0, a1);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws java.sql.SQLException
	{
		return con.prepareStatement(a0, a1);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException
	{
		return con.prepareStatement(a0, a1);
	}

	@Override
	public java.sql.Clob createClob() throws java.sql.SQLException
	{
		return con.createClob();
	}

	@Override
	public java.sql.Blob createBlob() throws java.sql.SQLException
	{
		return con.createBlob();
	}

	@Override
	public java.sql.NClob createNClob() throws java.sql.SQLException
	{
		return con.createNClob();
	}

	@Override
	public java.sql.SQLXML createSQLXML() throws java.sql.SQLException
	{
		return con.createSQLXML();
	}

	@Override
	public boolean isValid(int a0) throws java.sql.SQLException
	{
		return con.isValid(a0);
	}

	@Override
	public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException
	{
		con.setClientInfo(a0, a1);
	}

	@Override
	public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException
	{
		con.setClientInfo(a0);
	}

	@Override
	public java.lang.String getClientInfo(java.lang.String a0) throws java.sql.SQLException
	{
		return con.getClientInfo(a0);
	}

	@Override
	public java.util.Properties getClientInfo() throws java.sql.SQLException
	{
		return con.getClientInfo();
	}

	@Override
	public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException
	{
		return con.createArrayOf(a0, a1);
	}

	@Override
	public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException
	{
		return con.createStruct(a0, a1);
	}

	@Override
	public void setSchema(java.lang.String a0) throws java.sql.SQLException
	{
		con.setSchema(a0);
	}

	@Override
	public java.lang.String getSchema() throws java.sql.SQLException
	{
		return con.getSchema();
	}

	@Override
	public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException
	{
		// Not logged, so a connection ended through abort shows no "close" line.
		con.abort(a0);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException
	{
		con.setNetworkTimeout(a0, a1);
	}

	@Override
	public int getNetworkTimeout() throws java.sql.SQLException
	{
		return con.getNetworkTimeout();
	}

	@Override
	public void beginRequest() throws java.sql.SQLException
	{
		con.beginRequest();
	}

	@Override
	public void endRequest() throws java.sql.SQLException
	{
		con.endRequest();
	}

	@Override
	public boolean setShardingKeyIfValid(java.sql.ShardingKey a0, java.sql.ShardingKey a1, int a2) throws java.sql.SQLException
	{
		return con.setShardingKeyIfValid(a0, a1, a2);
	}

	@Override
	public boolean setShardingKeyIfValid(java.sql.ShardingKey a0, int a1) throws java.sql.SQLException
	{
		return con.setShardingKeyIfValid(a0, a1);
	}

	@Override
	public void setShardingKey(java.sql.ShardingKey a0, java.sql.ShardingKey a1) throws java.sql.SQLException
	{
		con.setShardingKey(a0, a1);
	}

	@Override
	public void setShardingKey(java.sql.ShardingKey a0) throws java.sql.SQLException
	{
		con.setShardingKey(a0);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws java.sql.SQLException
	{
		// If the raw connection already implements iface it is returned directly; otherwise the
		// request is passed to its own unwrap. For example, unwrap(Connection.class) yields the
		// raw connection, not this wrapper, so later calls on it are not logged.
		return iface.isInstance(con) ? iface.cast(con) : con.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException
	{
		// Answers true in the same two cases in which unwrap succeeds.
		return iface.isInstance(con) || con.isWrapperFor(iface);
	}
}
