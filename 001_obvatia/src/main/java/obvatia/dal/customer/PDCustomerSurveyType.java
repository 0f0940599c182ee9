/*
 * Maps one customer survey type row (customer, survey type, interval, last and next survey date)
 * to and from CUSTOMERSURVEYTYPE, and answers two lookups on it. The constructor fixes the SQL
 * texts. create and store bind values through the shared createOrStore in the same column order as
 * those texts, and loadInfo reads the LOAD columns back by position, so all three must change
 * together. getCustomerSurveyTypeForSurveyType finds one key with its own query and then fills the
 * object through loadInfo, while hasCustSurveyTypeforCustomer only counts rows.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.bl.customer.SurveyType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerSurveyType extends PersistenceDelegate<CustomerSurveyType> implements IPDCustomerSurveyType
{
	/**
	 * getParams(8) gives the placeholders for the eight insert columns, and STORE sets seven
	 * columns and binds the key eighth, so both statements take eight values.
	 */
	public PDCustomerSurveyType()
	{
		TABLENAME = "CUSTOMERSURVEYTYPE";
		TABLENAME_ID = "CUSTOMERSURVEYTYPE_ID";
		CREATE = "insert into CUSTOMERSURVEYTYPE (" +
				"CUSTOMERSURVEYTYPE_ID, CUSTOMER_ID, SURVEYTYPE_ID, SURVEYINTERVAL, LASTSURVEYDATE, NEXTSURVEYDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CUSTOMERSURVEYTYPE set " +
				"CUSTOMER_ID = ?, SURVEYTYPE_ID = ?, SURVEYINTERVAL = ?, LASTSURVEYDATE = ?, NEXTSURVEYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERSURVEYTYPE_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, SURVEYTYPE_ID, SURVEYINTERVAL, LASTSURVEYDATE, NEXTSURVEYDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ?";
		REMOVE = "delete from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerSurveyType obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create the key comes from getTableNextID, is bound first and is written back into
			// obj, so the caller holds the new key; store keeps obj's own key, which STORE binds
			// last.
			id = getTableNextID(conn, "CUSTOMERSURVEYTYPE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing customer or survey type is bound as SQL NULL, not as key 0, and loadInfo turns
		// such a NULL back into null.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getSurveyType() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSurveyType().getID());
		stmt.setInt(idx++, obj.getSurveyInterval());
		stmt.setDate(idx++, obj.getLastSurveyDate());
		stmt.setDate(idx++, obj.getNextSurveyDate());
		// At this point idx is 7 on create (six values bound) and 6 on store (five bound), so the
		// helper gets the remaining places: SYSTEMUSER_ID and TIMESTAMP, and on store also the key
		// in place 8.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerSurveyType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerSurveyType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerSurveyType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong reads SQL NULL as 0, so wasNull right after each read decides between null
			// and a new reference object with that key.
			long id = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(id));
			id = rs.getLong(idx++);
			obj.setSurveyType(rs.wasNull() ? null : new SurveyType(id));
			obj.setSurveyInterval(rs.getInt(idx++));
			obj.setLastSurveyDate(rs.getDate(idx++));
			obj.setNextSurveyDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The survey type line of the customer whose survey type has the stock take question (its
	 * first question) when the first flag is set, and is planned (has a next survey date) when
	 * the second is; the survey types given (when not null) are not narrowed further. Null when
	 * there is none.
	 */
	public CustomerSurveyType getCustomerSurveyTypeForSurveyType(Transaction trans, long customerId, Object object, Object object2, boolean flag, boolean flag2) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;
		try
		{
			// The two flags only add conditions to the text, and the customer key stays the single
			// parameter. Ordering by next survey date and then by key makes the earliest planned
			// line win: lines with next dates on day 5 (key 9) and day 3 (key 12) give key 12.
			stmt = trans.getConnection().prepareStatement("select CST.CUSTOMERSURVEYTYPE_ID from CUSTOMERSURVEYTYPE CST where CST.CUSTOMER_ID = ?"
					+ (flag ? " and exists (select 1 from SURVEYTYPEQUESTION STQ where STQ.SURVEYTYPE_ID = CST.SURVEYTYPE_ID and STQ.SEQUENCE = 1)" : "")
					+ (flag2 ? " and CST.NEXTSURVEYDATE is not null" : "") + " order by CST.NEXTSURVEYDATE, CST.CUSTOMERSURVEYTYPE_ID");
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// id stays 0 when no row came back, so null is returned without a load; otherwise the
		// found key is loaded fully through loadInfo in the same transaction.
		if (id <= 0)
			return null;
		CustomerSurveyType cst = new CustomerSurveyType(id);
		loadInfo(trans, cst);
		return cst;
	}

	/**
	 * Whether a survey of the customer is due on the date; with flag only of survey types that
	 * go to the route assistant.
	 */
	public boolean hasCustSurveyTypeforCustomer(Transaction trans, long id, Date date, boolean flag) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A line with no next survey date never satisfies the <= comparison, so only planned
			// lines count; for example, two due lines give a count of 2 and the answer true.
			stmt = trans.getConnection().prepareStatement("select count(*) from CUSTOMERSURVEYTYPE CST, SURVEYTYPE ST where CST.CUSTOMER_ID = ? "
					+ "and ST.SURVEYTYPE_ID = CST.SURVEYTYPE_ID and CST.NEXTSURVEYDATE <= ?" + (flag ? " and ST.EXPORTTOROUTEASSISTANT = 'Y'" : ""));
			stmt.setLong(1, id);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the query failed and ExceptionHandlerServer.handle returned without
		// throwing.
		return false;
	}
}
