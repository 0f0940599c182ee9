/*
 * Stores, updates and loads survey types in SURVEYTYPE, whose only business column is CODE. create
 * and store share createOrStore, which binds CODE, the user and a fresh timestamp itself and, on
 * store, the key last. Both store and loadInfo report a missing row as an SQLException carrying
 * ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.SurveyType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * The kinds of customer survey (SURVEYTYPE): their code.
 */
@Repository
public class PDSurveyType extends PersistenceDelegate<SurveyType> implements IPDSurveyType
{
	public PDSurveyType()
	{
		TABLENAME = "SURVEYTYPE";
		TABLENAME_ID = "SURVEYTYPE_ID";
		CREATE = "insert into SURVEYTYPE (SURVEYTYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update SURVEYTYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SURVEYTYPE_ID = ?";
		LOAD = "select CODE, SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPE where SURVEYTYPE_ID = ?";
		REMOVE = "delete from SURVEYTYPE where SURVEYTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPE where SURVEYTYPE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SurveyType obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create the key takes position 1, so CODE is 2 and the timestamp 4; on store CODE
			// is 1, the timestamp 3 and the key 4, matching STORE.
			id = getTableNextID(conn, "SURVEYTYPE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		if (!createOperation)
			stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the user and the time only after the statement ran and found its row, so
		// it matches what was written.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SurveyType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SurveyType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SurveyType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A key with no row is raised with the same NO_DATA_FOUND code that a store on a
			// vanished row uses, so both read as one condition.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
