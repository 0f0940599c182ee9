/*
 * Reads and writes the finishing method mappings of a product conversion in PRODUCTCONVERSIONFM,
 * each pairing a source with a destination finishing method. The PersistenceDelegate base runs
 * create, store and loadInfo on the statements the constructor sets, with createOrStore and readFM
 * following the column order of FIELDS, CREATE and STORE. The Transaction methods load all
 * mappings of a conversion with their codes, apply a list by its flags, and replace one finishing
 * method id with another across a conversion.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionFM extends PersistenceDelegate<ProductConversionFM> implements IPDProductConversionFM
{
	/**
	 * Unqualified column list read by position in readFM; loadAll appends two more columns after
	 * it, so it must keep exactly these six.
	 */
	private static final String FIELDS = "PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINMETHOD_ID, DESTINATIONFINMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP ";

	public PDProductConversionFM()
	{
		TABLENAME = "PRODUCTCONVERSIONFM";
		TABLENAME_ID = "PRODUCTCONVERSIONFM_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into PRODUCTCONVERSIONFM (" +
				"PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINMETHOD_ID, DESTINATIONFINMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PRODUCTCONVERSIONFM set " +
				"PRODUCTCONVERSION_ID = ?, SOURCEFINMETHOD_ID = ?, DESTINATIONFINMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTCONVERSIONFM_ID = ?";
		LOAD = "select " + FIELDS + "from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ? for update";
	}

	/**
	 * Binds SQL NULL for a missing object or a negative key such as -1, otherwise the key itself.
	 */
	private static void setID(PreparedStatement stmt, int idx, Object po) throws SQLException
	{
		if (po == null || ((obvatia.bl.PersistentObject) po).getID() < 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, ((obvatia.bl.PersistentObject) po).getID());
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductConversionFM obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create the new key is bound first and set on the object; on store it is left for the
		// end of STORE.
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTCONVERSIONFM");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		setID(stmt, idx++, obj.getProductConversion());
		setID(stmt, idx++, obj.getSourceFM());
		setID(stmt, idx++, obj.getDestinationFM());
		// idx is 5 on create and 4 on store, the place of SYSTEMUSER_ID in each statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductConversionFM obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductConversionFM obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Reads the six FIELDS columns in order; wasNull after each getLong keeps a NULL reference
	 * null instead of an object with key 0.
	 */
	private void readFM(ResultSet rs, ProductConversionFM obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(id));
		id = rs.getLong(idx++);
		obj.setSourceFM(rs.wasNull() ? null : new FinishingMethod(id));
		id = rs.getLong(idx++);
		obj.setDestinationFM(rs.wasNull() ? null : new FinishingMethod(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductConversionFM obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Only the result set is closed here; the statement belongs to the caller.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readFM(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The finishing method conversions of the product conversion, with the codes of the
	 * finishing methods.
	 */
	public ArrayList loadAll(Transaction trans, long productConversionID) throws ServerArchipelException
	{
		ArrayList<ProductConversionFM> list = new ArrayList<ProductConversionFM>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The two scalar subqueries fetch the codes of the source and destination finishing
			// methods as columns 7 and 8, right after the six of FIELDS; a missing finishing
			// method gives a NULL code.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + ", (select F.CODE from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = SOURCEFINMETHOD_ID), "
					+ "(select F.CODE from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = DESTINATIONFINMETHOD_ID) "
					+ "from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ? order by PRODUCTCONVERSIONFM_ID");
			stmt.setLong(1, productConversionID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversionFM fm = new ProductConversionFM();
				readFM(rs, fm);
				// A code is set only where readFM built a finishing method, so a NULL id never
				// yields an object.
				if (fm.getSourceFM() != null)
					fm.getSourceFM().setCode(rs.getString(7));
				if (fm.getDestinationFM() != null)
					fm.getDestinationFM().setCode(rs.getString(8));
				list.add(fm);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Inserts, updates or removes each finishing method conversion of the product conversion as
	 * its flag says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, long productConversionID, ArrayList allProductConversionFMs) throws ServerArchipelException
	{
		if (allProductConversionFMs == null)
			return;
		for (Object o : allProductConversionFMs)
		{
			ProductConversionFM fm = (ProductConversionFM) o;
			fm.setProductConversion(new ProductConversion(productConversionID));
			// Each flag goes straight to its operation without checking that the row exists; any
			// other flag is skipped.
			if (fm.getDbFlag() == 'I')
				create(trans, fm);
			else if (fm.getDbFlag() == 'U')
				store(trans, fm);
			else if (fm.getDbFlag() == 'D')
				remove(trans, fm.getID());
		}
	}

	/**
	 * Changes column from oldID to newID on every row of the conversion pcID and stamps the
	 * transaction's user and the current time. column is pasted into the SQL and comes only from
	 * the two methods below. Example: pcID 5, oldID 3, newID 4 moves every mapping of conversion 5
	 * that had 3 in that column to 4 and returns how many rows that was.
	 */
	private int update(Transaction trans, String column, long pcID, long oldID, long newID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("update PRODUCTCONVERSIONFM set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where PRODUCTCONVERSION_ID = ? and " + column + " = ?");
			stmt.setLong(1, newID);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, pcID);
			stmt.setLong(5, oldID);
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// Reached only when the exception handler returns; reports no rows changed.
		return 0;
	}

	/**
	 * The destination finishing method id of the product conversion becomes id2 (the source is
	 * not given, -1); returns the number of rows changed.
	 */
	public int updateFinishingMethodID(Transaction trans, long pcID, int value, long id, long id2) throws ServerArchipelException
	{
		// Chosen over the other overload when the int is the third argument; id is the destination
		// id being replaced.
		return update(trans, "DESTINATIONFINMETHOD_ID", pcID, id, id2);
	}

	/**
	 * The source finishing method id of the product conversion becomes id2 (the destination is
	 * not given, -1); returns the number of rows changed.
	 */
	public int updateFinishingMethodID(Transaction trans, long pcID, long id, int value, long id2) throws ServerArchipelException
	{
		// Chosen when the int is the fourth argument; id is the source id being replaced.
		return update(trans, "SOURCEFINMETHOD_ID", pcID, id, id2);
	}
}
