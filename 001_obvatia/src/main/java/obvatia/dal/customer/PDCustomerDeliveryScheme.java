/*
 * Reads and writes customers' delivery schemes per day, each row identified by customer, scheme
 * and day together, and runs the checks and clean-ups around them. Single rows go through create,
 * store and loadInfo with the statements set up in the constructor. Lists are built by loadWhere,
 * which adds a condition to the shared FIELDS/FROM join and turns each row into an object through
 * read; perWeek folds those rows into one entry per scheme with its days. The exists, runUpdate
 * and delete methods run single statements on the caller's transaction. These include statements
 * on the delivery days, the departments' days and the route stops' schemes, which depend on the
 * scheme rows.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

/**
 * The delivery schemes of the customers per driving day: a row of CUSTOMERDELIVERYSCHEME holds
 * the customer, the delivery scheme (whose key the object carries) and the day. The delivery days
 * per type of merchandise of the customer are in CUSTOMERDELIVERYDAY.
 */
@Repository
public class PDCustomerDeliveryScheme extends PersistenceDelegate<CustomerDeliveryScheme> implements IPDCustomerDeliveryScheme
{
	// the columns that read() reads, after the alias A of CUSTOMERDELIVERYSCHEME, B of DELIVERYSCHEME and DAY
	private static final String FIELDS = "A.DELIVERYSCHEME_ID, B.CODE, B.FREQUENCY, B.OFFSETWEEK, A.CUSTOMER_ID, A.DAY_ID, DAY.DAYNUMBER, "
			+ "A.ACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP";
	/**
	 * The join keeps only rows whose scheme and day exist. FROM ends inside the where clause, so
	 * every condition appended to it must start with " and".
	 */
	private static final String FROM = " from CUSTOMERDELIVERYSCHEME A, DELIVERYSCHEME B, DAY"
			+ " where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID and A.DAY_ID = DAY.DAY_ID";

	// the descriptions per language of the schemes, in DELIVERYSCHEME_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("DELIVERYSCHEME_DESC");

