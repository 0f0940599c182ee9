/*
 * Maps FREEOFCHARGEADJUSTMENT rows, dated quantity changes for a product list per distribution
 * point, onto FreeOfChargeAdjustment objects. The constructor sets the SQL used by the inherited
 * persistence code. create and store bind it in one shared order, and loadInfo reads LOAD's
 * columns back. loadAllFreeOfChargeAdjustmentsPerWeeks runs a statement prepared by the caller and
 * turns its rows into adjustments. The caller supplies that statement, whose marker and column
 * order is fixed by this method.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDFreeOfChargeAdjustment extends PersistenceDelegate<FreeOfChargeAdjustment> implements IPDFreeOfChargeAdjustment
{
	public PDFreeOfChargeAdjustment()
	{
		TABLENAME = "FREEOFCHARGEADJUSTMENT";
		TABLENAME_ID = "FREEOFCHARGEADJUSTMENT_ID";
		// getParams(6) gives six markers: key, product list reference, date, quantity, user and
		// timestamp.
		CREATE = "insert into FREEOFCHARGEADJUSTMENT (" +
				"FREEOFCHARGEADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update FREEOFCHARGEADJUSTMENT set " +
				"PRODUCTLISTPERDISTRIBPOINT_ID = ?, ADJUSTMENTDATE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where FREEOFCHARGEADJUSTMENT_ID = ?";
		// The key is not selected. loadInfo reads from PRODUCTLISTPERDISTRIBPOINT_ID on, and the
		// key comes from obj.
		LOAD = "select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP " +
				"from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
		REMOVE = "delete from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is drawn and written back into obj only on create.
			id = getTableNextID(conn, "FREEOFCHARGEADJUSTMENT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing product list is stored as SQL NULL and read back as null through wasNull in
		// loadInfo.
		if (obj.getProductListPerDistributionPoint() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerDistributionPoint().getID());
		stmt.setDate(idx++, obj.getAdjustmentDate());
		stmt.setInt(idx++, obj.getQuantity());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, FreeOfChargeAdjustment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			long plpdpID = rs.getLong(idx++);
			// wasNull must be checked straight after getLong, because getLong returns 0 for NULL.
			obj.setProductListPerDistributionPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(plpdpID));
			obj.setAdjustmentDate(rs.getDate(idx++));
			obj.setQuantity(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The adjustments of a product list per distribution point from startDate up to endDate,
	 * summed per adjustment date, through the caller's statement (parameters: the end date, the
	 * product list per distribution point; columns: the quantity, the adjustment date).
	 */
	public ArrayList loadAllFreeOfChargeAdjustmentsPerWeeks(PreparedStatement stmt, long plpdpID, Date startDate, Date endDate) throws ServerArchipelException
	{
		// Raw list of FreeOfChargeAdjustment objects, in the row order the caller's statement
		// returns.
		ArrayList result = new ArrayList();
		ResultSet rs = null;
		try
		{
			// Only the end date and the product list are bound. The start date is applied below in
			// Java, so the caller's SQL carries exactly these two markers in this order.
			stmt.setDate(1, endDate);
			stmt.setLong(2, plpdpID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Date adjustmentDate = rs.getDate(2);
				// Rows dated strictly before startDate are skipped. Example: with a start on day
				// 8, a row on day 5 is dropped and a row on day 8 is kept. A null startDate or
				// null row date keeps the row.
				if (startDate != null && adjustmentDate != null && adjustmentDate.before(startDate))
					continue;
				FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
				// Every result refers to the requested product list by key only. Column 1 supplies
				// the quantity and column 2 the date.
				fca.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
				fca.setQuantity(rs.getInt(1));
				fca.setAdjustmentDate(adjustmentDate);
				result.add(fca);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Only the result set is closed here. The statement belongs to the caller.
			DbUtils.close(rs);
		}
		return result;
	}
}
