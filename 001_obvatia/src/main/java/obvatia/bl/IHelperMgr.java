/*
 * Declares the client look-ups that find a key or any column value from known column contents,
 * load an entity by its code, and page through data containers the server holds.
 */
package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Look-ups by column value in any table, for the clients.
 */
public interface IHelperMgr extends IGenericManager
{
	public long getIDByCode(String table, String whereColumn, String resultColumn, Object value) throws ServerArchipelException;

	/**
	 * The arguments after resultColumn alternate column name and value; a call with exactly one
	 * pair resolves to the four-argument overload instead.
	 */
	public long getIDByCode(String table, String resultColumn, Object... columnValuePairs) throws ServerArchipelException;

	public Object getObjectByCode(String table, String resultColumn, int pairs, String[] columns, Object[] values) throws ServerArchipelException;

	public long getFirstID(String table, String idColumn) throws ServerArchipelException;

	public long getFirstID(String table, String idColumn, String column, long value) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public PersistentObject getPersistentObjectByCode(Class entityClass, String table, String codeColumn, String idColumn, String code) throws ServerArchipelException;

	/**
	 * The next rows of the data container the server keeps under uuid for the session.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getRows(String uuid, String visibleColumns, String sortedColumns, int chunkSize) throws ServerArchipelException;

	/**
	 * Also true when no container exists under the uuid.
	 */
	public boolean isFetchAllDone(String uuid) throws ServerArchipelException;
}
