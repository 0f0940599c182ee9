/*
 * Maps survey scores to SURVEYSCORE rows. create and store both go through createOrStore, which
 * binds the fields in column order. It leaves the system user, the timestamp and, on store, the
 * key to StatementPDHelper.executeCreateOrStore. Customer and survey question are optional links
 * stored as nullable keys, and loadInfo restores them as key-only objects or null.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDSurveyScore extends PersistenceDelegate<SurveyScore> implements IPDSurveyScore
{
	public PDSurveyScore()
	{
		TABLENAME = "SURVEYSCORE";
		TABLENAME_ID = "SURVEYSCORE_ID";
		// There are nine columns with the key first; the key is bound only on create, so every
		// later position is one higher than in STORE.
		CREATE = "insert into SURVEYSCORE (" +
				"SURVEYSCORE_ID, SURVEYDATE, CUSTOMER_ID, SURVEYTYPEQUESTION_ID, SCORE, REMARK, RANDOMSURVEYCONTACTPERSON, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update SURVEYSCORE set " +
				"SURVEYDATE = ?, CUSTOMER_ID = ?, SURVEYTYPEQUESTION_ID = ?, SCORE = ?, REMARK = ?, " +
				"RANDOMSURVEYCONTACTPERSON = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where SURVEYSCORE_ID = ?";
		LOAD = "select " +
				"SURVEYDATE, CUSTOMER_ID, SURVEYTYPEQUESTION_ID, SCORE, REMARK, RANDOMSURVEYCONTACTPERSON, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from SURVEYSCORE where SURVEYSCORE_ID = ?";
		REMOVE = "delete from SURVEYSCORE where SURVEYSCORE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SURVEYSCORE where SURVEYSCORE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SurveyScore obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "SURVEYSCORE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDate(idx++, obj.getSurveyDate());
		// A missing customer or question is written as NULL rather than as a key, and loadInfo
		// reads NULL back as null.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getSurveyTypeQuestion() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSurveyTypeQuestion().getID());
		stmt.setInt(idx++, obj.getScore());
		stmt.setString(idx++, obj.getRemark());
		stmt.setString(idx++, obj.getRandomSurveyContactPerson());
		// idx now points at SYSTEMUSER_ID: 8 on create, after key, date, customer, question,
		// score, remark and contact person; 7 on store, where the key follows TIMESTAMP at
		// position 9.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SurveyScore obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SurveyScore obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SurveyScore obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			// LOAD selects no key, so the first column is SURVEYDATE.
			int idx = 1;
			obj.setSurveyDate(rs.getDate(idx++));
			long customerID = rs.getLong(idx++);
			// getLong gives 0 for NULL, so wasNull decides between null and a key-only Customer;
			// the same holds for the question below.
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long surveyTypeQuestionID = rs.getLong(idx++);
			obj.setSurveyTypeQuestion(rs.wasNull() ? null : new SurveyTypeQuestion(surveyTypeQuestionID));
			obj.setScore(rs.getInt(idx++));
			obj.setRemark(rs.getString(idx++));
			obj.setRandomSurveyContactPerson(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
