/*
 * Reads and writes the default residual value schemes of a market segment. Unlike the other
 * delegates, createOrStore binds every value inline and sets the user and the timestamp on the
 * object itself. loadInfo and loadAll both select FIELDS and share readScheme to map a row.
 * getDefaultResidualValueID picks a single scheme id for a segment and product group, preferring
 * the row flagged as default.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The default residual value schemes of market segments (DEFRESIDUALVALUESCHEME): per product
 * group the scheme that new product lines of the segment's customers get.
 */
@Repository
public class PDDefResidualValueScheme extends PersistenceDelegate<DefResidualValueScheme> implements IPDDefResidualValueScheme
{
	/**
	 * The trailing space is needed because "from" is appended directly after it. The column order
	 * must match readScheme, which reads by position.
	 */
	private static final String FIELDS = "DEFRESIDUALVALUESCHEME_ID, MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID, USEASDEFAULT, SYSTEMUSER_ID, TIMESTAMP ";

	public PDDefResidualValueScheme()
	{
		TABLENAME = "DEFRESIDUALVALUESCHEME";
		TABLENAME_ID = "DEFRESIDUALVALUESCHEME_ID";
		// The key is last in CREATE as well as in STORE, so both operations bind the same seven
		// positions: the four data columns, the user and the time, then the id at 7.
		CREATE = "insert into DEFRESIDUALVALUESCHEME (MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID, USEASDEFAULT, SYSTEMUSER_ID, TIMESTAMP, " +
				"DEFRESIDUALVALUESCHEME_ID) values (" + getParams(7) + ")";
		STORE = "update DEFRESIDUALVALUESCHEME set MARKETSEGMENT_ID = ?, PRODUCTGROUP_ID = ?, RESIDUALVALUESCHEME_ID = ?, USEASDEFAULT = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFRESIDUALVALUESCHEME_ID = ?";
		LOAD = "select " + FIELDS + "from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the key last.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "DEFRESIDUALVALUESCHEME");
			obj.setID(id);
		}
		// The market segment, product group and scheme must all be set, because getID is called on
		// them directly and a null one throws NullPointerException.
		stmt.setLong(idx++, obj.getMarketSegment().getID());
		stmt.setLong(idx++, obj.getProductGroup().getID());
		stmt.setLong(idx++, obj.getResidualValueScheme().getID());
		stmt.setString(idx++, obj.isUseAsDefault() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// One timestamp value is written to the row and to the object, so the object matches what
		// was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object is updated only after executeUpdate succeeds and the missing-row check
		// passes.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DefResidualValueScheme obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD selects FIELDS, so readScheme also sets ID again from the first column, to the
			// same value.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readScheme(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readScheme(ResultSet rs, DefResidualValueScheme obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		obj.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
		obj.setProductGroup(new ProductGroup(rs.getLong(idx++)));
		obj.setResidualValueScheme(new ResidualValueScheme(rs.getLong(idx++)));
		obj.setUseAsDefault("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The default schemes of the market segment, by product group.
	 */
	public ArrayList loadAll(Transaction trans, long marketSegmentID) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Same column list as LOAD, so readScheme can map each row; ordered by product group.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from DEFRESIDUALVALUESCHEME where MARKETSEGMENT_ID = ? order by PRODUCTGROUP_ID");
			stmt.setLong(1, marketSegmentID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// A new object per row. Each one carries only the ids of its segment, group and
				// scheme, not loaded objects.
				DefResidualValueScheme def = new DefResidualValueScheme();
				readScheme(rs, def);
				list.add(def);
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
	 * The residual value scheme of the market segment for the product group (the one marked as
	 * default first); -1 when there is none.
	 */
	public long getDefaultResidualValueID(Transaction trans, long marketSegmentID, long productGroupID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select RESIDUALVALUESCHEME_ID from DEFRESIDUALVALUESCHEME " +
					"where MARKETSEGMENT_ID = ? and PRODUCTGROUP_ID = ? order by USEASDEFAULT desc");
			stmt.setLong(1, marketSegmentID);
			stmt.setLong(2, productGroupID);
			rs = stmt.executeQuery();
			// Only the first row is used; -1 means no row exists for the segment and group.
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only if handle returns instead of throwing; the caller then sees -1, the
			// same as "none".
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
