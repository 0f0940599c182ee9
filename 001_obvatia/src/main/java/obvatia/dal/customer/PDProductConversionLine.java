/*
 * Reads and writes the lines of a product conversion in PRODUCTCONVERSIONLINE, each tying a source
 * customer product line to a destination one. create, store and loadInfo are run by the
 * PersistenceDelegate base on the constructor's statements, sharing createOrStore and readLine,
 * which follow the column order of FIELDS. The lookups build a where clause from whichever filters
 * are given and load lines through loadLines, latest conversion first, so callers that want one
 * line take the first of the list.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionLine extends PersistenceDelegate<ProductConversionLine> implements IPDProductConversionLine
{
	/**
	 * Qualified with PCL because loadLines joins PRODUCTCONVERSION; readLine reads these six
	 * columns by position.
	 */
	private static final String FIELDS = "PCL.PRODUCTCONVERSIONLINE_ID, PCL.SOURCEPLPC_ID, PCL.DESTINATIONPLPC_ID, PCL.PRODUCTCONVERSION_ID, "
			+ "PCL.SYSTEMUSER_ID, PCL.TIMESTAMP ";

	public PDProductConversionLine()
	{
		TABLENAME = "PRODUCTCONVERSIONLINE";
		TABLENAME_ID = "PRODUCTCONVERSIONLINE_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into PRODUCTCONVERSIONLINE (" +
				"PRODUCTCONVERSIONLINE_ID, SOURCEPLPC_ID, DESTINATIONPLPC_ID, PRODUCTCONVERSION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PRODUCTCONVERSIONLINE set " +
				"SOURCEPLPC_ID = ?, DESTINATIONPLPC_ID = ?, PRODUCTCONVERSION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTCONVERSIONLINE_ID = ?";
		LOAD = "select " + FIELDS + "from PRODUCTCONVERSIONLINE PCL where PCL.PRODUCTCONVERSIONLINE_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ? for update";
	}

	/**
	 * Binds SQL NULL for no object or a negative key, otherwise the key itself.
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
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductConversionLine obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create the key is bound first and set on the object; STORE takes it last.
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCTCONVERSIONLINE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		setID(stmt, idx++, obj.getSourcePLPC());
		setID(stmt, idx++, obj.getDestinationPLPC());
		setID(stmt, idx++, obj.getProductConversion());
		// idx is 5 on create and 4 on store, the place of SYSTEMUSER_ID in each statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductConversionLine obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductConversionLine obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Reads the FIELDS columns in order; wasNull tells a NULL reference from key 0, which getLong
	 * returns for both.
	 */
	private void readLine(ResultSet rs, ProductConversionLine obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		obj.setSourcePLPC(rs.wasNull() ? null : new ProductListPerCustomer(id));
		id = rs.getLong(idx++);
		obj.setDestinationPLPC(rs.wasNull() ? null : new ProductListPerCustomer(id));
		id = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductConversionLine obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Only the result set is closed here; the statement is the caller's.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readLine(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * where must be empty or a run of " and ..." conditions with one placeholder per entry of
	 * params, in the same order. The join with PRODUCTCONVERSION provides the status filter and
	 * the order: latest start date first, then line key.
	 */
	private ArrayList<ProductConversionLine> loadLines(Transaction trans, String where, ArrayList<Object> params) throws ServerArchipelException
	{
		ArrayList<ProductConversionLine> list = new ArrayList<ProductConversionLine>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC "
					+ "where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID" + where + " order by PC.STARTDATE desc, PCL.PRODUCTCONVERSIONLINE_ID");
			for (int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversionLine pcl = new ProductConversionLine();
				readLine(rs, pcl);
				list.add(pcl);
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
	 * The conversion lines with the source line, the destination line, the product conversion
	 * (each when > 0) and the status of the product conversion (when >= 0).
	 */
	public List<ProductConversionLine> getProductLineToConvertTo(Transaction trans, long plpcOldID, long id, long id2, int value) throws ServerArchipelException
	{
		// Each filter is added only when its value is set: ids above 0, status 0 or more. Example:
		// plpcOldID 7, both ids -1 and value 1 give " and PCL.SOURCEPLPC_ID = ? and PC.STATUS = ?"
		// with parameters 7 and 1; with no filter every line is returned.
		StringBuilder where = new StringBuilder();
		ArrayList<Object> params = new ArrayList<Object>();
		if (plpcOldID > 0)
		{
			where.append(" and PCL.SOURCEPLPC_ID = ?");
			params.add(Long.valueOf(plpcOldID));
		}
		if (id > 0)
		{
			where.append(" and PCL.DESTINATIONPLPC_ID = ?");
			params.add(Long.valueOf(id));
		}
		if (id2 > 0)
		{
			where.append(" and PCL.PRODUCTCONVERSION_ID = ?");
			params.add(Long.valueOf(id2));
		}
		if (value >= 0)
		{
			where.append(" and PC.STATUS = ?");
			params.add(Integer.valueOf(value));
		}
		return loadLines(trans, where.toString(), params);
	}

	/**
	 * The latest conversion line of the source line (with the status of the product conversion
	 * when >= 0), null when there is none.
	 */
	public ProductConversionLine getProductLineToConvertTo(Transaction trans, long plpcID, int value) throws ServerArchipelException
	{
		// The first entry is the line of the conversion with the latest start date.
		List<ProductConversionLine> list = getProductLineToConvertTo(trans, plpcID, -1L, -1L, value);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The conversion line of the source line in the product conversion, null when there is none.
	 */
	public ProductConversionLine getProductLineToConvertTo(Transaction trans, long plpcID, long pc_toID) throws ServerArchipelException
	{
		// A long third argument selects this overload; an int third argument selects the status
		// overload above.
		List<ProductConversionLine> list = getProductLineToConvertTo(trans, plpcID, -1L, pc_toID, -1);
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean existsProductConversionForSourcePlpc(Transaction trans, long sourcePlpcID) throws ServerArchipelException
	{
		// A line in any conversion, of any status, counts.
		return !getProductLineToConvertTo(trans, sourcePlpcID, -1L, -1L, -1).isEmpty();
	}

	/**
	 * The product the customer product line phases in (flag: the product of the line it
	 * converts to) or phases out (the product of the line that converts to it); null when it is
	 * in no conversion.
	 */
	public Product getPhaseProductsForPLPC(Transaction trans, long plpcID, boolean flag) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With flag the given id is matched as source and the product is read from the
			// destination line; without it the other way round. Lines are ordered by key
			// descending and only the first row is read, so the line with the highest key decides.
			stmt = trans.getConnection().prepareStatement("select P.PRODUCT_ID, P.CODE from PRODUCTCONVERSIONLINE PCL, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P "
					+ "where PCL." + (flag ? "SOURCEPLPC_ID" : "DESTINATIONPLPC_ID") + " = ? "
					+ "and PLPC.PRODUCTLISTPERCUSTOMER_ID = PCL." + (flag ? "DESTINATIONPLPC_ID" : "SOURCEPLPC_ID") + " "
					+ "and P.PRODUCT_ID = PLPC.PRODUCT_ID order by PCL.PRODUCTCONVERSIONLINE_ID desc");
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				return product;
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
		return null;
	}
}
