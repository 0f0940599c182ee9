/*
 * Maps QualityTestType objects to rows of QUALITYTESTTYPE and answers two queries about their
 * links in QUALITYTESTTYPEPERBU. The base delegate runs the SQL strings set in the constructor and
 * hands the prepared statement to loadInfo, create or store to bind and execute. create and store
 * share createOrStore. loadInfo and the business-unit list both fill objects through readData, so
 * every read relies on the same column order. The two query methods take a Transaction and prepare
 * and close their own statements on its connection.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.product.QualityTestType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of QualityTestType: the rows of table QUALITYTESTTYPE; the business units that use
 * a type are in QUALITYTESTTYPEPERBU.
 */
@Repository
public class PDQualityTestType extends PersistenceDelegate<QualityTestType> implements IPDQualityTestType
{
	/**
	 * The key column is placed last in CREATE as in STORE, so createOrStore can bind parameters 1
	 * to 4 in one order for both statements.
	 */
	public PDQualityTestType()
	{
		TABLENAME = "QUALITYTESTTYPE";
		TABLENAME_ID = "QUALITYTESTTYPE_ID";
		CREATE = "insert into QUALITYTESTTYPE (CODE, SYSTEMUSER_ID, TIMESTAMP, QUALITYTESTTYPE_ID) values (" + getParams(4) + ")";
		LOAD = "select QUALITYTESTTYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ?";
		STORE = "update QUALITYTESTTYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where QUALITYTESTTYPE_ID = ?";
		REMOVE = "delete from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, QualityTestType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An empty result raises a SQLException carrying NO_DATA_FOUND as its error code, so a
			// missing key is reported as an error rather than leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Starts at column 2 because column 1 is the key, which the caller has already put in the
	 * object. The reads follow the select list of LOAD and of the list query (CODE, SYSTEMUSER_ID,
	 * TIMESTAMP), so a column added to one must be added to both at the same place.
	 */
	private void readData(ResultSet rs, QualityTestType obj) throws SQLException
	{
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, QualityTestType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, QualityTestType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, QualityTestType obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row draws its key from getTableNextID on QUALITYTESTTYPE; an update keeps the
		// object's key, which then fills the where clause.
		long id = createOperation ? getTableNextID(conn, "QUALITYTESTTYPE") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		stmt.setLong(index++, sysUserID);
		// One timestamp is written to the row and also put in the object, so afterwards the object
		// matches what was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// Only an update checks the count: zero rows means no row has the key, which is reported
		// as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// create passes the new key on; store discards the 0.
		return createOperation ? id : 0;
	}

	/**
	 * The number of business units that use the quality test type.
	 */
	@Override
	public int countQualityTestTypesPerBU(Transaction trans, long qualityTestTypeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from QUALITYTESTTYPEPERBU where QUALITYTESTTYPE_ID = ?");
			stmt.setLong(1, qualityTestTypeID);
			rs = stmt.executeQuery();
			// count(*) yields one row even when nothing matches, so an unused type gives 0; the
			// guard only covers a missing row.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only if ExceptionHandlerServer.handle returns instead of throwing.
		return 0;
	}

	/**
	 * The quality test types that the session's business unit uses, in the order of the code.
	 */
	@Override
	public ArrayList loadAllActiveQualityTestTypesAvailable(Transaction trans) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			// The exists subquery, rather than a join, yields each type once even if it has more
			// than one link row for the business unit.
			stmt = trans.getConnection().prepareStatement("select QTT.QUALITYTESTTYPE_ID, QTT.CODE, QTT.SYSTEMUSER_ID, QTT.TIMESTAMP from QUALITYTESTTYPE QTT "
					+ "where exists (select 1 from QUALITYTESTTYPEPERBU QBU where QBU.QUALITYTESTTYPE_ID = QTT.QUALITYTESTTYPE_ID and QBU.BUSINESSUNIT_ID = ?) "
					+ "order by QTT.CODE");
			// The business unit comes from the session, not from a parameter, so the list follows
			// the caller's current business unit.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The key is read from column 1 into the constructor; readData fills the rest from
				// column 2 on.
				QualityTestType qtt = new QualityTestType(rs.getLong(1));
				readData(rs, qtt);
				result.add(qtt);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Empty when the unit uses no type; if the query fails and handle returns, the rows read
		// before the failure stay in the list.
		return result;
	}
}
