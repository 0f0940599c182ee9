/*
 * Persists survey type questions in SURVEYTYPEQUESTION, where create, store and load touch only
 * the key, the system user and the timestamp. createOrStore binds the key on create and leaves the
 * rest to StatementPDHelper.executeCreateOrStore. getSurveyTypeQuestionForStockTake looks a
 * question up by survey type and sequence on the caller's transaction and returns it as a key-only
 * object.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDSurveyTypeQuestion extends PersistenceDelegate<SurveyTypeQuestion> implements IPDSurveyTypeQuestion
{
	public PDSurveyTypeQuestion()
	{
		TABLENAME = "SURVEYTYPEQUESTION";
		TABLENAME_ID = "SURVEYTYPEQUESTION_ID";
		// There are three parameters: key, SYSTEMUSER_ID and TIMESTAMP; STORE takes the same two
		// values with the key in its where clause.
		CREATE = "insert into SURVEYTYPEQUESTION (" +
				"SURVEYTYPEQUESTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update SURVEYTYPEQUESTION set " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where SURVEYTYPEQUESTION_ID = ?";
		LOAD = "select " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from SURVEYTYPEQUESTION where SURVEYTYPEQUESTION_ID = ?";
		REMOVE = "delete from SURVEYTYPEQUESTION where SURVEYTYPEQUESTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SURVEYTYPEQUESTION where SURVEYTYPEQUESTION_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SurveyTypeQuestion obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "SURVEYTYPEQUESTION");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// idx is 2 on create, after the key, and 1 on store; in both statements that is the
		// SYSTEMUSER_ID position.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SurveyTypeQuestion obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SurveyTypeQuestion obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SurveyTypeQuestion obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			// LOAD selects no key, so column 1 is SYSTEMUSER_ID.
			int idx = 1;
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The question of the survey type at the position (the stock take marks its first question). */
	public SurveyTypeQuestion getSurveyTypeQuestionForStockTake(Transaction trans, long surveyTypeID, int sequence) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Statement and result set are closed in finally; the connection belongs to the
			// transaction and stays open.
			stmt = trans.getConnection().prepareStatement("select SURVEYTYPEQUESTION_ID from SURVEYTYPEQUESTION where SURVEYTYPE_ID = ? and SEQUENCE = ?");
			stmt.setLong(1, surveyTypeID);
			stmt.setInt(2, sequence);
			rs = stmt.executeQuery();
			// Only the first row is used: the key wrapped in a SurveyTypeQuestion, or null when
			// the type has no question at that sequence.
			return rs.next() ? new SurveyTypeQuestion(rs.getLong(1)) : null;
		}
		catch (Exception e)
		{
			// Every exception, not only SQL ones, goes to ExceptionHandlerServer.handle; if that
			// returns, the method falls through to null.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
