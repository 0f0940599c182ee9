/*
 * Keeps one UNIQUEITEMROUTE row per garment, keyed by the unique item's own ID. The row holds the
 * last in and out route, stop and date, and the planned out date, route, stop, route stop and
 * route control. loadInfo and createOrStore read and bind the columns in FIELDS order, with setID
 * turning missing references into SQL NULL. The class also finds planned delivery dates and routes
 * through DeliverySchemeProcedures. When a stop is cancelled or moved it rewrites the out and
 * planned fields in bulk, and bindMove makes every bulk update bind the same six values.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueItemRoute: the rows of table UNIQUEITEMROUTE (keyed by the unique item),
 * the routes, stops and dates a garment came in and went out with and is planned to go out with.
 */
@Repository
public class PDUniqueItemRoute extends PersistenceDelegate<UniqueItemRoute> implements IPDUniqueItemRoute
{
	/**
	 * CREATE and LOAD use this column order, with UNIQUEITEM_ID first; loadInfo and createOrStore
	 * depend on it position by position.
	 */
	private static final String FIELDS = "UNIQUEITEM_ID, LASTINDATE, LASTINROUTE_ID, LASTINSTOP_ID, LASTOUTDATE, LASTOUTROUTE_ID, LASTOUTSTOP_ID, "
			+ "PLANNEDOUTDATE, PLANNEDOUTROUTE_ID, PLANNEDOUTSTOP_ID, PLANNEDOUTROUTESTOP_ID, PLANNEDOUTROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemRoute()
	{
		TABLENAME = "UNIQUEITEMROUTE";
		// The key column is UNIQUEITEM_ID, because this table has no key of its own.
		TABLENAME_ID = "UNIQUEITEM_ID";
		CREATE = "insert into UNIQUEITEMROUTE (" + FIELDS + ") values (" + getParams(14) + ")";
		LOAD = "select " + FIELDS + " from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?";
		STORE = "update UNIQUEITEMROUTE set LASTINDATE = ?, LASTINROUTE_ID = ?, LASTINSTOP_ID = ?, LASTOUTDATE = ?, LASTOUTROUTE_ID = ?, LASTOUTSTOP_ID = ?, "
				+ "PLANNEDOUTDATE = ?, PLANNEDOUTROUTE_ID = ?, PLANNEDOUTSTOP_ID = ?, PLANNEDOUTROUTESTOP_ID = ?, PLANNEDOUTROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItemRoute obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the unique item's ID, which the object already carries.
			int index = 2;
			obj.setLastInDate(rs.getDate(index++));
			// One long is reused for every reference column, and wasNull right after each getLong
			// turns SQL NULL into a null reference rather than an object with ID 0.
			long id = rs.getLong(index++);
			obj.setLastInRoute(rs.wasNull() ? null : new Route(id));
			id = rs.getLong(index++);
			obj.setLastInStop(rs.wasNull() ? null : new Stop(id));
			obj.setLastOutDate(rs.getDate(index++));
			id = rs.getLong(index++);
			obj.setLastOutRoute(rs.wasNull() ? null : new Route(id));
			id = rs.getLong(index++);
			obj.setLastOutStop(rs.wasNull() ? null : new Stop(id));
			obj.setPlannedOutDate(rs.getDate(index++));
			id = rs.getLong(index++);
			obj.setPlannedOutRoute(rs.wasNull() ? null : new Route(id));
			id = rs.getLong(index++);
			obj.setPlannedOutStop(rs.wasNull() ? null : new Stop(id));
			id = rs.getLong(index++);
			obj.setPlannedOutRS(rs.wasNull() ? null : new RouteStop(id));
			id = rs.getLong(index++);
			obj.setPlannedOutRouteControl(rs.wasNull() ? null : new RouteControl(id));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItemRoute obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItemRoute obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * The row's key is the unique item's ID, which the route carries as its own.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, UniqueItemRoute obj, long sysUserID, boolean createOperation) throws Exception
	{
		// There is no next-ID lookup: an insert uses the ID already set on the object, so the
		// caller must first set it to the unique item's ID.
		int index = 1;
		if (createOperation)
			stmt.setLong(index++, obj.getID());
		stmt.setDate(index++, obj.getLastInDate());
		// A null reference is passed as -1, which setID writes as SQL NULL.
		index = setID(stmt, index, obj.getLastInRoute() == null ? -1 : obj.getLastInRoute().getID());
		index = setID(stmt, index, obj.getLastInStop() == null ? -1 : obj.getLastInStop().getID());
		stmt.setDate(index++, obj.getLastOutDate());
		index = setID(stmt, index, obj.getLastOutRoute() == null ? -1 : obj.getLastOutRoute().getID());
		index = setID(stmt, index, obj.getLastOutStop() == null ? -1 : obj.getLastOutStop().getID());
		stmt.setDate(index++, obj.getPlannedOutDate());
		index = setID(stmt, index, obj.getPlannedOutRoute() == null ? -1 : obj.getPlannedOutRoute().getID());
		index = setID(stmt, index, obj.getPlannedOutStop() == null ? -1 : obj.getPlannedOutStop().getID());
		index = setID(stmt, index, obj.getPlannedOutRS() == null ? -1 : obj.getPlannedOutRS().getID());
		index = setID(stmt, index, obj.getPlannedOutRouteControl() == null ? -1 : obj.getPlannedOutRouteControl().getID());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		// An insert returns the ID the object already had, while the loss and return-rent
		// delegates return a newly drawn key.
		return obj.getID();
	}

