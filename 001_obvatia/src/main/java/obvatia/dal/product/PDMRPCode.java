/*
 * Reads and writes the MRPCODE rows that products point to through PRODUCT.MRPCODE_ID, and answers
 * the count and list queries used around them. The inherited persistence flow runs the SQL strings
 * set in the constructor and hands the prepared statement to loadInfo, create or store. Inserts
 * and updates both go through createOrStore. loadInfo and the extended list both map columns
 * through readData, so every select here must return key, code, active, user and timestamp in that
 * order. The count queries share one private helper that binds its parameters in order.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.product.MRPCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of MRPCode: the rows of table MRPCODE, the material requirements planning code
 * that products (PRODUCT.MRPCODE_ID) refer to.
 */
@Repository
public class PDMRPCode extends PersistenceDelegate<MRPCode> implements IPDMRPCode
{
	/**
	 * Both CREATE and STORE put MRPCODE_ID last, so createOrStore can bind the same five values in
	 * one order for an insert and for an update.
	 */
	public PDMRPCode()
	{
		TABLENAME = "MRPCODE";
		TABLENAME_ID = "MRPCODE_ID";
		CREATE = "insert into MRPCODE (CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, MRPCODE_ID) values (" + getParams(5) + ")";
		LOAD = "select MRPCODE_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from MRPCODE where MRPCODE_ID = ?";
		STORE = "update MRPCODE set CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MRPCODE_ID = ?";
		REMOVE = "delete from MRPCODE where MRPCODE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MRPCode obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the key is reported as NO_DATA_FOUND rather than leaving the object half
			// filled.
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
	 * Column 1 is the key, which the caller has already set on the object, so reading starts at 2;
	 * loadInfo and getExtendedDTOMRPCode both depend on this column order.
	 */
	private void readData(ResultSet rs, MRPCode obj) throws SQLException
	{
		int index = 2;
		obj.setCode(rs.getString(index++));
		// Any value but 'N', including SQL NULL, reads as active.
		obj.setActive(!"N".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, MRPCode obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, MRPCode obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * A new key comes from getTableNextID on create; an update keeps the object's key, which the
	 * where clause then matches.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, MRPCode obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = createOperation ? getTableNextID(conn, "MRPCODE") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The same timestamp is bound and then set on the object, so the object matches the stored
		// row.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// An update that touches no row means the row is gone and is reported as NO_DATA_FOUND; an
		// insert always adds its row, so it is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// Only create returns the new key; store returns 0.
		return createOperation ? id : 0;
	}

	/**
	 * Whether another MRP code has the code of the given one.
	 */
	@Override
	public boolean existsMRPCode(Transaction trans, MRPCode code) throws ServerArchipelException
	{
		// The MRPCODE_ID condition leaves out the code's own row, so storing an unchanged code is
		// not counted as a clash with itself.
		return count(trans, "select count(*) from MRPCODE where CODE = ? and MRPCODE_ID <> ?", code.getCode(), Long.valueOf(code.getID())) > 0;
	}

	/**
	 * Whether products (only the active ones with checkForActive) have the MRP code.
	 */
	@Override
	public boolean existsProductsHavingThisMRPCode(Transaction trans, long mrpCodeID, boolean checkForActive) throws ServerArchipelException
	{
		// Only the literal filter depends on checkForActive; the key is always bound as a
		// parameter.
		return count(trans, "select count(*) from PRODUCT where MRPCODE_ID = ?" + (checkForActive ? " and ACTIVE = 'Y'" : ""), Long.valueOf(mrpCodeID)) > 0;
	}

	/**
	 * The MRP codes (all with id 0, else the one) with the number of products having each, as
	 * rows {MRPCode, Long products}, in the order of the code.
	 */
	@Override
	public ArrayList getExtendedDTOMRPCode(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			// The first five columns follow LOAD so readData can map them; the product count per
			// code is column 6, taken from a correlated subquery.
			stmt = trans.getConnection().prepareStatement("select M.MRPCODE_ID, M.CODE, M.ACTIVE, M.SYSTEMUSER_ID, M.TIMESTAMP, "
					+ "(select count(*) from PRODUCT P where P.MRPCODE_ID = M.MRPCODE_ID) from MRPCODE M " + (id > 0 ? "where M.MRPCODE_ID = ? " : "")
					+ "order by M.CODE");
			// The where clause and its parameter are both added only for a positive id, so an id
			// of 0 or below lists every code.
			if (id > 0)
				stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				MRPCode code = new MRPCode(rs.getLong(1));
				readData(rs, code);
				// Each row is an Object pair: for example, code X used by 3 products gives
				// {MRPCode X, Long 3}.
				result.add(new Object[] { code, Long.valueOf(rs.getLong(6)) });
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
		return result;
	}

	private long count(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// A count query returns one row; no row is treated as a count of 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the catch block completes without leaving the method.
		return 0;
	}
}
