/*
 * Answers client look-ups of keys and values by column contents by running the static
 * HelperService helpers, or the application-server delegate directly, inside a transaction of the
 * caller's session. The private inTransaction wrapper takes the transaction, runs the given work
 * and releases it; it never commits, so everything routed through it is a read. Paging through the
 * remote data containers kept by AppServer needs no transaction at all.
 */
package obvatia.bl;

import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.exceptions.ServerArchipelException;

import obvatia.util.IRemoteDataContainer;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Look-ups by column value in any table, for the clients; each in a transaction of its own.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HelperMgr extends GenericManager implements IHelperMgr
{
	private transient IPDApplicationServer pdApplicationServer;

	/**
	 * The unit of work that inTransaction runs: a lambda over the transaction, allowed to throw
	 * the server exception.
	 */
	private interface Work<R>
	{
		R run(Transaction trans) throws ServerArchipelException;
	}

	private <R> R inTransaction(Work<R> work) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return work.run(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getIDByCode(String table, String whereColumn, String resultColumn, Object value) throws ServerArchipelException
	{
		return inTransaction(trans -> HelperService.getIDByCode(trans, table, whereColumn, resultColumn, value));
	}

	public long getIDByCode(String table, String resultColumn, Object... columnValuePairs) throws ServerArchipelException
	{
		// A call with a single pair, as getIDByCode(t, r, c, v), resolves to the four-argument
		// overload above, which treats r as the where column and c as the result column.
		return inTransaction(trans -> HelperService.getIDByCode(trans, table, resultColumn, columnValuePairs));
	}

	/**
	 * The same look-up for server code outside a manager call, in a transaction of the session
	 * it runs for.
	 */
	public static long getIdByCode(String table, String whereColumn, String resultColumn, String value) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// Static and outside inTransaction, but with the same get-and-release order against
			// the thread's session.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return HelperService.getIDByCode(trans, table, whereColumn, resultColumn, value);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Object getObjectByCode(String table, String resultColumn, int pairs, String[] columns, Object[] values) throws ServerArchipelException
	{
		return inTransaction(trans -> HelperService.getObjectByCode(trans, table, resultColumn, pairs, columns, values));
	}

	/**
	 * The lowest key of the table.
	 */
	public long getFirstID(String table, String idColumn) throws ServerArchipelException
	{
		// Calls the delegate directly, with no filter column and no value.
		return inTransaction(trans -> pdApplicationServer.getFirstID(trans, table, idColumn, null, null));
	}

	public long getFirstID(String table, String idColumn, String column, long value) throws ServerArchipelException
	{
		return inTransaction(trans -> HelperService.getFirstID(trans, table, idColumn, column, value));
	}

	/**
	 * The entity whose codeColumn holds code, loaded with its details.
	 */
	@SuppressWarnings("rawtypes")
	public PersistentObject getPersistentObjectByCode(Class entityClass, String table, String codeColumn, String idColumn, String code) throws ServerArchipelException
	{
		// Uses two transactions, one for the key and one that genericLoad opens; with codeColumn
		// CODE and idColumn X_ID, the row holding the code gives its X_ID, and that key is then
		// loaded.
		long id = inTransaction(trans -> HelperService.getIDByCode(trans, table, codeColumn, idColumn, code));
		return genericLoad(id, entityClass);
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getRows(String uuid, String visibleColumns, String sortedColumns, int chunkSize) throws ServerArchipelException
	{
		IRemoteDataContainer<PersistentObject> container = AppServer.retrieveRemoteDataContainer(uuid);
		// A missing container is reported as an error, unlike isFetchAllDone, which treats it as
		// finished.
		if (container == null)
			throw new ServerArchipelException("No data container " + uuid + " in this session", "");
		return container.getRows(visibleColumns, sortedColumns, chunkSize);
	}

	public boolean isFetchAllDone(String uuid) throws ServerArchipelException
	{
		IRemoteDataContainer<PersistentObject> container = AppServer.retrieveRemoteDataContainer(uuid);
		// A container that is gone counts as finished, so the answer is true rather than an error.
		return container == null || container.isFetchAllDone();
	}
}
