/*
 * Maps QualityTestTypePerBU objects to rows of QUALITYTESTTYPEPERBU, each linking a business unit
 * to a quality test type with a Y/N default flag. The base delegate runs the SQL strings from the
 * constructor and hands their statements to loadInfo, create and store. readData turns a row into
 * an object that holds only the keys of its business unit and type. The two query methods first
 * gather rows and close their statement, and only then call the QUALITYTESTTYPE delegate in
 * pdQualityTestType to load each type, so no two statements of theirs are open at once.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of QualityTestTypePerBU: the rows of table QUALITYTESTTYPEPERBU, the quality test
 * types a business unit uses, one of them its default.
 */
@Repository
public class PDQualityTestTypePerBU extends PersistenceDelegate<QualityTestTypePerBU> implements IPDQualityTestTypePerBU
{
	/**
	 * Shared select list of LOAD and the list query, and its order is what readData reads. The
	 * trailing space lets "from" follow directly.
	 */
	private static final String COLUMNS = "QBU.QUALITYTESTTYPEPERBU_ID, QBU.BUSINESSUNIT_ID, QBU.QUALITYTESTTYPE_ID, QBU.DEFAULTTYPE, QBU.SYSTEMUSER_ID, QBU.TIMESTAMP ";

	/**
	 * Loads the QualityTestType row behind a link; it must be set before getDefaultQualityTestType
	 * or loadAllQualityTestTypesPerBU is called.
	 */
	private IPDQualityTestType pdQualityTestType;

	public PDQualityTestTypePerBU()
	{
		TABLENAME = "QUALITYTESTTYPEPERBU";
		TABLENAME_ID = "QUALITYTESTTYPEPERBU_ID";
		// The key is last here as in STORE, so one binding order of six parameters serves both
		// statements.
		CREATE = "insert into QUALITYTESTTYPEPERBU (BUSINESSUNIT_ID, QUALITYTESTTYPE_ID, DEFAULTTYPE, SYSTEMUSER_ID, TIMESTAMP, QUALITYTESTTYPEPERBU_ID) values ("
				+ getParams(6) + ")";
		LOAD = "select " + COLUMNS + "from QUALITYTESTTYPEPERBU QBU where QBU.QUALITYTESTTYPEPERBU_ID = ?";
		STORE = "update QUALITYTESTTYPEPERBU set BUSINESSUNIT_ID = ?, QUALITYTESTTYPE_ID = ?, DEFAULTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where QUALITYTESTTYPEPERBU_ID = ?";
		REMOVE = "delete from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, QualityTestTypePerBU obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing key raises NO_DATA_FOUND instead of leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, QualityTestTypePerBU obj) throws SQLException
	{
		// Column 1 is the link key, already held by the object.
		int index = 2;
		// The business unit and the type are built with their key alone; their other fields are
		// not loaded here.
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
		obj.setQualityTestType(new QualityTestType(rs.getLong(index++)));
		// Only the exact string Y gives true; N, any other value or NULL gives false.
		obj.setDefaultType("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, QualityTestTypePerBU obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, QualityTestTypePerBU obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, QualityTestTypePerBU obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row takes its key from getTableNextID; an update reuses the object's key for the
		// where clause.
		long id = createOperation ? getTableNextID(conn, "QUALITYTESTTYPEPERBU") : obj.getID();
		int index = 1;
		stmt.setLong(index++, obj.getBusinessUnit().getID());
		stmt.setLong(index++, obj.getQualityTestType().getID());
		// Written as Y or N, which readData reads back as true and false.
		stmt.setString(index++, obj.isDefaultType() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// Zero updated rows means no link row has the key, reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// The new key on insert, 0 on update.
		return createOperation ? id : 0;
	}

	/**
	 * The default quality test type of the session's business unit (loaded), or null.
	 */
	@Override
	public QualityTestType getDefaultQualityTestType(Transaction trans) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;
		try
		{
			// Only keys flagged Y for the session's current business unit are selected; if several
			// rows are flagged, the first row returned is used.
			stmt = trans.getConnection().prepareStatement("select QUALITYTESTTYPE_ID from QUALITYTESTTYPEPERBU where BUSINESSUNIT_ID = ? and DEFAULTTYPE = 'Y'");
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// id stays 0 both when no row is flagged and when the query fails and the handler returns,
		// and either case gives null.
		if (id <= 0)
			return null;
		QualityTestType qtt = new QualityTestType(id);
		// The returned object is filled with code, user and time, not just the key.
		pdQualityTestType.loadInfo(trans, qtt);
		return qtt;
	}

	/**
	 * The quality test types of the business unit, each with its type loaded, in the order of the
	 * type's code.
	 */
	@Override
	public ArrayList loadAllQualityTestTypesPerBU(Transaction trans, long buID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<QualityTestTypePerBU> result = new ArrayList<QualityTestTypePerBU>();
		try
		{
			// The join to QUALITYTESTTYPE serves only to order by the type's code. All selected
			// columns come from the link table, so readData's positions still hold.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from QUALITYTESTTYPEPERBU QBU, QUALITYTESTTYPE QTT where QBU.BUSINESSUNIT_ID = ? "
					+ "and QTT.QUALITYTESTTYPE_ID = QBU.QUALITYTESTTYPE_ID order by QTT.CODE");
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				QualityTestTypePerBU qbu = new QualityTestTypePerBU(rs.getLong(1));
				readData(rs, qbu);
				result.add(qbu);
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
		// Each link's type, created with its key alone in readData, is loaded here with one
		// further load per link; for example, three links mean three more queries.
		for (QualityTestTypePerBU qbu : result)
			pdQualityTestType.loadInfo(trans, qbu.getQualityTestType());
		return result;
	}
}
