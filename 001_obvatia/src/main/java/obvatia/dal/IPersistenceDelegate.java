package obvatia.dal;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * The operations every persistence delegate offers to the managers; each runs inside the
 * caller's transaction.
 */
public interface IPersistenceDelegate<T extends PersistentObject>
{
	public long create(Transaction trans, T obj) throws ServerArchipelException;

	public long createInfo(Transaction trans, T obj) throws ServerArchipelException;

	public void store(Transaction trans, T obj) throws ServerArchipelException;

	public void storeInfo(Transaction trans, T obj) throws ServerArchipelException;

	public void load(Transaction trans, T obj) throws ServerArchipelException;

	public void load(Transaction trans, T obj, boolean logNoDataFoundException) throws ServerArchipelException;

	public void load(T obj) throws ServerArchipelException;

	public void loadInfo(Transaction trans, T obj) throws ServerArchipelException;

	public void loadDetails(Transaction trans, T obj) throws ServerArchipelException;

	public void remove(Transaction trans, long id) throws ServerArchipelException;

	public void remove(Transaction trans, T obj) throws ServerArchipelException;

	public long create(Transaction trans, T obj, boolean logUniqueConstrainedException) throws ServerArchipelException;

	public void store(Transaction trans, T obj, boolean logUniqueConstrainedException) throws ServerArchipelException;

	public void remove(Transaction trans, long id, boolean logNoDataFoundException) throws ServerArchipelException;

	public void storeInfo(Transaction trans, T obj, long sysUserID) throws ServerArchipelException;

	public void loadInfo(Transaction trans, T obj, boolean logNoDataFoundException) throws ServerArchipelException;

	public long create(T obj) throws ServerArchipelException;

	public void store(T obj) throws ServerArchipelException;

	public void remove(long id) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException;

	public POUpdateInfo lockAndGetUpdateInfo(Transaction trans, T obj) throws ServerArchipelException;

	public POUpdateInfo lockAndGetUpdateInfo(Transaction trans, T obj, String lockOption) throws ServerArchipelException;

	public long getSequenceNextVal(Transaction trans, String seqName) throws ServerArchipelException;

	public long getSequenceNextVal(String seqName) throws ServerArchipelException;

	public String getTableFields();

	public String getTableFields(boolean loadAll);

	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;

	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException;

	public void updateColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, Object value, int sqlType) throws ServerArchipelException;

	public void updateByAddingToColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, double value) throws ServerArchipelException;

	public void removeRecords(Transaction trans, String tableName, String columnName, long value) throws ServerArchipelException;

	public Object selectOneColumnGeneric(Transaction trans, String sql) throws ServerArchipelException;

	public Object selectOneColumnGeneric(Transaction trans, String sql, SelectionCriteria sc) throws ServerArchipelException;

	public Object selectOneColumnGeneric(Connection conn, String sql, SelectionCriteria sc) throws ServerArchipelException;

	public POUpdateInfo getPOUpdateInfo(Transaction trans, long id) throws ServerArchipelException;

	public void checkTimestamp(Transaction trans, T obj) throws ServerArchipelException;

	public void checkTimestamp(Transaction trans, T obj, String lockOption) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList loadRelatedChildren(Transaction trans, String sql, long parentID, String childClassName) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public void updateRelatedChildren(Transaction trans, String addSql, String removeSql, long parentID, ArrayList children) throws ServerArchipelException;
}
