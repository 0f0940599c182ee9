package obvatia.dal.delivery;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop
{
	private DeliveryService deliveryService;
	private IPDDeliveryPoint pdDeliveryPoint;

	private IPDRoute pdRoute;

	private IPDAddress pdAddress;
	private BillingService billingService;



	/**
	 * Retrieves the specific routelist instruction for this routestop.
	 *
	 * @param		trans transaction.
	 * @param		routeStopID id of the routestop.
	 *
	 * @return		The routelist instructions for the given routestop.
	 *
	 * @throws		ServerArchipelException.
	 *
	 */
	@Override
	public String getRouteListInstructions(Transaction trans, long routeStopID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, routeStopID);

			rs = stmt.executeQuery();

			// Returns null when no route stop has this id, and also when an exception has been
			// passed to the handler.
			if(rs.next())
			{
				return getStrFromReader(rs.getCharacterStream(1));
			}
			else
			{
				return null;
			}
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Locks the route stop row until the transaction ends, with FOR UPDATE on Oracle and
	 * HOLDLOCK/ROWLOCK hints on SQL Server, so the user and timestamp read stay current.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		if(isOracleServer())
		{
			return "select systemuser_id, timestamp from ROUTESTOP where routestop_id = ? for update";
		}
		return "select systemuser_id, timestamp from ROUTESTOP with (holdlock,rowlock) where routestop_id = ? ";
	}

	/**
	 * Locks every route stop row of a route using the same lock syntax for each database.
	 */
	private static String getLockOnRouteID()
	{
		if(isOracleServer())
		{
			return "select 1 from ROUTESTOP where route_id = ? for update";
		}
		return "select 1 from ROUTESTOP with (holdlock,rowlock) where route_id = ? ";
	}

	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Only the id is known at this point; the parent id is 0 and the remaining fields are
		// loaded in actionsBeforeRemove.
		actionsBeforeRemove(trans, 0, new RouteStop(id));
	}

	@Override
	protected void actionsBeforeRemove(Transaction trans, long parentID, RouteStop po) throws ServerArchipelException
	{
		RouteStop rs = po;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			// Stops that refer to this route stop are detached first so they survive its removal.
			String sqlStatement = "update stop set routestop_id = null where routestop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, rs.getID());

			stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try	{ DbUtils.close(stmt); } catch(Exception sqle) { ExceptionHandlerServer.handle(sqle); }
		}

		// The route stop and its route are loaded after the detach so the sort batch check sees
		// the full stored state.
		loadInfo(trans, rs);
		pdRoute.loadInfo(trans, rs.getRoute());

		boolean useSystemSorting = false;
		try
		{
			// When the module check fails it is only logged and the sort batch check is skipped.
			useSystemSorting =
				AppServer.getInstance().hasModule("SORTINGSYSTEM") || AppServer.getInstance().hasModule("SORTINGSUPPORT");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot check modules SORTINGSYSTEM, SORTINGSUPPORT");
		}

		if(useSystemSorting)
		{
			deliveryService.checkCanChangeRouteStopSortBatch(trans, rs, getResourceBundle().getString("msgDeleteNotPossibble"));
		}
	}

	public ArrayList getRouteStopsForCustomerAndPlant(Transaction trans, long customerID, long plantID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList routeStops = new ArrayList();
		try
		{
			String sqlStatement = "select ROUTESTOP_ID from ROUTESTOP, ROUTE where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = ? AND ROUTE.PLANT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, plantID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				routeStops.add(new RouteStop(rs.getLong(1)));
			}
			// One RouteStop holding only its id per matching row; the list is empty when nothing
			// matches and null after a handled exception.
			return routeStops;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns an arraylist containing all routestops of a specified sortbatch
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException{
		Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try
		{
			// Uses its own transaction from the session and always releases it in the finally
			// block, even when closing the statement fails. Returns null if an exception occurs
			// before the list is created.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();
			stmt = null;
			rs = null;

			// Returns route stops assigned to the batch directly through
			// SPECIFICSORTBATCHDEFINITION_ID, plus stops with no specific batch (null or 0) that
			// inherit it from their route; both branches take the same batchID, so two parameters
			// are bound.
			String sqlStatement = "SELECT RS.ROUTESTOP_ID,  RS.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  RS.DELIVERYPOINT_ID,  RS.ROUTE_ID , R.ROUTENUMBER, R.DESCRIPTION "
				+	" FROM ROUTESTOP RS, ROUTE R, SORTBATCHDEFINITION S , CUSTOMER C "
				+	" WHERE (RS.SPECIFICSORTBATCHDEFINITION_ID = S.SORTBATCHDEFINITION_ID"
				+	" AND RS.ROUTE_ID = R.ROUTE_ID  AND RS.CUSTOMER_ID = C.CUSTOMER_ID "
				+	" AND S.SORTBATCHDEFINITION_ID = ?)"
				+	" UNION "
				+	"SELECT RS.ROUTESTOP_ID,  RS.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  RS.DELIVERYPOINT_ID, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION "
				+	" FROM ROUTESTOP RS, ROUTE R, SORTBATCHDEFINITION S , CUSTOMER C "
				+	" WHERE (R.SORTBATCHDEFINITION_ID = S.SORTBATCHDEFINITION_ID AND nvl(RS.SPECIFICSORTBATCHDEFINITION_ID, 0) = 0 "
				+	" AND RS.ROUTE_ID = R.ROUTE_ID AND RS.CUSTOMER_ID = C.CUSTOMER_ID "
				+	" AND S.SORTBATCHDEFINITION_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, batchID);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; the list still grows as rows are added.
			al = new ArrayList(rs.getFetchSize());

			idx = 0;
			while(rs.next())
			{
				// The customer number, name and visit address columns are read only when
				// CUSTOMER_ID is not null, so the three increments keep idx aligned with the
				// delivery point column that follows.
				idx = 1;
				RouteStop routestop = new RouteStop(rs.getLong(idx++));
				routestop.setStopNumber(rs.getInt(idx++));

				Customer cust = null;

				long customer_id = rs.getLong(idx++);
				if(!rs.wasNull())
				{
					cust = new Customer(customer_id);
					cust.setNumber(rs.getLong(idx++));
					cust.setName(rs.getString(idx++));

					Address visitadr = new Address(rs.getLong(idx++));
					pdAddress.loadInfo(trans, visitadr);
					cust.setVisitAddress(visitadr);
				}
				else
				{
					idx++;
					idx++;
					idx++;
				}

				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;
				long delivPoint_id = rs.getLong(idx++);
				if(!rs.wasNull())
				{
					delpnt = new DeliveryPoint(delivPoint_id);
					pdDeliveryPoint.loadInfo(trans, delpnt);
				}

				routestop.setDeliveryPoint(delpnt);

				Route route = null;
				long route_id = rs.getLong(idx++);
				if(!rs.wasNull())
				{
					route = new Route(route_id);
					route.setRouteNumber(rs.getInt(idx++));
					route.setDescription(rs.getString(idx++));
				}
				else
				{
					// Skips ROUTENUMBER and DESCRIPTION so the column index stays consistent when
					// ROUTE_ID is null; nothing is read after them in this row.
					idx++;
					idx++;
				}

				routestop.setRoute(route);
				al.add(routestop);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try { DbUtils.close(rs, stmt); }
			finally { TransactionManager.getInstance().releaseTransaction(trans); }
		}

		return al;
	}

	/**
	 * Returns an arraylist containing all routestops of a specified sortbatch with their inscanned count
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException
	{
		Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();
			stmt = null;
			rs = null;
			// The first branch counts SORTBATCHCONTENTS rows with EXPECTATIONLEVEL 2 per route
			// stop and customer; the second lists stops of the batch that have contents only at
			// other levels, with a count of 0, so such stops still appear. Rows are ordered by
			// route id, route number and stop number.
			String sqlStatement = "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME,"
				+	" C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , COUNT(*) "
				+	"\tFROM SORTBATCHCONTENTS SC, CUSTOMER C , ROUTE R, ROUTESTOP RS"
				+	" WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL = 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID "
				+	"AND RS.ROUTE_ID = R.ROUTE_ID AND  SC.CUSTOMER_ID = RS.CUSTOMER_ID  AND SC.SORTBATCH_ID  = ?  GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, "
				+	"R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, "
				+	"RS.DELIVERYPOINT_ID "
				/** UNION for routestops without correct scanning */
				+	" UNION   "
				+	"SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME,"
				+	" C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , 0  "
				+	"from SORTBATCHCONTENTS SC, CUSTOMER C, ROUTE R, ROUTESTOP RS "
				+	"WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL <> 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID AND"
				+	" RS.ROUTE_ID = R.ROUTE_ID  AND SC.SORTBATCH_ID  = ?  AND"
				+	" (NOT EXISTS("
				+	" SELECT S1.ROUTESTOP_ID, S1.CUSTOMER_ID "
				+	"FROM SORTBATCHCONTENTS S1 WHERE "
				+	"    S1.EXPECTATIONLEVEL = 2 AND SC.ROUTESTOP_ID=S1.ROUTESTOP_ID AND "
				+	"    SC.CUSTOMER_ID = S1.CUSTOMER_ID AND S1.SORTBATCH_ID = SC.SORTBATCH_ID )"
				+	" )"
				+	"   "
				+	"GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID, "
				+	" R.DESCRIPTION, RS.DELIVERYPOINT_ID "
				+	" ORDER BY 3, 4, 5 ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, batchID);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while(rs.next())
			{

				RouteStop routestop = new RouteStop(rs.getLong(1));

				Route route = null;
				if((rs.getLong(3) != 0))
				{
					route = new Route(rs.getLong(3));
					route.setRouteNumber(rs.getInt(4));
					route.setDescription(rs.getString(9));
				}

				routestop.setRoute(route);
				routestop.setStopNumber(rs.getInt(5));

				Customer cust = null;
				// This tests the route id (column 3), not the customer id, so the customer is
				// built whenever a route is present.
				if((rs.getLong(3) != 0))
				{
					cust = new Customer(rs.getLong(2));
					cust.setNumber(rs.getLong(6));
					cust.setName(rs.getString(7));
					Address visitadr = new Address(rs.getLong(8));
					pdAddress.loadInfo(trans, visitadr);
					cust.setVisitAddress(visitadr);
				}

				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;
				if(rs.getLong(10) != 0)
				{
					delpnt = new DeliveryPoint(rs.getLong(10));
					pdDeliveryPoint.loadInfo(trans, delpnt);
				}
				routestop.setDeliveryPoint(delpnt);

				routestop.setSortBatchInscanned(rs.getLong(11));

				al.add(routestop);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			finally
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

		return al;
	}

	@Override
	protected void actionsBeforeStore(Transaction trans, RouteStop po) throws ServerArchipelException
	{
		// oldRouteStop is reloaded from the database to hold the stored state, so the old and new
		// active and inactive dates can be compared below. It shares the Route object of the new
		// stop.
		RouteStop oldRouteStop = new RouteStop(po.getID());
		RouteStop newRouteStop = po;

		Route route = newRouteStop.getRoute();

		oldRouteStop.setRoute(route);
		loadInfo(trans, oldRouteStop);
		pdRoute.loadInfo(trans, route);

		boolean useSystemSorting = false;
		try
		{
			useSystemSorting =
				AppServer.getInstance().hasModule("SORTINGSYSTEM") || AppServer.getInstance().hasModule("SORTINGSUPPORT");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot check modules SORTINGSYSTEM, SORTINGSUPPORT");
		}

		if(useSystemSorting)
		{
			deliveryService.checkCanChangeRouteStopSortBatch(trans, oldRouteStop,
				getResourceBundle().getString("msgChangeSDNotPossibble"));

			deliveryService.moveSortBatchContents(trans, oldRouteStop, newRouteStop, false);
		}

		// Stored state is loaded again after the sort batch contents have been moved. Widening the
		// active period (earlier active date or later inactive date) adds route stops for the
		// added range, while narrowing it cancels the stops that fall outside the new range.
		try{

			loadInfo(trans, oldRouteStop);

			pdRoute.loadInfo(trans, route);

			//Add active date
			if(ABSUtil.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) < 0)
			{
				addRouteStops(trans, newRouteStop, newRouteStop.getActiveDate(), oldRouteStop.getActiveDate());
			}

			//Add inactive date
			if(ABSUtil.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) > 0)
			{
				addRouteStops(trans, newRouteStop, oldRouteStop.getInactiveDate(), newRouteStop.getInactiveDate());
			}

			ArrayList stops = null;
			Stop stop = null;

			//Cancel stops for active date
			if(ABSUtil.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) > 0)
			{
				try
				{
					//Get the stops which have to be stopped
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setActiveDate(newRouteStop.getActiveDate());
					rs.setInactiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(trans, rs);
				}
				catch(Exception e1)
				{
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}

				//Stop the stops
				if(stops != null)
				{
					Iterator it = stops.iterator();
					while(it.hasNext())
					{
						stop = (Stop)it.next();
						billingService.cancelStop(trans, stop.getID(), true);
					}
				}
			}

			//Cancel stops for inactive date
			if(ABSUtil.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) < 0)
			{
				try
				{
					//Get the stops which have to be stopped
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setInactiveDate(newRouteStop.getInactiveDate());
					rs.setActiveDate(null);
					rs.setCustomer(newRouteStop.getCustomer());

					stops = getStopsToBeCancelled(trans, rs);
				}
				catch(Exception e1)
				{
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}

				//Stop the stops
				if(stops != null)
				{
					Iterator it = stops.iterator();
					while(it.hasNext())
					{
						stop = (Stop)it.next();
						billingService.cancelStop(trans, stop.getID(), true);
					}
				}
			}

			// end standard deliveries when automatic sales are allowed for the customer
			if(newRouteStop.getCustomer().isAllowAutomaticSales())
			{
				endStandardDeliveries(trans, newRouteStop);
			}
		}

		catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
	}

	@Override
	public ArrayList getAllRouteStopsForCustomerForDay(Transaction trans, long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		try
		{
			con = trans.getConnection();

			stmt = null;
			rs = null;
			// A stop matches when its delivery point equals deliveryPointID or it has none (null
			// or 0), and when it is active on drivingDate: dateactive <= drivingDate <
			// dateinactive, compared on whole days.
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, MIN(rs.stopnumber) " +
				"from routestop rs, route r " +
				"where rs.route_id = r.route_id " +
				"      and rs.customer_id = ? " +
				"      and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) " +
				"     and r.drivingday_id = ? " +
				"      and r.plant_id = ? " +
				"      and trunc(rs.dateactive) <= ?\n" +
				"       and trunc(rs.dateinactive) > ? " +
				"GROUP BY R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, dayID);
			stmt.setLong(idx++, plantID);
			stmt.setDate(idx++, drivingDate);
			stmt.setDate(idx++, drivingDate);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			RouteStop rst = new RouteStop();
			Route route = new Route();
			while(rs.next())
			{
				// The RouteStop and the Route are both given the ROUTE_ID from column 1; the query
				// returns one row per route, with the lowest stop number of this customer on it.
				rst = new RouteStop(rs.getLong(1));
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(new Day(dayID));
				rst.setStopNumber(rs.getInt(4));
				rst.setRoute(route);
				al.add(rst);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}
}
