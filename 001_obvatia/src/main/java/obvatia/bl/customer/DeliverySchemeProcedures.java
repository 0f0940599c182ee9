package obvatia.bl.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Rules of the delivery schemes: in which weeks a scheme delivers, and on which dates a customer
 * is visited by its route stops.
 */
public class DeliverySchemeProcedures extends MethodObject
{
	// the days searched for a next delivery date: two years
	private static final int MAX_DAYS_AHEAD = 731;

	private IPDRouteStop pdRouteStop;

	public DeliverySchemeProcedures()
	{
		super();
	}

	/**
	 * True when a scheme that delivers every frequency weeks, starting offset weeks after the
	 * first week of the year, delivers in the week; every week when the frequency is 0 or 1.
	 */
	public static boolean isWeekDeliveryWeek(int year, int week, int frequency, int offset)
	{
		if (frequency <= 1)
			return true;
		int n = (week - 1 - offset) % frequency;
		return (n + frequency) % frequency == 0;
	}

	/**
	 * True when the scheme is active and delivers in the week of the date.
	 */
	public static boolean isDeliverySchemeActive(DeliveryScheme deliveryScheme, Date date)
	{
		if (deliveryScheme == null || date == null)
			return false;
		if (deliveryScheme.getActive() != null && !deliveryScheme.getActive().booleanValue())
			return false;
		return isWeekDeliveryWeek(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date), deliveryScheme.getFrequency(),
				deliveryScheme.getOffsetWeek());
	}

	/**
	 * The route stop of the customer (at the delivery point, when one is given) on a route that
	 * drives on the day of the week of the date, active on the date, whose delivery schemes
	 * deliver in the week of the date (a stop without schemes delivers every week); null when
	 * there is none.
	 */
	public RouteStop getRouteStopForCustomer(Transaction trans, Date date, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		return getRouteStopForCustomer(trans, date, customerID, deliveryPointID, -1L);
	}

	/**
	 * As above; with a delivery scheme given (> 0) only stops that deliver by it count.
	 */
	public RouteStop getRouteStopForCustomer(Transaction trans, Date date, long customerID, long deliveryPointID, long deliverySchemeID)
			throws ServerArchipelException
	{
		java.sql.Date day = new java.sql.Date(date.getTime());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> candidates = new ArrayList<RouteStop>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select RS.ROUTESTOP_ID, RS.ROUTE_ID from ROUTESTOP RS, ROUTE R, DAY"
					+ " where RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ? and RS.CUSTOMER_ID = ?"
					+ " and trunc(RS.DATEACTIVE) <= ? and (RS.DATEINACTIVE is null or ? <= trunc(RS.DATEINACTIVE))"
					+ (deliveryPointID > 0 ? " and RS.DELIVERYPOINT_ID = ?" : "") + " order by R.ROUTENUMBER, RS.STOPNUMBER");
			int idx = 1;
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, day);
			stmt.setDate(idx++, day);
			if (deliveryPointID > 0)
				stmt.setLong(idx++, deliveryPointID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				RouteStop routeStop = new RouteStop(rs.getLong(1));
				routeStop.setRoute(new Route(rs.getLong(2)));
				candidates.add(routeStop);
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
		for (RouteStop routeStop : candidates)
		{
			if (deliversOn(trans, routeStop.getID(), date, deliverySchemeID))
			{
				pdRouteStop.loadInfo(trans, routeStop);
				return routeStop;
			}
		}
		return null;
	}

	/**
	 * True when the delivery schemes of the route stop deliver in the week of the date (the one
	 * given only, when > 0); a stop without schemes delivers every week.
	 */
	private boolean deliversOn(Transaction trans, long routeStopID, Date date, long deliverySchemeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean any = false;
		try
		{
			stmt = trans.getConnection().prepareStatement("select B.DELIVERYSCHEME_ID, B.CODE, B.FREQUENCY, B.OFFSETWEEK"
					+ " from DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID and A.ROUTESTOP_ID = ?");
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				any = true;
				DeliveryScheme ds = new DeliveryScheme(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getInt(4));
				if ((deliverySchemeID <= 0 || ds.getID() == deliverySchemeID) && isDeliverySchemeActive(ds, date))
					return true;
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
		return !any && deliverySchemeID <= 0;
	}

	/**
	 * The first date from the date on (the date itself included) on which the customer is
	 * visited (getRouteStopForCustomer), has a delivery day for the type of merchandise (any
	 * type when it is 0 or less), on which the department (when given, > 0, and when it has
	 * delivery days) is delivered and, with checkNonBusinessDays, which is no non-business day
	 * of the customer or the department; null when there is none within two years.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays) throws ServerArchipelException
	{
		return getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L);
	}

	/**
	 * As above; with a delivery scheme given (> 0) only route stops that deliver by it count.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliverySchemeID) throws ServerArchipelException
	{
		java.sql.Date[] found = new java.sql.Date[1];
		findNextVisit(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L, deliverySchemeID, found);
		return found[0];
	}

	/**
	 * The route stop that visits the customer on its next delivery date (as getNextDeliveryDate,
	 * at the delivery point when one is given, > 0); null when there is none.
	 */
	public RouteStop getNextRouteStopForCustomer(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException
	{
		return findNextVisit(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, -1L, new java.sql.Date[1]);
	}

	/**
	 * The first visit from the date on that getNextDeliveryDate describes: its route stop, and
	 * its date in found[0]; null when there is none within two years.
	 */
	private RouteStop findNextVisit(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			long deliveryPointID, long deliverySchemeID, java.sql.Date[] found) throws ServerArchipelException
	{
		boolean departmentDays = departmentID > 0
				&& exists(trans, "select 1 from DELIVERYDAY where DEPARTMENT_ID = ?", Long.valueOf(departmentID));
		for (int i = 0; i < MAX_DAYS_AHEAD; i++)
		{
			java.sql.Date day = ABSUtil.getDatePlusDays(date, i);
			Integer dayNumber = Integer.valueOf(ABSUtil.getABSDayOfWeek(day));
			if (typeOfMerchandise > 0 && !exists(trans, "select 1 from CUSTOMERDELIVERYDAY CDD, DAY where CDD.DAY_ID = DAY.DAY_ID"
					+ " and CDD.CUSTOMER_ID = ? and CDD.TYPEOFMERCHADISE = ? and DAY.DAYNUMBER = ?", Long.valueOf(customerID),
					Integer.valueOf(typeOfMerchandise), dayNumber))
				continue;
			if (departmentDays && !exists(trans, "select 1 from DELIVERYDAY, DAY where DELIVERYDAY.DAY_ID = DAY.DAY_ID"
					+ " and DELIVERYDAY.DEPARTMENT_ID = ? and DAY.DAYNUMBER = ?", Long.valueOf(departmentID), dayNumber))
				continue;
			if (checkNonBusinessDays && exists(trans, "select 1 from NONBUSINESSDAY where NONBUSINESSDAY = ? and (CUSTOMER_ID = ? or DEPARTMENT_ID = ?)",
					day, Long.valueOf(customerID), Long.valueOf(departmentID)))
				continue;
			RouteStop routeStop = getRouteStopForCustomer(trans, day, customerID, deliveryPointID > 0 ? deliveryPointID : -1L, deliverySchemeID);
			if (routeStop != null)
			{
				found[0] = day;
				return routeStop;
			}
		}
		return null;
	}

	/**
	 * The first date from the start date on (included) in a delivery week of the scheme, on one
	 * of its days (every day when it holds none), within the season of the standard delivery line
	 * (with checkSeason, when the line has one), no non-business day of the customer (with
	 * checkNonBusinessDays), on which the customer is visited by a route stop delivering by the
	 * scheme. An error when there is none within two years.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date startDate, DeliveryScheme deliveryScheme, StandardDeliveryLine sdl, boolean checkSeason,
			long customerID, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		return getNextDeliveryDate(trans, startDate, deliveryScheme, sdl, checkSeason, customerID, checkNonBusinessDays, false);
	}

	/**
	 * As above; with nullWhenNotFound the caller gets null instead of the error.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date startDate, DeliveryScheme deliveryScheme, StandardDeliveryLine sdl, boolean checkSeason,
			long customerID, boolean checkNonBusinessDays, boolean nullWhenNotFound) throws ServerArchipelException
	{
		for (int i = 0; i < MAX_DAYS_AHEAD; i++)
		{
			java.sql.Date day = ABSUtil.getDatePlusDays(startDate, i);
			int dayNumber = ABSUtil.getABSDayOfWeek(day);
			if (deliveryScheme.getAllDays() != null && !deliveryScheme.getAllDays().isEmpty() && !Day.containsDay(deliveryScheme.getAllDays(), dayNumber))
				continue;
			if (!isDeliverySchemeActive(deliveryScheme, day))
				continue;
			if (checkSeason && sdl != null && sdl.getSeason() != null && !sdl.getSeason().containsWeek(ABSUtil.getWeekNumber(day)))
				continue;
			if (checkNonBusinessDays && exists(trans, "select 1 from NONBUSINESSDAY where NONBUSINESSDAY = ? and CUSTOMER_ID = ?", day, Long.valueOf(customerID)))
				continue;
			if (getRouteStopForCustomer(trans, day, customerID, -1L, deliveryScheme.getID()) != null)
				return day;
		}
		if (nullWhenNotFound)
			return null;
		throw new ServerArchipelException("No delivery date found for delivery scheme " + deliveryScheme.getCode() + " from " + startDate);
	}

	/**
	 * True when a route stop of the customer visits it on the date (getRouteStopForCustomer)
	 * and, with checkNonBusinessDays, the date is no non-business day of the customer.
	 */
	public boolean isCustomerVisited(Transaction trans, Date date, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		if (checkNonBusinessDays && exists(trans, "select 1 from NONBUSINESSDAY where NONBUSINESSDAY = ? and CUSTOMER_ID = ?",
				new java.sql.Date(date.getTime()), Long.valueOf(customerID)))
			return false;
		return getRouteStopForCustomer(trans, date, customerID, -1L) != null;
	}

	/**
	 * As isCustomerVisited; also true when a stop of the customer was moved in on a route
	 * control driving on the date.
	 */
	public boolean isCustomerVisitedOrHasMovedInStop(Transaction trans, Date date, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		if (isCustomerVisited(trans, date, customerID, checkNonBusinessDays))
			return true;
		return exists(trans, "select 1 from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ?"
				+ " and trunc(RC.DRIVINGDATE) = ?", Long.valueOf(customerID), new java.sql.Date(date.getTime()));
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
}
