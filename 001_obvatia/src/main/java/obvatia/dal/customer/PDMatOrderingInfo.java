/*
 * Maps MatOrderingInfo objects to MATORDERINGINFO rows; each row refers to a
 * ProductListPerCustomer line and flags whether its mat is a logo mat. create and store share one
 * binding routine that follows the column order of CREATE and STORE, and loadInfo reads in the
 * order of LOAD. isLogoMat finds the rows of a line through loadWhere, which collects keys first
 * and then loads each row, and answers from their flags.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDMatOrderingInfo extends PersistenceDelegate<MatOrderingInfo> implements IPDMatOrderingInfo
{
	public PDMatOrderingInfo()
	{
		TABLENAME = "MATORDERINGINFO";
		TABLENAME_ID = "MATORDERINGINFO_ID";
		CREATE = "insert into MATORDERINGINFO (" +
				"MATORDERINGINFO_ID, PRODUCTLISTPERCUSTOMER_ID, LOGOMAT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update MATORDERINGINFO set " +
				"PRODUCTLISTPERCUSTOMER_ID = ?, LOGOMAT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where MATORDERINGINFO_ID = ?";
		LOAD = "select " +
				"PRODUCTLISTPERCUSTOMER_ID, LOGOMAT, SYSTEMUSER_ID, TIMESTAMP " +
				"from MATORDERINGINFO where MATORDERINGINFO_ID = ?";
		REMOVE = "delete from MATORDERINGINFO where MATORDERINGINFO_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MATORDERINGINFO where MATORDERINGINFO_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, MatOrderingInfo obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create, the key is 1, the line is 2 and LOGOMAT is 3, so idx is 4 for SYSTEMUSER_ID
		// and TIMESTAMP of the five placeholders. On store, the values are 1 and 2, and the key
		// goes last at 5.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "MATORDERINGINFO");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Without a line the column is written as SQL NULL.
		if (obj.getProductListPerCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		stmt.setString(idx++, obj.isLogoMat() ? "Y" : "N");
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, MatOrderingInfo obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, MatOrderingInfo obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MatOrderingInfo obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong gives 0 for NULL, so wasNull is checked in order to set null rather than a
			// line with key 0.
			long productListPerCustomerID = rs.getLong(idx++);
			obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
			// LOGOMAT is stored as Y or N, and anything but Y, NULL included, reads as false.
			obj.setLogoMat("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<MatOrderingInfo> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<MatOrderingInfo> result = new ArrayList<MatOrderingInfo>();
		try
		{
			// The where text goes into the SQL as given, and params are bound by setObject from
			// position 1 in order. The keys are collected and the statement closed before any row
			// is loaded through loadInfo.
			stmt = trans.getConnection().prepareStatement("select MATORDERINGINFO.MATORDERINGINFO_ID from MATORDERINGINFO where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids)
		{
			MatOrderingInfo obj = new MatOrderingInfo(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * True when the mat of the line is a logo mat.
	 */
	public boolean isLogoMat(Transaction trans, long plpcID) throws ServerArchipelException
	{
		// Any one row of the line with the flag set makes the answer true. A line with no rows, or
		// only rows whose LOGOMAT is not Y, gives false.
		for (MatOrderingInfo info : loadWhere(trans, "MATORDERINGINFO.PRODUCTLISTPERCUSTOMER_ID = ?", Long.valueOf(plpcID)))
		{
			if (info.isLogoMat())
				return true;
		}
		return false;
	}
}
