/*
 * Persists fixed-wearer definitions in PLPCFIXEDWEARERS. Each gives, for a customer product line
 * and an optional cost center, a number of wearers and a number of changes per week from a start
 * date on. Single rows go through createOrStore and loadInfo with the SQL set in the constructor.
 * getFixedWearerstoInvoicePerCostCenter reuses one prepared query for every week end date and
 * turns each matching row into a CostCenterReport line.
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
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlpcFixedWearers extends PersistenceDelegate<PlpcFixedWearers> implements IPDPlpcFixedWearers
{
	public PDPlpcFixedWearers()
	{
		TABLENAME = "PLPCFIXEDWEARERS";
		TABLENAME_ID = "PLPCFIXEDWEARERS_ID";
		CREATE = "insert into PLPCFIXEDWEARERS (" +
				"PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK, SYSTEMUSER_ID, TIMESTAMP) " +
				"values (" + getParams(8) + ")";
		STORE = "update PLPCFIXEDWEARERS set " +
				"PRODUCTLISTPERCUSTOMER_ID = ?, COSTCENTER_ID = ?, STARTDATE = ?, NROFWEARERS = ?, CHANGESPERWEEK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PLPCFIXEDWEARERS_ID = ?";
		LOAD = "select " +
				"PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, STARTDATE, NROFWEARERS, CHANGESPERWEEK, SYSTEMUSER_ID, TIMESTAMP " +
				"from PLPCFIXEDWEARERS where PLPCFIXEDWEARERS_ID = ?";
		REMOVE = "delete from PLPCFIXEDWEARERS where PLPCFIXEDWEARERS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCFIXEDWEARERS where PLPCFIXEDWEARERS_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PlpcFixedWearers obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "PLPCFIXEDWEARERS");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing product line or cost center is written as null, and loadInfo maps a null
		// column back to a null reference through wasNull.
		if (obj.getProductListPerCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		if (obj.getCostCenter() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCostCenter().getID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setInt(idx++, obj.getNrOfWearers());
		// The number of changes goes to CHANGESPERWEEK.
		stmt.setInt(idx++, obj.getNrOfChanges());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlpcFixedWearers obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlpcFixedWearers obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlpcFixedWearers obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			long id = rs.getLong(idx++);
			obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(id));
			id = rs.getLong(idx++);
			obj.setCostCenter(rs.wasNull() ? null : new CostCenter(id));
			obj.setStartDate(rs.getDate(idx++));
			obj.setNrOfWearers(rs.getInt(idx++));
			obj.setNrOfChanges(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * One line per week end date, cost center and number of changes per week: the number of
	 * fixed wearers of the customer product line that runs on the date (the latest started
	 * definition); dates after the end date are left out.
	 */
	public ArrayList getFixedWearerstoInvoicePerCostCenter(Transaction trans, long plpcID, ArrayList endWeekends, Date endDate) throws ServerArchipelException
	{
		ArrayList<CostCenterReport> list = new ArrayList<CostCenterReport>();
		if (endWeekends == null)
			return list;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// For each cost center and changes per week, the subquery picks the latest start date
			// on or before the date, and only then is NROFWEARERS > 0 tested. Example: a
			// definition from week 1 with 5 wearers and a later one from week 10 with 0 give 5 for
			// week 5 and no line for week 12. coalesce lets rows without a cost center group
			// together.
			stmt = trans.getConnection().prepareStatement("select F.COSTCENTER_ID, F.CHANGESPERWEEK, F.NROFWEARERS from PLPCFIXEDWEARERS F "
					+ "where F.PRODUCTLISTPERCUSTOMER_ID = ? and F.STARTDATE <= ? and F.STARTDATE = (select max(F2.STARTDATE) from PLPCFIXEDWEARERS F2 "
					+ "where F2.PRODUCTLISTPERCUSTOMER_ID = F.PRODUCTLISTPERCUSTOMER_ID and coalesce(F2.COSTCENTER_ID, 0) = coalesce(F.COSTCENTER_ID, 0) "
					+ "and F2.CHANGESPERWEEK = F.CHANGESPERWEEK and F2.STARTDATE <= ?) and F.NROFWEARERS > 0 order by F.COSTCENTER_ID, F.CHANGESPERWEEK");
			for (Object o : endWeekends)
			{
				// Items may be any java.util.Date and are turned into java.sql.Date for binding; a
				// null endDate keeps every date.
				Date date = new Date(((java.util.Date) o).getTime());
				if (endDate != null && date.after(endDate))
					continue;
				// Placeholders 2 and 3 both take the date, one for the outer start date test and
				// one for the inner one.
				stmt.setLong(1, plpcID);
				stmt.setDate(2, date);
				stmt.setDate(3, date);
				rs = stmt.executeQuery();
				while (rs.next())
				{
					CostCenterReport ccr = new CostCenterReport();
					long costCenterID = rs.getLong(1);
					ccr.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
					ccr.setChangesPerWeek(Integer.valueOf(rs.getInt(2)));
					// The number of wearers becomes the line's quantity.
					ccr.setQuantity(rs.getDouble(3));
					ccr.setYear(ABSUtil.getYearNumberOfWeek(date));
					ccr.setWeek(ABSUtil.getWeekNumber(date));
					ccr.setDummyDate(date);
					list.add(ccr);
				}
				// Each date's result set is closed before the same statement runs again, and
				// setting rs to null keeps finally from closing it a second time.
				DbUtils.close(rs);
				rs = null;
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
}
