package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl>
		implements IPDRouteControl {

	private IPDRouteAssistantTransaction pdRouteAssistantTransaction;

	@Override
	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(Transaction trans,
			long routeID, java.sql.Date deliveryDate)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;
		String sqlString;
		try {

			sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
					+ " V.TRUCKCODE, V.TRUCK_ID,  "
					+ " V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC  "
					+ " WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
					+ " AND RC.ROUTE_ID = ? "
					+ " AND RC.DRIVINGDATE = ? ";

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, routeID);
			stmt.setDate(2, deliveryDate);

			rs = stmt.executeQuery();

			// Only the first matching row is mapped; if the view returns several rows for the
			// route and date, the rest are ignored.
			if (rs.next()) {
				int idx = 1;
				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(
						rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl()
						.setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
				long idStockRoom = rs.getLong(idx++);
				// wasNull must be checked right after getLong on the same column, since getLong
				// returns 0 for SQL NULL and a stock room with id 0 would be indistinguishable
				// from none.
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				}
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);
				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull())
					vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
				else
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
				// The last three view columns are read only when a stock room was built; with a
				// null stock room they stay unread, which is harmless because nothing follows
				// them.
				if (vStockRoomPerRoute.getTruck().getStockRoom()!=null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
				}
			}
			
		} catch (Exception e) {
			// Errors are passed to ExceptionHandlerServer and the partly filled object, or null,
			// is returned, so callers must cope with null or incomplete results.
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return vStockRoomPerRoute;
	}

	@Override
	public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(
			Transaction trans, long routeControlId)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		VStockRoomPerRoute vStockRoomPerRoute = null;
		String sqlString;
		try {

			sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER, "
					+ " V.TRUCKCODE, V.TRUCK_ID,  "
					+ " V.STOCKROOM_ID, V.STOCKROOM_CODE "
					+ " FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC  "
					+ " WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID "
					+ " AND RC.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlString);

			stmt.setLong(1, routeControlId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(
						rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				vStockRoomPerRoute.getRouteControl()
						.setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
				long idStockRoom = rs.getLong(idx++);
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				}
				else
					vStockRoomPerRoute.getTruck().setStockRoom(null);
				// The stock room code is read only when a stock room id was present; otherwise the
				// column is skipped.
				if (vStockRoomPerRoute.getTruck().getStockRoom()!=null)
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return vStockRoomPerRoute;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return vStockRoomPerRoute;
	}
	
	@Override
	public ArrayList getImportedRouteControls(Transaction trans,
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ABSArrayList al = null;
		String sqlStatement;
		SelectionCriteria.ConditionObject co;
		boolean showPendingOnly = false;
		// With no current business unit or plant, -1 is used, which is expected to match no
		// ROUTECONTROL row, so the list comes back empty rather than failing.
		long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession()
				.getCurrentBusinessUnit().getPlant().getID() : -1;
		try {
			sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
					+ "       A.ROUTE_ID,\n"
					+ "       A.DRIVINGDATE,\n"
					+ "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION,\n"
					+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
					+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
					+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
					+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
					+ "      \n"
					+
					// New Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 1) newProductsPending,\n"
					+
					// Quite Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 2) quiteProductsPending,\n"
					+
					// Modify Quantity Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 3) modifyQuantityPending,\n"
					+
					// New Temp Stop Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 4) newTempStopsPending,\n"
					+
					// Stop Changes Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 5) stopChangesPending,\n"
					+
					// Total Pending Transactions
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)) totalPending"
					+ "                  \n" +

					"       \n"
					+ "  FROM ROUTECONTROL A, \n"
					+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
					+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
					+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
					+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
					+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
					+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
					+ "   AND DP.Plant_Id = R.Plant_Id\n"
					+ "   AND A.Pocketpcstatus = 2"
					+ "    AND A.PLANT_ID = "
					+ plant_id;

			// showPendingOnly is not a table column, so it is taken out of the criteria before
			// getSQLWhere builds the rest of the filter; left in, it would turn into an invalid
			// column condition.
			if (sc != null) {
				co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					// The condition value must be a Boolean; any other type raises
					// ClassCastException, which the catch below hands to ExceptionHandlerServer.
					showPendingOnly = (Boolean) co.value;
					sc.removeCondition(co);
				}
			}
			if (showPendingOnly) {
				sqlStatement = sqlStatement
						+ " AND (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n"
						+ "          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";
			}
			// Parameter 1 is always the language id for the DAY_DESC join, so the criteria bind
			// variables start at 2.
			int idx = 1;
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// The language id is bound before the criteria values because its placeholder appears
			// earlier in the statement text.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
			RouteControl routecontrol = null;
			while (rs.next()) {
				// The column index restarts at 1 for each row; the order below must match the
				// SELECT list exactly.
				idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				id = rs.getLong(idx++);

				// A route without a depot yields NULL from the outer join; the code and
				// description columns are skipped by adding 2 so later reads stay aligned.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				id = rs.getLong(idx++);

				// Same skip for a route without a driver: two columns are jumped so the pending
				// counts are read from their proper positions.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else
					idx += 2;

				// The six counts come from the subqueries in select order: transaction types 1 to
				// 5, then the total of all rows whose status is not 2 or 4.
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));

				// ABSArrayList may refuse an element, and then reading stops and the rows added so
				// far are returned.
				if (!al.add(routecontrol))
					break;
			}
		} catch (Exception e) {
			// On error the method returns whatever list was built so far, or null if the failure
			// happened before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public RouteControl loadRouteControlMinInfo(Transaction trans, long routecontrol_id) throws ServerArchipelException {
		String sqlStatement;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		try {
			sqlStatement = "SELECT A.ROUTECONTROL_ID, A.ROUTE_ID, A.DRIVINGDATE, ROUTE.ROUTENUMBER, A.PLANT_ID, ROUTE.DESCRIPTION "
					+ " FROM ROUTECONTROL A, ROUTE WHERE A.ROUTE_ID = ROUTE.ROUTE_ID "
					+ " AND A.ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routecontrol_id);
			rs = stmt.executeQuery();
			// When no row matches the id, null is returned and no transactions are loaded.
			if (rs.next()) {
				long id = rs.getLong(1);
				routecontrol = new RouteControl(id);
				long id2 = rs.getLong(2);
				routecontrol.setRoute(new Route(id2));
				routecontrol.setDrivingDate(rs.getDate(3));
				routecontrol.getRoute().setRouteNumber(rs.getInt(4));
				routecontrol.setPlant(new Plant(rs.getLong(5)));
				routecontrol.getRoute().setDescription(rs.getString(6));

				// The route assistant transactions are loaded in the same transaction, once the
				// base row has been mapped.
				routecontrol.setRouteAssistantTransaction(pdRouteAssistantTransaction.loadAll(trans, routecontrol.getID()));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}
	
	@Override
	public RouteControl getImportedRouteControlInfo(Transaction trans, long routecontrol_id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		String sqlStatement;
		// The plant id is the same as in getImportedRouteControls; -1 means no plant is selected
		// and no row will match.
		long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession()
				.getCurrentBusinessUnit().getPlant().getID() : -1;
		try {
			sqlStatement = "SELECT A.ROUTECONTROL_ID,\n"
					+ "       A.ROUTE_ID,\n"
					+ "       A.DRIVINGDATE,\n"
					+ "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION,\n"
					+ "       DAY.DAYNUMBER, DAY_DESC.Description,\n"
					+ "       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n"
					+ "       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n"
					+ "       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n"
					+ "      \n"
					+
					// New Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 1) newProductsPending,\n"
					+
					// Quite Products Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 2) quiteProductsPending,\n"
					+
					// Modify Quantity Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 3) modifyQuantityPending,\n"
					+
					// New Temp Stop Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 4) newTempStopsPending,\n"
					+
					// Stop Changes Pending
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)"
					+ "and rat.transactiontype = 5) stopChangesPending,\n"
					+
					// Total Pending Transactions
					"       (select count(rat.routeassistanttransaction_id)"
					+ "from routeassistanttransaction rat\n"
					+ "          where rat.routecontrol_id = A.Routecontrol_Id\n"
					+ "            and rat.status not in (2, 4)) totalPending"
					+ "                  \n" +

					"       \n"
					+ "  FROM ROUTECONTROL A, \n"
					+ "  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n"
					+ "          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n"
					+ "          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n"
					+ " ,DAY, DISTRICT DI, DISTRICTPLANT DP\n"
					+ " WHERE A.ROUTE_ID = R.ROUTE_ID\n"
					+ "   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n"
					+ "   AND DP.Plant_Id = R.Plant_Id\n"
					+ "   AND A.Pocketpcstatus = 2"
					+ "    AND A.PLANT_ID = "
					+ plant_id
					+ "   AND A.Routecontrol_Id = " + routecontrol_id;

			// Only the language id is a placeholder here; the plant and route control ids are part
			// of the SQL text itself.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			// Rows are mapped in the same column order as in getImportedRouteControls, including
			// the index skips for a missing depot or driver.
			if (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay()
						.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				// The depot id is NULL when the route has no depot; its two columns are then
				// skipped.
				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				// The driver id is NULL when the route has no driver; its two columns are then
				// skipped.
				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else
					idx += 2;

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}
	
}