	/**
	 * Binds the ID at the index, or SQL NULL for 0 or a negative ID, and returns the next index so
	 * calls can chain: setID(stmt, 3, -1) writes NULL at 3 and returns 4.
	 */
	private static int setID(PreparedStatement stmt, int index, long id) throws SQLException
	{
		if (id > 0)
			stmt.setLong(index, id);
		else
			stmt.setNull(index, Types.NUMERIC);
		return index + 1;
	}

	/**
	 * Stores the route of an inscan: the row is made for a garment that has none yet.
	 */
	@Override
	public void createOrStoreInscan(Transaction trans, UniqueItemRoute uniqueItemRoute) throws ServerArchipelException
	{
		// A garment scanned in again updates its one row instead of inserting a second row with
		// the same key; the check and the write run in the same transaction.
		if (existsUniqueItemRouteForUI(trans, uniqueItemRoute.getID()))
			store(trans, uniqueItemRoute);
		else
			create(trans, uniqueItemRoute);
	}

	@Override
	public boolean existsUniqueItemRouteForUI(Transaction trans, long uniqueItemID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from UNIQUEITEMROUTE where UNIQUEITEM_ID = ?");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// count(*) always returns a row, so this is true exactly when a route row exists for
			// the item.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The planned out date and route of clean goods: the first delivery day of the department's
	 * delivery scheme on or after the date, with the route of the delivery point's route stop on
	 * that day.
	 */
	@Override
	public UniqueItemRoute determineDeliveryDateRouteClean(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID,
			int typeOfMerchandise, Date date, long productListPerCustomerID, long distributionPointID, String log) throws ServerArchipelException
	{
		return determineDeliveryDateRouteClean(trans, plantID, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, productListPerCustomerID,
				distributionPointID, log, false);
	}

	@Override
	public UniqueItemRoute determineDeliveryDateRouteClean(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID,
			int typeOfMerchandise, Date date, long productListPerCustomerID, long distributionPointID, String log, boolean checkNonBusinessDays)
			throws ServerArchipelException
	{
		// Clean goods start the search from the given date itself, while the soil variant starts
		// one day later.
		return determineDeliveryDateRoute(trans, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, checkNonBusinessDays);
	}

	/**
	 * The planned out date and route of goods collected soiled on the date: the first delivery
	 * day after it.
	 */
	@Override
	public UniqueItemRoute determineDeliveryDateRouteSoil(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID,
			int typeOfMerchandise, Date date, long productListPerCustomerID, long distributionPointID, String log) throws ServerArchipelException
	{
		return determineDeliveryDateRouteSoil(trans, plantID, customerID, deliveryPointID, departmentID, typeOfMerchandise, date, productListPerCustomerID,
				distributionPointID, log, false);
	}

	@Override
	public UniqueItemRoute determineDeliveryDateRouteSoil(Transaction trans, long plantID, long customerID, long deliveryPointID, long departmentID,
			int typeOfMerchandise, java.util.Date date, long productListPerCustomerID, long distributionPointID, String log, boolean checkNonBusinessDays)
			throws ServerArchipelException
	{
		// A null date means now, and the search starts on the day after it, so goods collected on
		// a Monday can at the earliest be planned for Tuesday.
		java.util.Date from = date != null ? date : new java.util.Date();
		return determineDeliveryDateRoute(trans, customerID, deliveryPointID, departmentID, typeOfMerchandise, ABSUtil.getDatePlusDays(from, 1),
				checkNonBusinessDays);
	}

	private UniqueItemRoute determineDeliveryDateRoute(Transaction trans, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			java.util.Date date, boolean checkNonBusinessDays) throws ServerArchipelException
	{
		DeliverySchemeProcedures procedures = new DeliverySchemeProcedures();
		UniqueItemRoute uir = new UniqueItemRoute();
		// Turns the java.util.Date into the java.sql.Date the procedures take, using the current
		// time when no date is given.
		Date from = new Date((date != null ? date : new java.util.Date()).getTime());
		Date deliveryDate = procedures.getNextDeliveryDate(trans, from, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
		uir.setPlannedOutDate(deliveryDate);
		// Without a delivery date the result has a null planned date and no route; without a route
		// stop for the customer's delivery point it has only the date.
		if (deliveryDate != null)
		{
			RouteStop routeStop = procedures.getRouteStopForCustomer(trans, deliveryDate, customerID, deliveryPointID);
			if (routeStop != null)
			{
				uir.setPlannedOutRS(routeStop);
				uir.setPlannedOutRoute(routeStop.getRoute());
			}
		}
		return uir;
	}

	@Override
	public void updateUniqueItemsForCancelOrMoveStop(Transaction trans, long stopID, boolean move, long routeID, long newStopID, java.util.Date drivingDate,
			boolean alsoPlanned) throws ServerArchipelException
	{
		// Wraps the single stop ID as a Long so the list form below can handle it.
		ArrayList stops = new ArrayList();
		stops.add(Long.valueOf(stopID));
		updateUniqueItemsForCancelOrMoveStop(trans, stops, move, routeID, newStopID, drivingDate, alsoPlanned);
	}

	/**
	 * The garments that went out with the stops (and, when asked, those planned on them): a
	 * cancelled stop takes back their out route, stop and date, a moved stop gives them its new
	 * route, stop and driving date.
	 */
	@Override
	public void updateUniqueItemsForCancelOrMoveStop(Transaction trans, ArrayList stops, boolean move, long routeID, long newStopID, java.util.Date drivingDate,
			boolean alsoPlanned) throws ServerArchipelException
	{
		PreparedStatement stmtOut = null;
		PreparedStatement stmtPlanned = null;
		try
		{
			Connection con = trans.getConnection();
			stmtOut = con.prepareStatement("update UNIQUEITEMROUTE set LASTOUTROUTE_ID = ?, LASTOUTSTOP_ID = ?, LASTOUTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where LASTOUTSTOP_ID = ?");
			stmtPlanned = con.prepareStatement("update UNIQUEITEMROUTE set PLANNEDOUTROUTE_ID = ?, PLANNEDOUTSTOP_ID = ?, PLANNEDOUTDATE = ?, SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? where PLANNEDOUTSTOP_ID = ?");
			// Every row touched in this call gets the same timestamp.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// A cancel, or a move without a driving date, writes NULL as the new date; for a
			// cancel, bindMove's -1 also nulls the route and stop.
			Date newDate = move && drivingDate != null ? new Date(drivingDate.getTime()) : null;
			for (Object o : stops)
			{
				// The list may hold Stop objects or numbers that are stop IDs. Each stop runs the
				// out update, and also the planned update when alsoPlanned is set.
				long stopID = o instanceof Stop ? ((Stop) o).getID() : ((Number) o).longValue();
				bindMove(stmtOut, move, routeID, newStopID, newDate, trans.getSysUserID(), now, stopID);
				stmtOut.executeUpdate();
				if (alsoPlanned)
				{
					bindMove(stmtPlanned, move, routeID, newStopID, newDate, trans.getSysUserID(), now, stopID);
					stmtPlanned.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmtOut);
			DbUtils.close(stmtPlanned);
		}
	}

	/**
	 * Binds the six placeholders that both update statements share: new route, new stop, new date,
	 * user, timestamp, and the old stop in the where clause. When move is false the route and stop
	 * become -1, and so NULL.
	 */
	private static void bindMove(PreparedStatement stmt, boolean move, long routeID, long newStopID, Date newDate, long sysUserID, Timestamp now, long stopID)
			throws SQLException
	{
		int index = setID(stmt, 1, move ? routeID : -1);
		index = setID(stmt, index, move ? newStopID : -1);
		stmt.setDate(index++, newDate);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, stopID);
	}

	/**
	 * The garments planned to go out with the stop (those delivered on the packing note, when
	 * one is given) are planned on the new stop of the route on its driving date.
	 */
	@Override
	public void updateUniqueItemsForMoveStop(Transaction trans, long stopID, long packingNoteID, long routeID, long newStopID, java.util.Date drivingDate)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("update UNIQUEITEMROUTE set PLANNEDOUTROUTE_ID = ?, PLANNEDOUTSTOP_ID = ?, PLANNEDOUTDATE = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANNEDOUTSTOP_ID = ?"
					+ (packingNoteID > 0 ? " and UNIQUEITEM_ID in (select ds.UNIQUEITEM_LINK_ID from DELIVERYSCAN ds where ds.PACKINGNOTE_ID = ?)" : ""));
			// This is always a move, so the route and new stop are written unless their IDs are 0
			// or less.
			bindMove(stmt, true, routeID, newStopID, drivingDate != null ? new Date(drivingDate.getTime()) : null, trans.getSysUserID(),
					new Timestamp(System.currentTimeMillis()), stopID);
			// With a packing note, only garments that have a delivery scan on it are moved; the
			// note's ID fills the seventh placeholder, after the six that bindMove fills.
			if (packingNoteID > 0)
				stmt.setLong(7, packingNoteID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
