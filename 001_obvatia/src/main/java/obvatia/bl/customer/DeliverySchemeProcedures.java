/*
 * Works out on which dates, and by which route stops, a customer is delivered. Every search ends
 * in findRouteStop, which queries the customer's stops on routes that drive on the weekday of a
 * date and are active on it. It then asks deliversOn whether one of a stop's delivery schemes
 * delivers in that week, using isWeekDeliveryWeek. The date searches step one day at a time for up
 * to MAX_DAYS_AHEAD days and run the in-memory and single-row checks (merchandise, department and
 * non-business days) before the route query. All queries run on the caller's Transaction
 * connection, and each statement and result set is closed in finally.
 */
package obvatia.bl.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRoute;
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

	/**
	 * Loads the details of the route stop that findRouteStop returns, because that method itself
	 * fills in only the stop id and the route id.
	 */
	private IPDRouteStop pdRouteStop;
	/**
	 * Looks up stops moved in on a route control, for getNextDeliveryDateInclMovedInStops.
	 */
	private IPDRoute pdRoute;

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
		// A frequency of 0 or 1, or a negative one, delivers every week, which also keeps the
		// remainder below from dividing by zero.
		if (frequency <= 1)
			return true;
		// Java's remainder keeps the sign of the left side, so weeks before the offset give a
		// negative n; adding frequency and taking the remainder again brings it into
		// 0..frequency-1. Example with frequency 3 and offset 1: week 2 gives 0, so it delivers;
		// week 1 gives -1, then 2, so it does not; week 5 gives 3 % 3 = 0, so it delivers.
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
		// Only an explicit false switches the scheme off; a null flag, as in the schemes built in
		// deliversOn, counts as active.
		if (deliveryScheme.getActive() != null && !deliveryScheme.getActive().booleanValue())
			return false;
		return isWeekDeliveryWeek(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date), deliveryScheme.getFrequency(),
				deliveryScheme.getOffsetWeek());
	}

	/**
	 * The route stop of the customer (at the delivery point, when one is given, > 0) on a route
	 * that drives on the day of the week of the date, active on the date, whose delivery schemes
	 * deliver in the week of the date (a stop without schemes delivers every week); null when
	 * there is none.
	 */
	public RouteStop getRouteStopForCustomer(Transaction trans, Date date, long customerID, long deliveryPointID) throws ServerArchipelException
	{
		// -1 for the plant and the scheme and 0 for the route all mean no restriction, because
		// findRouteStop applies each filter only when its value is greater than 0.
		return findRouteStop(trans, date, customerID, deliveryPointID, -1L, 0L, -1L, true);
	}

	/**
	 * As above, on the route given (> 0) only.
	 */
	public RouteStop getRouteStopForCustomer(Transaction trans, Date date, long customerID, long deliveryPointID, long routeID)
			throws ServerArchipelException
	{
		return findRouteStop(trans, date, customerID, deliveryPointID, -1L, routeID, -1L, true);
	}

	/**
	 * As above, on a route of the plant (when given) only.
	 */
	public RouteStop getRouteStopForCustomer(Transaction trans, Date date, long customerID, long deliveryPointID, Plant plant, long routeID)
			throws ServerArchipelException
	{
		// A null plant means routes of every plant.
		return findRouteStop(trans, date, customerID, deliveryPointID, plant == null ? -1L : plant.getID(), routeID, -1L, true);
	}

	/**
	 * The route stop that getRouteStopForCustomer describes; restricted to a plant, a route and a
	 * delivery scheme when they are given (> 0); without weekCheck the delivery weeks of the
	 * schemes are not looked at.
	 */
	private RouteStop findRouteStop(Transaction trans, Date date, long customerID, long deliveryPointID, long plantID, long routeID, long deliverySchemeID,
			boolean weekCheck) throws ServerArchipelException
	{
		// no date (a customer without a next delivery date): no stop
		if (date == null)
			return null;
		// The day is bound as a JDBC DATE; the stop's active and inactive dates are truncated in
		// the query, so a time part on those columns does not exclude the day itself.
		java.sql.Date day = new java.sql.Date(date.getTime());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> candidates = new ArrayList<RouteStop>();
		try
		{
			// The stop's route must drive on the weekday of the date, and the date must fall
			// within the stop's active period, where a null DATEINACTIVE counts as still active.
			// The optional filters are appended in the same order in which their parameters are
			// bound below, so changing one order without the other shifts the bindings.
			stmt = trans.getConnection().prepareStatement("select RS.ROUTESTOP_ID, RS.ROUTE_ID from ROUTESTOP RS, ROUTE R, DAY"
					+ " where RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ? and RS.CUSTOMER_ID = ?"
					+ " and trunc(RS.DATEACTIVE) <= ? and (RS.DATEINACTIVE is null or ? <= trunc(RS.DATEINACTIVE))"
					+ (deliveryPointID > 0 ? " and RS.DELIVERYPOINT_ID = ?" : "") + (plantID > 0 ? " and R.PLANT_ID = ?" : "")
					+ (routeID > 0 ? " and R.ROUTE_ID = ?" : "") + " order by R.ROUTENUMBER, RS.STOPNUMBER");
			int idx = 1;
			// Parameters 1 to 4 are always bound: the weekday number, the customer, and the day
			// twice, as the lower and the upper bound of the active period.
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, day);
			stmt.setDate(idx++, day);
			if (deliveryPointID > 0)
				stmt.setLong(idx++, deliveryPointID);
			if (plantID > 0)
				stmt.setLong(idx++, plantID);
			if (routeID > 0)
				stmt.setLong(idx++, routeID);
			rs = stmt.executeQuery();
			// Only the ids are read here. The stops arrive in route number order, then stop number
			// order, and that order decides which stop wins below.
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
			// The result set is closed before deliversOn runs its own query for each candidate, so
			// this method keeps only one cursor open at a time.
			DbUtils.close(rs, stmt);
		}
		// The first candidate in route and stop order whose schemes deliver this week wins;
		// without weekCheck, that is simply the first candidate. Example: there are stops on
		// routes 10 and 20, and the one on route 10 delivers only in odd weeks; in an even week,
		// the stop on route 20 is returned.
		for (RouteStop routeStop : candidates)
		{
			if (!weekCheck || deliversOn(trans, routeStop.getID(), date, deliverySchemeID))
			{
				// Only the returned stop is loaded through pdRouteStop; rejected candidates never
				// are.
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
		// any tells a stop without schemes apart from a stop whose schemes all miss the week.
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
				// When a scheme is given, the stop's other schemes are ignored; returning from
				// inside the loop still closes the statement in finally.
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
		// Reached when no scheme matched. A stop with schemes then fails, while a stop with none
		// delivers every week, but only when no particular scheme was asked for. Example: a stop
		// without schemes gives false for deliverySchemeID 5 and true for -1.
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
		// -1 for the scheme means any scheme of the stop counts.
		return getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L);
	}

	/**
	 * As above; with a delivery scheme given (> 0) only route stops that deliver by it count.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliverySchemeID) throws ServerArchipelException
	{
		// One-element array that findNextVisit fills with the date it finds; the route stop it
		// returns is dropped here.
		java.sql.Date[] found = new java.sql.Date[1];
		findNextVisit(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L, -1L, deliverySchemeID, found);
		return found[0];
	}

	/**
	 * As above; with perPLPC only the dates on which a delivery scheme of a standard delivery
	 * line of the product, size and finishing method of the customer (of the department, when
	 * given), active on the date, delivers count: the earliest of them. When the customer has
	 * no such line, the next delivery date of the customer.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliverySchemeID, boolean perPLPC, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		if (!perPLPC)
			return getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliverySchemeID);
		// date must not be null here, because getDeliverySchemesOfLines turns it into a JDBC date.
		ArrayList<Long> schemeIDs = getDeliverySchemesOfLines(trans, date, customerID, departmentID, productID, sizeDefinitionID, finishingMethodID);
		// Without matching lines, the search falls back to the plain next delivery date, using the
		// scheme the caller gave.
		if (schemeIDs.isEmpty())
			return getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliverySchemeID);
		java.sql.Date first = null;
		// Runs one full two-year search for each scheme of the lines and keeps the earliest
		// result; deliverySchemeID is replaced by each scheme in turn. Example: schemes giving the
		// 5th and the 3rd of a month return the 3rd. If every search gives null, null is returned,
		// with no fallback.
		for (Long schemeID : schemeIDs)
		{
			java.sql.Date next = getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, schemeID.longValue());
			if (next != null && (first == null || next.before(first)))
				first = next;
		}
		return first;
	}

	/**
	 * As above; an outscan in bulk goes with the next visit of the customer, whatever the
	 * delivery schemes of the lines.
	 */
	public java.sql.Date getNextDeliveryDate(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliverySchemeID, boolean perPLPC, long productID, long sizeDefinitionID, long finishingMethodID,
			boolean isOutscanBulk) throws ServerArchipelException
	{
		// An outscan in bulk switches perPLPC off and so takes the plain next delivery date.
		return getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliverySchemeID,
				perPLPC && !isOutscanBulk, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The delivery schemes of the standard delivery lines of the product, size and finishing
	 * method of the customer (of the department, when given, > 0) that are active on the date.
	 */
	private ArrayList<Long> getDeliverySchemesOfLines(Transaction trans, Date date, long customerID, long departmentID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		ArrayList<Long> result = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct keeps a scheme that is shared by several lines or departments from being
			// searched twice by the caller.
			stmt = trans.getConnection().prepareStatement("select distinct SDL.DELIVERYSCHEME_ID"
					+ " from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP"
					+ " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+ " and DEP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ?"
					+ " and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE and SDL.DELIVERYSCHEME_ID is not null"
					+ (departmentID > 0 ? " and DEP.DEPARTMENT_ID = ?" : ""));
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setDate(idx++, new java.sql.Date(date.getTime()));
			if (departmentID > 0)
				stmt.setLong(idx++, departmentID);
			rs = stmt.executeQuery();
			while (rs.next())
				result.add(Long.valueOf(rs.getLong(1)));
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
	 * The next delivery date of the customer (getNextDeliveryDate), or the driving date of a
	 * stop of the customer (at the delivery point, when given) moved in on a route control
	 * before it, when there is one.
	 */
	public java.sql.Date getNextDeliveryDateInclMovedInStops(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException
	{
		java.sql.Date nextDeliveryDate = getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
				deliverySchemeID);
		// The next delivery date is passed on as it is, also when it is null because no visit was
		// found.
		Stop s = pdRoute.getNextDateFromMovedInStops(trans, new java.sql.Date(date.getTime()), nextDeliveryDate, customerID, deliveryPointID);
		if (s != null)
			return s.getRouteControl().getDrivingDate();
		return nextDeliveryDate;
	}

	/**
	 * The first date after today that getNextDeliveryDateAccordingToDeliveryScheme with a date
	 * describes.
	 */
	public java.sql.Date getNextDeliveryDateAccordingToDeliveryScheme(Transaction trans, DeliveryScheme deliveryScheme, Plant plant, long customerID,
			ProductListPerCustomer plpc, int typeOfMerchandise) throws ServerArchipelException
	{
		// The current time becomes the start date. Because the search starts on the following day,
		// today itself is never returned.
		return getNextDeliveryDateAccordingToDeliveryScheme(trans, deliveryScheme, plant, customerID, plpc, typeOfMerchandise,
				new java.sql.Date(System.currentTimeMillis()));
	}

	/**
	 * The first date after the date in a delivery week of the scheme, on one of the delivery
	 * days of the product line of the customer (when it has some), on a delivery day of the
	 * customer for the type of merchandise (any type when it is 0 or less), on which a route
	 * stop of the customer on a route of the plant (when given) delivers by the scheme; null
	 * when there is none within two years.
	 */
	public java.sql.Date getNextDeliveryDateAccordingToDeliveryScheme(Transaction trans, DeliveryScheme deliveryScheme, Plant plant, long customerID,
			ProductListPerCustomer plpc, int typeOfMerchandise, Date date) throws ServerArchipelException
	{
		if (deliveryScheme == null)
			return null;
		// A null or empty list of product-line days puts no limit on the weekday.
		ArrayList plpcDays = plpc == null ? null : plpc.getDeliveryDays();
		// Starts at 1, so the given date itself is excluded, and checks up to MAX_DAYS_AHEAD days
		// after it.
		for (int i = 1; i <= MAX_DAYS_AHEAD; i++)
		{
			java.sql.Date day = ABSUtil.getDatePlusDays(date, i);
			int dayNumber = ABSUtil.getABSDayOfWeek(day);
			// The in-memory checks on the scheme week and the product-line days come before the
			// database queries, so most skipped days cost no query.
			if (!isDeliverySchemeActive(deliveryScheme, day))
				continue;
			if (plpcDays != null && !plpcDays.isEmpty() && !Day.containsDay(plpcDays, dayNumber))
				continue;
			if (typeOfMerchandise > 0 && !exists(trans, "select 1 from CUSTOMERDELIVERYDAY CDD, DAY where CDD.DAY_ID = DAY.DAY_ID"
					+ " and CDD.CUSTOMER_ID = ? and CDD.TYPEOFMERCHADISE = ? and DAY.DAYNUMBER = ?", Long.valueOf(customerID),
					Integer.valueOf(typeOfMerchandise), Integer.valueOf(dayNumber)))
				continue;
			// There is no delivery point or route restriction. The stop must deliver by this
			// scheme, so a stop without schemes does not count here (see deliversOn).
			if (findRouteStop(trans, day, customerID, -1L, plant == null ? -1L : plant.getID(), 0L, deliveryScheme.getID(), true) != null)
				return day;
		}
		return null;
	}

	/**
	 * As getNextDeliveryDateAccordingToDeliveryScheme, with the delivery days of the department
	 * (when given, > 0, and when it has some) instead of those of the product line, for the
	 * routes of every plant.
	 */
	public java.sql.Date getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(Transaction trans, DeliveryScheme deliveryScheme, long customerID,
			int typeOfMerchandise, Date date, long departmentID) throws ServerArchipelException
	{
		if (deliveryScheme == null)
			return null;
		// Looked up once: a department with no delivery days at all puts no limit on the weekday,
		// while one with days allows only those weekdays. Example: delivery days on Tuesday and
		// Friday let only Tuesdays and Fridays through.
		boolean departmentDays = departmentID > 0
				&& exists(trans, "select 1 from DELIVERYDAY where DEPARTMENT_ID = ?", Long.valueOf(departmentID));
		for (int i = 1; i <= MAX_DAYS_AHEAD; i++)
		{
			java.sql.Date day = ABSUtil.getDatePlusDays(date, i);
			Integer dayNumber = Integer.valueOf(ABSUtil.getABSDayOfWeek(day));
			if (!isDeliverySchemeActive(deliveryScheme, day))
				continue;
			if (departmentDays && !exists(trans, "select 1 from DELIVERYDAY, DAY where DELIVERYDAY.DAY_ID = DAY.DAY_ID"
					+ " and DELIVERYDAY.DEPARTMENT_ID = ? and DAY.DAYNUMBER = ?", Long.valueOf(departmentID), dayNumber))
				continue;
			if (typeOfMerchandise > 0 && !exists(trans, "select 1 from CUSTOMERDELIVERYDAY CDD, DAY where CDD.DAY_ID = DAY.DAY_ID"
					+ " and CDD.CUSTOMER_ID = ? and CDD.TYPEOFMERCHADISE = ? and DAY.DAYNUMBER = ?", Long.valueOf(customerID),
					Integer.valueOf(typeOfMerchandise), dayNumber))
				continue;
			// A plant filter of -1 searches the routes of every plant.
			if (findRouteStop(trans, day, customerID, -1L, -1L, 0L, deliveryScheme.getID(), true) != null)
				return day;
		}
		return null;
	}

	/**
	 * The visits of the customer (of the department, when given and when it has delivery days)
	 * in the year by the delivery scheme of the standard delivery line: per week number (an
	 * Integer), the descriptions (in the language) of the days on which a route stop of the
	 * customer delivers by the scheme, in a week in which the line is active (and in season).
	 */
	public HashMap calculateVisitScheme(Transaction trans, long customerID, long departmentID, int year, StandardDeliveryLine sdl, long languageID)
			throws ServerArchipelException
	{
		// Raw map from week number to a list of day descriptions; it is returned empty when the
		// line or its scheme is missing.
		HashMap result = new HashMap();
		if (sdl == null || sdl.getDeliveryScheme() == null)
			return result;
		HashMap<Integer, String> dayDescriptions = new HashMap<Integer, String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The day descriptions in the language are read once into dayDescriptions rather than
			// once per day; a weekday without a description adds null to the list.
			stmt = trans.getConnection().prepareStatement("select DAY.DAYNUMBER, DAY_DESC.DESCRIPTION from DAY, DAY_DESC"
					+ " where DAY.DAY_ID = DAY_DESC.DAY_ID and DAY_DESC.LANGUAGE_ID = ?");
			stmt.setLong(1, languageID);
			rs = stmt.executeQuery();
			while (rs.next())
				dayDescriptions.put(Integer.valueOf(rs.getInt(1)), rs.getString(2));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		boolean departmentDays = departmentID > 0
				&& exists(trans, "select 1 from DELIVERYDAY where DEPARTMENT_ID = ?", Long.valueOf(departmentID));
		// Walks day by day from 1 January and stops at the first day for which
		// ABSUtil.getYearNumber gives another year.
		java.sql.Date day = java.sql.Date.valueOf(year + "-01-01");
		while (ABSUtil.getYearNumber(day) == year)
		{
			// The scheme week, the line's activity and the season are all checked in memory before
			// any query for the day.
			if (isDeliverySchemeActive(sdl.getDeliveryScheme(), day) && sdl.isActive(day)
					&& (sdl.getSeason() == null || sdl.getSeason().containsWeek(ABSUtil.getWeekNumber(day))))
			{
				Integer dayNumber = Integer.valueOf(ABSUtil.getABSDayOfWeek(day));
				boolean delivered = !departmentDays || exists(trans, "select 1 from DELIVERYDAY, DAY where DELIVERYDAY.DAY_ID = DAY.DAY_ID"
						+ " and DELIVERYDAY.DEPARTMENT_ID = ? and DAY.DAYNUMBER = ?", Long.valueOf(departmentID), dayNumber);
				if (delivered && findRouteStop(trans, day, customerID, -1L, -1L, 0L, sdl.getDeliveryScheme().getID(), true) != null)
				{
					// Groups the days by ABSUtil.getWeekNumber; within a week, the descriptions
					// appear in calendar order.
					Integer week = Integer.valueOf(ABSUtil.getWeekNumber(day));
					ArrayList days = (ArrayList) result.get(week);
					if (days == null)
					{
						days = new ArrayList();
						result.put(week, days);
					}
					days.add(dayDescriptions.get(dayNumber));
				}
			}
			day = ABSUtil.getDatePlusDays(day, 1);
		}
		return result;
	}

	/**
	 * Adds to the table (per week number of the year, an Integer) the amounts of the standard
	 * delivery line delivered on the days of the week on which its delivery scheme delivers;
	 * with checkActive only while the line is active (and in season), with checkVisit only on
	 * the dates on which the customer is visited. Returns the table.
	 */
	public Hashtable getDeliveredAmountsPerWeek(Transaction trans, int year, StandardDeliveryLine sdl, boolean checkActive, long customerID,
			boolean checkVisit, Hashtable weekAmounts) throws ServerArchipelException
	{
		// The caller's table is added to, not replaced, so calls for several lines sum their
		// amounts per week; a null table starts a new Hashtable.
		if (weekAmounts == null)
			weekAmounts = new Hashtable();
		if (sdl == null || sdl.getAllAmounts() == null)
			return weekAmounts;
		// Walks the year the same way as calculateVisitScheme.
		java.sql.Date day = java.sql.Date.valueOf(year + "-01-01");
		while (ABSUtil.getYearNumber(day) == year)
		{
			int dayNumber = ABSUtil.getABSDayOfWeek(day);
			// Each amount entry for the weekday is added on its own, so two entries for Monday
			// both count.
			for (Object o : sdl.getAllAmounts())
			{
				AmountPerDay amount = (AmountPerDay) o;
				// Entries for other weekdays and zero amounts are skipped before any check that
				// may run a query.
				if (amount.getDayNumber() != dayNumber || amount.getAmount() == 0)
					continue;
				// A line without a scheme delivers every week.
				if (sdl.getDeliveryScheme() != null && !isDeliverySchemeActive(sdl.getDeliveryScheme(), day))
					continue;
				if (checkActive && (!sdl.isActive(day) || (sdl.getSeason() != null && !sdl.getSeason().containsWeek(ABSUtil.getWeekNumber(day)))))
					continue;
				// With checkVisit, a line without a scheme passes -1, so any stop of the customer
				// on that day whose schemes deliver is enough.
				if (checkVisit && findRouteStop(trans, day, customerID, -1L, -1L, 0L,
						sdl.getDeliveryScheme() == null ? -1L : sdl.getDeliveryScheme().getID(), true) == null)
					continue;
				Integer week = Integer.valueOf(ABSUtil.getWeekNumber(day));
				Integer total = (Integer) weekAmounts.get(week);
				// Example: an amount of 4 on Mondays with a scheme of frequency 2 and offset 0
				// adds 4 to weeks 1, 3, 5 and so on for each Monday that passes the checks, and
				// nothing to week 2.
				weekAmounts.put(week, Integer.valueOf((total == null ? 0 : total.intValue()) + amount.getAmount()));
			}
			day = ABSUtil.getDatePlusDays(day, 1);
		}
		return weekAmounts;
	}

	/**
	 * The route stop that visits the customer on its next delivery date (as getNextDeliveryDate,
	 * at the delivery point when one is given, > 0); null when there is none.
	 */
	public RouteStop getNextRouteStopForCustomer(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException
	{
		// A throwaway array takes the date, which this method does not return; there is no plant
		// or scheme restriction.
		return findNextVisit(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, -1L, -1L, new java.sql.Date[1]);
	}

	/**
	 * As getNextRouteStopForCustomer, on the routes of the plant only.
	 */
	public RouteStop getNextRouteStopForCustomer(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID, long plantID) throws ServerArchipelException
	{
		return findNextVisit(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, plantID, -1L, new java.sql.Date[1]);
	}

	/**
	 * The first visit from the date on that getNextDeliveryDate describes: its route stop, and
	 * its date in found[0]; null when there is none within two years.
	 */
	private RouteStop findNextVisit(Transaction trans, Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			long deliveryPointID, long plantID, long deliverySchemeID, java.sql.Date[] found) throws ServerArchipelException
	{
		// With no date there is no visit, and found[0] is left as it is.
		if (date == null)
			return null;
		// Looked up once: a department without delivery days puts no limit on the weekday.
		boolean departmentDays = departmentID > 0
				&& exists(trans, "select 1 from DELIVERYDAY where DEPARTMENT_ID = ?", Long.valueOf(departmentID));
		// Starts at 0, so the date itself is a candidate; the cheaper per-day checks run before
		// the route query.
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
			// A non-business day of either the customer or the department rules the day out.
			if (checkNonBusinessDays && exists(trans, "select 1 from NONBUSINESSDAY where NONBUSINESSDAY = ? and (CUSTOMER_ID = ? or DEPARTMENT_ID = ?)",
					day, Long.valueOf(customerID), Long.valueOf(departmentID)))
				continue;
			// A delivery point of 0 or less becomes -1, which means any delivery point.
			RouteStop routeStop = findRouteStop(trans, day, customerID, deliveryPointID > 0 ? deliveryPointID : -1L, plantID, 0L, deliverySchemeID, true);
			if (routeStop != null)
			{
				// The date reaches the caller through found[0], and the stop through the return
				// value.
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
		// deliveryScheme must not be null, since its days and id are read on every pass; the start
		// date itself is a candidate.
		for (int i = 0; i < MAX_DAYS_AHEAD; i++)
		{
			java.sql.Date day = ABSUtil.getDatePlusDays(startDate, i);
			int dayNumber = ABSUtil.getABSDayOfWeek(day);
			// A null or empty day list on the scheme allows every weekday.
			if (deliveryScheme.getAllDays() != null && !deliveryScheme.getAllDays().isEmpty() && !Day.containsDay(deliveryScheme.getAllDays(), dayNumber))
				continue;
			if (!isDeliverySchemeActive(deliveryScheme, day))
				continue;
			if (checkSeason && sdl != null && sdl.getSeason() != null && !sdl.getSeason().containsWeek(ABSUtil.getWeekNumber(day)))
				continue;
			// Only the customer's non-business days count here, unlike in findNextVisit, which
			// also looks at the department's.
			if (checkNonBusinessDays && exists(trans, "select 1 from NONBUSINESSDAY where NONBUSINESSDAY = ? and CUSTOMER_ID = ?", day, Long.valueOf(customerID)))
				continue;
			if (findRouteStop(trans, day, customerID, -1L, -1L, 0L, deliveryScheme.getID(), true) != null)
				return day;
		}
		// After MAX_DAYS_AHEAD days without a visit, the method gives either null or an exception
		// naming the scheme code and the start date.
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
		return isCustomerVisited(trans, date, customerID, checkNonBusinessDays, true);
	}

	/**
	 * As above; without weekCheck a stop on a route driving on the day of the week of the date is
	 * enough, whatever the delivery weeks of its schemes.
	 */
	public boolean isCustomerVisited(Transaction trans, Date date, long customerID, boolean checkNonBusinessDays, boolean weekCheck)
			throws ServerArchipelException
	{
		// date must not be null when checkNonBusinessDays is set; otherwise a null date gives
		// false through findRouteStop.
		if (checkNonBusinessDays && exists(trans, "select 1 from NONBUSINESSDAY where NONBUSINESSDAY = ? and CUSTOMER_ID = ?",
				new java.sql.Date(date.getTime()), Long.valueOf(customerID)))
			return false;
		// No delivery point, plant, route or scheme restriction applies.
		return findRouteStop(trans, date, customerID, -1L, -1L, 0L, -1L, weekCheck) != null;
	}

	/**
	 * As isCustomerVisited; also true when a stop of the customer was moved in on a route
	 * control driving on the date.
	 */
	public boolean isCustomerVisitedOrHasMovedInStop(Transaction trans, Date date, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		return isCustomerVisitedOrHasMovedInStop(trans, date, customerID, checkNonBusinessDays, true);
	}

	/**
	 * As above, with the weekCheck of isCustomerVisited.
	 */
	public boolean isCustomerVisitedOrHasMovedInStop(Transaction trans, Date date, long customerID, boolean checkNonBusinessDays, boolean weekCheck)
			throws ServerArchipelException
	{
		if (isCustomerVisited(trans, date, customerID, checkNonBusinessDays, weekCheck))
			return true;
		// Fallback for moved-in stops: any STOP row linked to the customer on a route control
		// whose driving date, truncated to the day, equals the date.
		return exists(trans, "select 1 from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ?"
				+ " and trunc(RC.DRIVINGDATE) = ?", Long.valueOf(customerID), new java.sql.Date(date.getTime()));
	}

	/**
	 * True when one of the delivery schemes delivers in the week of the date.
	 */
	public boolean isDateInDelSchemeList(Date date, ArrayList<DeliveryScheme> deliverySchemes)
	{
		// A null or empty list gives false; null entries are passed over, because
		// isDeliverySchemeActive returns false for them.
		if (deliverySchemes == null)
			return false;
		for (DeliveryScheme ds : deliverySchemes)
		{
			if (isDeliverySchemeActive(ds, date))
				return true;
		}
		return false;
	}

	/**
	 * Binds the parameters in order with setObject, so their Java types decide the JDBC types; the
	 * result is true when the query yields at least one row.
	 */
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
			// When the handler returns, a failed query counts as finding no row.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
