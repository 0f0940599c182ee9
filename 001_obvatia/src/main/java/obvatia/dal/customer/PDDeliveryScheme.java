/*
 * Maps delivery schemes to the DELIVERYSCHEME table and their per-language descriptions to
 * DELIVERYSCHEME_DESC. It also answers the scheme queries of route stops, customers and standard
 * delivery lines. The persistence base class runs the statements set up in the constructor and
 * hands the prepared statement to create, store or loadInfo, which bind and read columns in the
 * order those statements list them. The query methods share selectSchemes, which turns any
 * four-column result into light DeliveryScheme objects. getDeliveryDateExchangeMethod4 combines a
 * route's driving day with the schemes of a customer's stops and walks forward day by day to the
 * next delivery date.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScheme extends PersistenceDelegate<DeliveryScheme> implements IPDDeliveryScheme
{
	// the descriptions per language of the rows, in DELIVERYSCHEME_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("DELIVERYSCHEME_DESC");

	public PDDeliveryScheme()
	{
		// The statements are fixed once here. Every column list must keep the order that
		// createOrStore binds and loadInfo reads, or values land in the wrong columns.
		TABLENAME = "DELIVERYSCHEME";
		TABLENAME_ID = "DELIVERYSCHEME_ID";
		CREATE = "insert into DELIVERYSCHEME (" +
				"DELIVERYSCHEME_ID, CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update DELIVERYSCHEME set " +
				"CODE = ?, DEFAULTVALUE = ?, FREQUENCY = ?, OFFSETWEEK = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where DELIVERYSCHEME_ID = ?";
		LOAD = "select " +
				"CODE, DEFAULTVALUE, FREQUENCY, OFFSETWEEK, SYSTEMUSER_ID, TIMESTAMP " +
				"from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
		REMOVE = "delete from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCHEME where DELIVERYSCHEME_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, DeliveryScheme obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Parameter indexes differ between the two operations. On create the new key takes index
		// 1, so the code is at 2. On store the values start at 1 and the key comes last, in the
		// where clause.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is taken from the table's sequence and written back into the object, so the
			// caller sees it and the descriptions below are stored under it.
			id = getTableNextID(conn, "DELIVERYSCHEME");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// Booleans are stored as 'Y' or 'N'; loadInfo reads anything but 'Y' as false.
		stmt.setString(idx++, obj.isDefaultValue() ? "Y" : "N");
		stmt.setInt(idx++, obj.getFrequency());
		stmt.setInt(idx++, obj.getOffsetWeek());
		// Five values are bound before this on create (key, code, default, frequency, offset
		// week), so idx is 6 there and 5 on store. The helper binds the remaining SYSTEMUSER_ID
		// and TIMESTAMP, and on store the key, from that index on.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// This runs after the row is bound and written, so on create the descriptions refer to the
		// key just assigned.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryScheme obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Columns are read in LOAD's order. The key is not selected, since it is already on
			// the object.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setDefault("Y".equals(rs.getString(idx++)));
			obj.setFrequency(rs.getInt(idx++));
			obj.setOffsetWeek(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// Descriptions are read from their own table under the same key, matching what
			// createOrStore writes.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Deletes every language's description of the scheme, so no rows refer to the key once
			// the scheme row itself is removed.
			stmt = trans.getConnection().prepareStatement("delete from DELIVERYSCHEME_DESC where DELIVERYSCHEME_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			// SQL errors go to the server exception handler, since this method may only throw
			// ServerArchipelException.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The delivery schemes (key, code, frequency and offset week) that the rows of the query
	 * select, in its first four columns.
	 */
	private ArrayList<DeliveryScheme> selectSchemes(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScheme> result = new ArrayList<DeliveryScheme>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameters are bound by position with setObject in the order given, so the caller's
			// varargs must follow the placeholders in the SQL.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Each row becomes a DeliveryScheme holding only key, code, frequency and offset week;
			// no descriptions or audit columns are loaded. No rows give an empty list, never null.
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
	 * The frequency (in weeks) of the delivery scheme with the code; 0 when there is none.
	 */
	public int getDeliverySchemeFrequencyForCode(Transaction trans, String deliverySchemeCode) throws ServerArchipelException
	{
		ArrayList<Long> values = StatementPDHelper.selectLongs(trans, "select FREQUENCY from DELIVERYSCHEME where CODE = ?", deliverySchemeCode);
		// If several schemes share the code, the first row the database returns is used.
		return values.isEmpty() ? 0 : values.get(0).intValue();
	}

	/**
	 * The delivery schemes of the route stop.
	 */
	public ArrayList getDeliverySchemesPerRouteStop(Transaction trans, long outRouteStopID) throws ServerArchipelException
	{
		return selectSchemes(trans, "select B.DELIVERYSCHEME_ID, B.CODE, B.FREQUENCY, B.OFFSETWEEK from DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B"
				+ " where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID and A.ROUTESTOP_ID = ? order by B.CODE", Long.valueOf(outRouteStopID));
	}

	/**
	 * The delivery schemes of the standard delivery lines of the product, size and finishing
	 * method at the distribution point.
	 */
	public ArrayList getDeliverySchemesThroughPLPDP(Transaction trans, long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException
	{
		// distinct collapses a scheme used by several delivery lines of the same product list into
		// one entry.
		return selectSchemes(trans, "select distinct DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK"
				+ " from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DELIVERYSCHEME DS"
				+ " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
				+ " and PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ?"
				+ " order by DS.CODE", Long.valueOf(distribPointID), Long.valueOf(prodID), Long.valueOf(sizeID), Long.valueOf(fmID));
	}

	/**
	 * Of the delivery schemes of the standard delivery lines of the product, size and finishing
	 * method at the distribution points of the customer, the one delivered most often (the
	 * fewest weeks between deliveries); null when there is none.
	 */
	public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(Transaction trans, long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException
	{
		ArrayList<DeliveryScheme> al = selectSchemes(trans, "select distinct DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK"
				+ " from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYSCHEME DS"
				+ " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
				+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ?"
				+ " and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ?"
				+ " order by DS.FREQUENCY, DS.CODE", Long.valueOf(customerID), Long.valueOf(prodID), Long.valueOf(sizeID), Long.valueOf(fmID));
		// Sorting by frequency ascending puts the most frequent scheme first. For example,
		// frequencies 4, 1 and 2 give the scheme with 1, and equal frequencies fall back to code
		// order.
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * True when both schemes deliver in the same weeks (same frequency and offset week).
	 */
	public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException
	{
		// Two nulls match, and a null never matches a scheme. IDs and codes are not compared, so
		// two different schemes with frequency 2 and offset week 1 match.
		if (dScheme1 == null || dScheme2 == null)
			return dScheme1 == dScheme2;
		return dScheme1.getFrequency() == dScheme2.getFrequency() && dScheme1.getOffsetWeek() == dScheme2.getOffsetWeek();
	}

	/**
	 * The route stops of the customer of the scheme (a customer delivery scheme) or, for a plain
	 * delivery scheme, of every customer, on the routes driving on the day, whose stops deliver
	 * by the scheme; each with its route and customer.
	 */
	public java.util.ArrayList getDeliverySchemesAndRoutesForCustomerScreen(Transaction trans, long dayID, DeliveryScheme dScheme) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> result = new ArrayList<RouteStop>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select RS.ROUTESTOP_ID, RS.STOPNUMBER, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID,"
					+ " R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION from ROUTESTOP RS, ROUTE R, DELIVERYSCHEMESPERSTOP DS"
					+ " where RS.ROUTE_ID = R.ROUTE_ID and DS.ROUTESTOP_ID = RS.ROUTESTOP_ID and R.DRIVINGDAY_ID = ? and DS.DELIVERYSCHEME_ID = ?"
					+ " order by R.ROUTENUMBER, RS.STOPNUMBER");
			stmt.setLong(1, dayID);
			// dScheme must not be null; only its key is used.
			stmt.setLong(2, dScheme.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				RouteStop routeStop = new RouteStop(rs.getLong(1));
				routeStop.setStopNumber(rs.getInt(2));
				routeStop.setCustomer(new Customer(rs.getLong(3)));
				// getLong gives 0 for a NULL column, so wasNull, checked right after it, tells a
				// stop without a delivery point from one with key 0.
				long dpID = rs.getLong(4);
				if (!rs.wasNull())
					routeStop.setDeliveryPoint(new DeliveryPoint(dpID));
				// Route and customer carry only the fields this query selects, enough for the
				// screen's list; they are not fully loaded objects.
				Route route = new Route(rs.getLong(5));
				route.setRouteNumber(rs.getInt(6));
				route.setDescription(rs.getString(7));
				routeStop.setRoute(route);
				result.add(routeStop);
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
		return result;
	}

	/**
	 * The first date after the driving date on which the route drives (its driving day) in a
	 * delivery week of the delivery schemes of the customer's stops on the route; every week
	 * when the stops have no scheme.
	 */
	public Date getDeliveryDateExchangeMethod4(Transaction trans, long routeID, long customerID, Date drivingDate, Calendar cal) throws ServerArchipelException
	{
		// Passing -1 for the delivery point and the scheme switches both filters off, since the
		// overload only adds them for values above 0.
		return getDeliveryDateExchangeMethod4(trans, routeID, customerID, -1L, drivingDate, cal, -1L);
	}

	/**
	 * As above, only the stops at the delivery point (when one is given, > 0) and only the
	 * delivery scheme given (when > 0) count.
	 */
	public Date getDeliveryDateExchangeMethod4(Transaction trans, long routeID, long customerID, long deliveryPointID, Date drivingDate, Calendar cal,
			long deliverySchemeID) throws ServerArchipelException
	{
		ArrayList<Long> dayNumbers = StatementPDHelper.selectLongs(trans, "select DAY.DAYNUMBER from ROUTE, DAY where ROUTE.DRIVINGDAY_ID = DAY.DAY_ID and ROUTE.ROUTE_ID = ?",
				Long.valueOf(routeID));
		String sql = "select distinct B.DELIVERYSCHEME_ID, B.CODE, B.FREQUENCY, B.OFFSETWEEK from ROUTESTOP RS, DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B"
				+ " where A.ROUTESTOP_ID = RS.ROUTESTOP_ID and A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID and RS.ROUTE_ID = ? and RS.CUSTOMER_ID = ?";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(routeID));
		params.add(Long.valueOf(customerID));
		// Each filter is appended together with its parameter, keeping placeholders and params
		// aligned for selectSchemes.
		if (deliveryPointID > 0)
		{
			sql += " and RS.DELIVERYPOINT_ID = ?";
			params.add(Long.valueOf(deliveryPointID));
		}
		if (deliverySchemeID > 0)
		{
			sql += " and B.DELIVERYSCHEME_ID = ?";
			params.add(Long.valueOf(deliverySchemeID));
		}
		ArrayList<DeliveryScheme> schemes = selectSchemes(trans, sql, params.toArray());
		// The route's day number sets the weekday to look for. A route without a driving day falls
		// back to the weekday of the driving date itself.
		int drivingDayNumber = dayNumbers.isEmpty() ? ABSUtil.getABSDayOfWeek(drivingDate) : dayNumbers.get(0).intValue();
		// The caller's calendar is moved along and left on the last day tried.
		cal.setTime(drivingDate);
		// two years of days at the most: a scheme delivers at least once a year
		for (int i = 0; i < 731; i++)
		{
			// The search starts the day after the driving date, never on it. For example, with a
			// driving date on a Monday, route day Wednesday and a fortnightly scheme, the
			// Wednesday two days on is returned if the scheme is active that week; otherwise it is
			// the Wednesday nine days on.
			cal.add(Calendar.DATE, 1);
			Date date = new Date(cal.getTimeInMillis());
			if (ABSUtil.getABSDayOfWeek(date) != drivingDayNumber)
				continue;
			// Stops without any scheme deliver on the route's weekday every week, so the first
			// matching weekday is the answer.
			if (schemes.isEmpty())
				return date;
			for (DeliveryScheme ds : schemes)
			{
				// One active scheme is enough: the schemes are alternatives, not all required.
				if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, date))
					return date;
			}
		}
		// This is reached only when no matching weekday in the 731 days has an active scheme. The
		// fallback is one week after the driving date, whatever its weekday.
		return ABSUtil.getDatePlusDays(drivingDate, 7);
	}
}