	public PDCustomerDeliveryScheme()
	{
		TABLENAME = "CUSTOMERDELIVERYSCHEME";
		TABLENAME_ID = "DELIVERYSCHEME_ID";
		CREATE = "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(6) + ")";
		STORE = "update CUSTOMERDELIVERYSCHEME set ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ? and DAY_ID = ?";
		// LOAD binds scheme, customer and day in that order, as loadInfo does.
		LOAD = "select " + FIELDS + FROM + " and A.DELIVERYSCHEME_ID = ? and A.CUSTOMER_ID = ? and A.DAY_ID = ?";
		REMOVE = "delete from CUSTOMERDELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
		// The lock uses the same three keys as LOAD, in the same order.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME where DELIVERYSCHEME_ID = ? and CUSTOMER_ID = ? and DAY_ID = ? for update";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception
	{
		// The row's key is the customer, the scheme (the object's ID) and the day together. The
		// returned value is the scheme's key, so no new key is drawn.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, obj.getCustomerID());
		stmt.setLong(2, obj.getID());
		// The day must be set on the object, here as in store and loadInfo, since its key is part
		// of the row's key.
		stmt.setLong(3, obj.getDay().getID());
		stmt.setString(4, obj.isActive() ? "Y" : "N");
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, now);
		stmt.executeUpdate();
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Only the active flag and the update info change; the three key columns are bound last,
		// for the where clause.
		stmt.setString(1, obj.isActive() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, now);
		stmt.setLong(4, obj.getCustomerID());
		stmt.setLong(5, obj.getID());
		stmt.setLong(6, obj.getDay().getID());
		// No matching row means no row exists for this customer, scheme and day.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerDeliveryScheme obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			stmt.setLong(2, obj.getCustomerID());
			stmt.setLong(3, obj.getDay().getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, CustomerDeliveryScheme cds) throws SQLException
	{
		// The positions follow FIELDS, so a column added there must be read here at the same
		// place.
		int idx = 1;
		cds.setID(rs.getLong(idx++));
		cds.setCode(rs.getString(idx++));
		cds.setFrequency(rs.getInt(idx++));
		cds.setOffsetWeek(rs.getInt(idx++));
		cds.setCustomerID(rs.getLong(idx++));
		Day day = new Day(rs.getLong(idx++));
		day.setDayNumber(rs.getByte(idx++));
		cds.setDay(day);
		// Any value other than 'N', NULL included, reads as active.
		cds.setActive(!"N".equals(rs.getString(idx++)));
		cds.setSystemUserID(rs.getLong(idx++));
		cds.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The rows that the condition (after FROM's where clause) selects, its parameters in order.
	 */
	private ArrayList<CustomerDeliveryScheme> loadWhere(Transaction trans, String condition, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerDeliveryScheme> result = new ArrayList<CustomerDeliveryScheme>();
		try
		{
			// The condition is appended as given, after FROM's where clause, and its placeholders
			// are bound from params in order with setObject.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + FROM + condition);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerDeliveryScheme cds = new CustomerDeliveryScheme();
				read(rs, cds);
				result.add(cds);
			}
		}
		catch (SQLException e)
		{
			// After a handled exception, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the number of rows changed, or 0 when the SQLException was handled.
	 */
	private int runUpdate(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private boolean exists(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// True as soon as the statement returns a first row; the remaining rows are not read.
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Every scheme row (scheme and day) of the customer, by scheme and day.
	 */
	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException
	{
		return loadAll(trans, cID, false);
	}

	/**
	 * The scheme rows of the customer, only the active ones with onlyActive.
	 */
	public ArrayList loadAll(Transaction trans, long customerID, boolean onlyActive) throws ServerArchipelException
	{
		// For example, onlyActive true gives " and A.CUSTOMER_ID = ? and A.ACTIVE = 'Y' order by
		// B.CODE, DAY.DAYNUMBER", with the customer as its only parameter.
		return loadWhere(trans, " and A.CUSTOMER_ID = ?" + (onlyActive ? " and A.ACTIVE = 'Y'" : "") + " order by B.CODE, DAY.DAYNUMBER",
				Long.valueOf(customerID));
	}

	/**
	 * The scheme rows of the customer on the day, only the active ones with onlyActive.
	 */
	public ArrayList getCustomerDeliverySchemeForDay(Transaction trans, long customerID, int dayID, boolean onlyActive) throws ServerArchipelException
	{
		// dayID is compared with A.DAY_ID, the key of the day row, not with its day number.
		return loadWhere(trans, " and A.CUSTOMER_ID = ? and A.DAY_ID = ?" + (onlyActive ? " and A.ACTIVE = 'Y'" : "") + " order by B.CODE",
				Long.valueOf(customerID), Long.valueOf(dayID));
	}

	/**
	 * The days (in order) on which the customer is delivered by the scheme.
	 */
	public ArrayList loadAllDeliveryDays(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		ArrayList<Day> days = new ArrayList<Day>();
		// The rows of one customer and scheme differ only in their day, so each row yields one
		// Day.
		for (CustomerDeliveryScheme cds : loadWhere(trans, " and A.CUSTOMER_ID = ? and A.DELIVERYSCHEME_ID = ? order by DAY.DAYNUMBER",
				Long.valueOf(customerID), Long.valueOf(deliverySchemeID)))
		{
			// the day of the customer's scheme is active as its row is (what a scheme's active is derived from)
			cds.getDay().setActiveCustomerDeliveryDay(cds.isActive());
			days.add(cds.getDay());
		}
		return days;
	}

	/**
	 * The schemes of the customer, once each, with the days it is delivered by each; only active
	 * rows count with onlyActive.
	 */
	private ArrayList<CustomerDeliverySchemePerWeek> perWeek(Transaction trans, long customerID, long deliverySchemeID, boolean onlyActive)
			throws ServerArchipelException
	{
		ArrayList<CustomerDeliverySchemePerWeek> result = new ArrayList<CustomerDeliverySchemePerWeek>();
		// Without a scheme (0 or less), the condition becomes " and 0 = ?" with 0 bound, which
		// always holds, so there are two placeholders either way. Ordering by code and then by
		// scheme key keeps the rows of one scheme together, which the grouping below relies on.
		ArrayList<CustomerDeliveryScheme> rows = loadWhere(trans, " and A.CUSTOMER_ID = ?" + (deliverySchemeID > 0 ? " and A.DELIVERYSCHEME_ID = ?" : " and 0 = ?")
				+ (onlyActive ? " and A.ACTIVE = 'Y'" : "") + " order by B.CODE, A.DELIVERYSCHEME_ID, DAY.DAYNUMBER", Long.valueOf(customerID),
				Long.valueOf(deliverySchemeID > 0 ? deliverySchemeID : 0));
		CustomerDeliverySchemePerWeek current = null;
		for (CustomerDeliveryScheme cds : rows)
		{
			// A new entry starts whenever the scheme key differs from the previous row's. For
			// example, rows (S1, Monday, N), (S1, Wednesday, Y) and (S2, Tuesday, N) give S1
			// active with Monday and Wednesday, and S2 inactive with Tuesday.
			if (current == null || current.getID() != cds.getID())
			{
				current = new CustomerDeliverySchemePerWeek(cds.getID());
				current.setCode(cds.getCode());
				current.setFrequency(cds.getFrequency());
				current.setOffsetWeek(cds.getOffsetWeek());
				// The entry starts inactive; its first active row turns it active.
				current.setActive(Boolean.FALSE);
				current.setAllDays(new ArrayList());
				try
				{
					// The descriptions are read once per scheme, when its entry is created.
					current.setAllDescriptions(descriptionHelper.loadDescriptions(trans, cds.getID()));
				}
				catch (SQLException e)
				{
					ExceptionHandlerServer.handle(e);
				}
				result.add(current);
			}
			// the scheme is active when one of its days is
			if (cds.isActive())
				current.setActive(Boolean.TRUE);
			current.getAllDays().add(cds.getDay());
		}
		return result;
	}

	public ArrayList<CustomerDeliverySchemePerWeek> loadAllInfo(Transaction trans, long customerID) throws ServerArchipelException
	{
		// All schemes of the customer, active or not, each with its days and descriptions.
		return perWeek(trans, customerID, 0, false);
	}

	public ArrayList getAllDistinctCustomerDeliverySchemes(Transaction trans, long customerID) throws ServerArchipelException
	{
		return perWeek(trans, customerID, 0, false);
	}

	/**
	 * The scheme of the customer with its days; null when the customer has no such scheme.
	 */
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		return getCustomerDeliverySchemePerWeek(trans, customerID, deliverySchemeID, false);
	}

	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(Transaction trans, long customerID, long deliverySchemeID, boolean onlyActive)
			throws ServerArchipelException
	{
		ArrayList<CustomerDeliverySchemePerWeek> al = perWeek(trans, customerID, deliverySchemeID, onlyActive);
		// With a scheme key there is at most one entry; with 0, the first scheme by code is
		// returned.
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The delivery schemes of the route stop of the customer.
	 */
	public ArrayList getDeliverySchemeForCustomerAndRoute(Transaction trans, long customerID, long routeStopID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScheme> result = new ArrayList<DeliveryScheme>();
		try
		{
			// The join on ROUTESTOP requires the stop to belong to the customer, so a stop of
			// another customer gives an empty list.
			stmt = trans.getConnection().prepareStatement("select B.DELIVERYSCHEME_ID, B.CODE, B.FREQUENCY, B.OFFSETWEEK"
					+ " from DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B, ROUTESTOP RS where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID"
					+ " and A.ROUTESTOP_ID = RS.ROUTESTOP_ID and RS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID = ? order by B.CODE");
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeStopID);
			rs = stmt.executeQuery();
			while (rs.next())
				result.add(new DeliveryScheme(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getInt(4)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * True when the customer is delivered by the scheme on the day of the week (1..7) and has a
	 * delivery day there for the type of merchandise.
	 */
	public boolean isCustomerDeliveredOnDay(Transaction aTrans, long customerID, long deliverySchemeID, int typeOfMerchandise, int day) throws ServerArchipelException
	{
		// The day is matched on DAY.DAYNUMBER, and only active scheme rows count. The delivery day
		// must fall on the same day as the scheme row. The parameters are bound as customer,
		// scheme, day and type, in the order of the placeholders.
		return exists(aTrans, "select 1 from CUSTOMERDELIVERYSCHEME A, DAY, CUSTOMERDELIVERYDAY CDD where A.DAY_ID = DAY.DAY_ID"
				+ " and A.CUSTOMER_ID = ? and A.DELIVERYSCHEME_ID = ? and DAY.DAYNUMBER = ? and A.ACTIVE = 'Y'"
				+ " and CDD.CUSTOMER_ID = A.CUSTOMER_ID and CDD.DAY_ID = A.DAY_ID and CDD.TYPEOFMERCHADISE = ?",
				Long.valueOf(customerID), Long.valueOf(deliverySchemeID), Integer.valueOf(day), Integer.valueOf(typeOfMerchandise));
	}

	/**
	 * True when the customer has a scheme on the day, or with other on another day than it.
	 */
	public boolean existsDeliveryDay(Transaction trans, long customerID, long dayID, boolean other) throws ServerArchipelException
	{
		// For example, with other set, dayID 3 asks whether the customer has a scheme row on any
		// day whose key is not 3. Inactive rows count too.
		return exists(trans, "select 1 from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID " + (other ? "<>" : "=") + " ?",
				Long.valueOf(customerID), Long.valueOf(dayID));
	}

	/**
	 * As existsDeliveryDay, for the day of the week of the delivery date.
	 */
	public boolean existsDeliveryDayForMovedInRoute(Transaction trans, long customerID, Date deliveryDate, boolean other) throws ServerArchipelException
	{
		// ABSUtil.getABSDayOfWeek turns the date into a day number, which is compared with
		// DAY.DAYNUMBER. The check therefore concerns the weekday of the date, whatever its week.
		return exists(trans, "select 1 from CUSTOMERDELIVERYSCHEME A, DAY where A.DAY_ID = DAY.DAY_ID and A.CUSTOMER_ID = ? and DAY.DAYNUMBER "
				+ (other ? "<>" : "=") + " ?", Long.valueOf(customerID), Integer.valueOf(ABSUtil.getABSDayOfWeek(deliveryDate)));
	}

	/**
	 * True when the customer has a delivery day for the type of merchandise.
	 */
	public boolean existsDeliveryDayOfTypeOfMerchandise(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException
	{
		return exists(trans, "select 1 from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ?", Long.valueOf(customerID),
				Integer.valueOf(typeOfMerchandise));
	}

	/**
	 * True when the customer has a delivery day for the type of merchandise on another day.
	 */
	public boolean existsOtherDayWithDelivery(Transaction trans, long customerID, long dayID, int typeOfMerchandise) throws ServerArchipelException
	{
		return exists(trans, "select 1 from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID <> ? and TYPEOFMERCHADISE = ?",
				Long.valueOf(customerID), Long.valueOf(dayID), Integer.valueOf(typeOfMerchandise));
	}

	/**
	 * True when another scheme of the customer delivers on a day with a delivery day for the type
	 * of merchandise.
	 */
	public boolean existsOtherSchemeWithDelivery(Transaction trans, long customerID, long deliverySchemeID, int typeOfMerchandise) throws ServerArchipelException
	{
		// The scheme rows are not filtered on ACTIVE here.
		return exists(trans, "select 1 from CUSTOMERDELIVERYSCHEME A, CUSTOMERDELIVERYDAY CDD where A.CUSTOMER_ID = ? and A.DELIVERYSCHEME_ID <> ?"
				+ " and CDD.CUSTOMER_ID = A.CUSTOMER_ID and CDD.DAY_ID = A.DAY_ID and CDD.TYPEOFMERCHADISE = ?", Long.valueOf(customerID),
				Long.valueOf(deliverySchemeID), Integer.valueOf(typeOfMerchandise));
	}

	/**
	 * Removes the scheme of the customer on the day.
	 */
	public void remove(Transaction trans, long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException
	{
		runUpdate(trans, "delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID = ?", Long.valueOf(customerID),
				Long.valueOf(dayID), Long.valueOf(deliverySchemeID));
	}

	/**
	 * Removes the scheme of the customer on every day.
	 */
	public void deleteCustomerDeliverySchemes(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		runUpdate(trans, "delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", Long.valueOf(customerID),
				Long.valueOf(deliverySchemeID));
	}

	/**
	 * Removes the schemes of the customer on the day that are not in the comma separated list of
	 * scheme keys (the schemes its route stops still have).
	 */
	public void deleteCustomerDeliverySchemesWithoutRouteStop(Transaction trans, long customerID, long dayID, String sCustomerSchemeIDs) throws ServerArchipelException
	{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(dayID));
		StringBuilder in = new StringBuilder();
		if (sCustomerSchemeIDs != null)
		{
			// For example, "12, ,15" gives " and DELIVERYSCHEME_ID not in (?, ?)" with the
			// parameters customer, day, 12 and 15; blank entries are skipped. A token that is not
			// a number throws NumberFormatException before anything is deleted.
			for (String s : sCustomerSchemeIDs.split(","))
			{
				if (s.trim().length() == 0)
					continue;
				in.append(in.length() == 0 ? "?" : ", ?");
				params.add(Long.valueOf(s.trim()));
			}
		}
		// With a null or empty list there is no not-in clause, so every scheme of the customer on
		// that day is removed.
		runUpdate(trans, "delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ?"
				+ (in.length() > 0 ? " and DELIVERYSCHEME_ID not in (" + in + ")" : ""), params.toArray());
	}

	/**
	 * Removes the delivery days of the customer that no scheme of the customer delivers on any
	 * more; of the type of merchandise given, or of every type with -1.
	 */
	public void deleteCustomerDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException
	{
		// A delivery day is kept while any scheme row of the customer, active or not, exists for
		// its day.
		String sql = "delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and not exists (select 1 from CUSTOMERDELIVERYSCHEME A"
				+ " where A.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID and A.DAY_ID = CUSTOMERDELIVERYDAY.DAY_ID)";
		// -1 stands for every type of merchandise; any other value restricts the delete to that
		// type. Called with an int as the third argument, Java picks this overload; a long picks
		// the one for a scheme.
		if (typeOfMerchandise == -1)
			runUpdate(trans, sql, Long.valueOf(customerID));
		else
			runUpdate(trans, sql + " and TYPEOFMERCHADISE = ?", Long.valueOf(customerID), Integer.valueOf(typeOfMerchandise));
	}

	/**
	 * Removes the delivery days of the customer on the days of the scheme that no other scheme of
	 * the customer delivers on.
	 */
	public void deleteCustomerDeliveryDays(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		// The scheme's days are read from CUSTOMERDELIVERYSCHEME, so this must run before the
		// scheme's rows are removed. Run afterwards, the subquery is empty and nothing is deleted.
		// The customer and the scheme are each bound twice, once for the subquery and once for the
		// not-exists check.
		runUpdate(trans, "delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID in (select A.DAY_ID from CUSTOMERDELIVERYSCHEME A"
				+ " where A.CUSTOMER_ID = ? and A.DELIVERYSCHEME_ID = ?) and not exists (select 1 from CUSTOMERDELIVERYSCHEME A2"
				+ " where A2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID and A2.DAY_ID = CUSTOMERDELIVERYDAY.DAY_ID and A2.DELIVERYSCHEME_ID <> ?)",
				Long.valueOf(customerID), Long.valueOf(customerID), Long.valueOf(deliverySchemeID), Long.valueOf(deliverySchemeID));
	}

	/**
	 * The route stops of the customer no longer deliver by the scheme.
	 */
	public void deleteRouteStops(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		runUpdate(trans, "delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEME_ID = ? and ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS"
				+ " where RS.CUSTOMER_ID = ?)", Long.valueOf(deliverySchemeID), Long.valueOf(customerID));
	}

	/**
	 * The route stops of the customer on routes driving on the day no longer deliver by the scheme.
	 */
	public void deleteRouteStops(Transaction trans, long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException
	{
		// The route's DRIVINGDAY_ID is compared with the day key, so only the stops on routes
		// driving that day lose the scheme.
		runUpdate(trans, "delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEME_ID = ? and ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS, ROUTE R"
				+ " where RS.ROUTE_ID = R.ROUTE_ID and RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ?)", Long.valueOf(deliverySchemeID),
				Long.valueOf(customerID), Long.valueOf(dayID));
	}

	/**
	 * Removes the delivery days of the customer, and of its departments, on days that no scheme
	 * of the customer delivers on any more.
	 */
	public void cleanCustomerAndDepartmentDeliveryDays(Transaction trans, long customerID) throws ServerArchipelException
	{
		// The -1 is an int, so this calls the overload for every type of merchandise, not the one
		// for a scheme.
		deleteCustomerDeliveryDays(trans, customerID, -1);
		// The departments' delivery days follow the same rule as the customer's: a day stays while
		// the customer has a scheme row on it.
		runUpdate(trans, "delete from DELIVERYDAY where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?)"
				+ " and not exists (select 1 from CUSTOMERDELIVERYSCHEME A where A.CUSTOMER_ID = ? and A.DAY_ID = DELIVERYDAY.DAY_ID)",
				Long.valueOf(customerID), Long.valueOf(customerID));
	}
}
