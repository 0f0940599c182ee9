package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private IPDRoute pdRoute;

	@Override
	public void updateExportDate(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			sqlStatement = "UPDATE ROUTECONTROL SET EXPORTDATE = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// EXPORTDATE stores the current date, while TIMESTAMP stores the full time of the
			// change.
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
			// The update is committed here, so the caller's transaction is committed as part of
			// this call. On failure it is rolled back and the method returns after the handler
			// runs.
			trans.commit();
		} catch (Exception ex) {
			trans.rollback();
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public int getNumberOfStops(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			// Counts stops in status 0, 3 or 4 that either have no route stop or whose route stop
			// type is not 1.
			sqlStatement = "select count(*) "
					+ "from stop st "
					+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? "
					+ "and st.status in (0, 3, 4) "
					+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// count(*) always returns one row, so next() is not checked.
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public int getStopsInProgress(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			// Same filter as getNumberOfStops, limited to stops whose soil count or inscan has
			// started.
			sqlStatement = "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = ? "
					+ "and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) "
					+ ") ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Percentage of countable stops that have a soil count or inscan start date; it runs the same
	 * two counts as getNumberOfStops and getStopsInProgress.
	 */
	public int getPercentage(Transaction trans, long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int nos = 0;
		int sip = 0;
		int result = 0;

		try {
			sqlStatement =
					"select count(*)"
							+ "from stop st "
							+ "     left outer join routestop rs on st.routestop_id = rs.routestop_id "
							+ "where st.RouteControl_ID = ? "
							+ "and st.status in (0, 3, 4) "
							+ "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			nos = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// If the first count fails, nos stays 0 and the result is 0 whatever this query returns.
		try {
			sqlStatement =
					"(select count(*) "
							+ "from stop st "
							+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
							+ "where st.RouteControl_ID = ? "
							+ "and st.status in (0, 3, 4) "
							+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
							+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) "
							+ ") ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			sip = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// With no counted stops the percentage is 0 instead of dividing by zero. Integer division
		// truncates, e.g. 2 of 3 stops in progress gives 66.
		if (nos == 0) {
			result = 0;
		} else {
			result = 100 * sip / nos;
		}
		return result;
	}

	@Override
	public RouteControl getRouteControlforPDA(Transaction trans, String plantCode, String mobileCode) throws ServerArchipelException {

		// -1 asks for the route control without the soil count line restriction.
		return getRouteControlforPDA(trans, plantCode, mobileCode, -1);
	}

	@Override
	public RouteControl getRouteControlforPDA(Transaction trans, String plantCode, String mobileCode, long soilCountLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {

			// The soil count tables and the driving-date match are added only when a soil count
			// line is given; -1 means none.
			stmt = con.prepareStatement(
					"  select rc.routecontrol_id \n" +
							"                 from routecontrol rc, plant p,\n" +
							"                      mobiledevice md, employee e \n"
							+ (soilCountLineID != -1 ?
									" , soilcount sc, soilcountline scl "
									: ""
							) +
							"                 where \n" +
							"                      md.plant_id = p.plant_id and\n" +
							"                      e.plant_id = p.plant_id and\n" +
							"                      e.mobiledevice_id = md.mobiledevice_id and\n" +
							"                      p.code = ? and \n" +
							"                      md.code = ? and\n" +
							"                      rc.pocketpcstatus = " + 1 + " and\n" +

							"                      e.employeenumber = rc.drivernumber  \n"
							+
							(soilCountLineID != -1 ?
									" and rc.drivingdate = sc.countdate and \n" +
											"                sc.soilcount_id = scl.soilcount_id and \n" +
											"                scl.soilcountline_id = ?  "
									: "") +
							"                 order by rc.drivingdate "
			);

			int i = 1;

			stmt.setString(i++, plantCode);
			stmt.setString(i++, mobileCode);

			// This is bound last because its placeholder is the last one in the statement text.
			if (soilCountLineID != -1) stmt.setLong(i++, soilCountLineID);

			rs = stmt.executeQuery();
			// the last route control in driving date order wins
			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(trans, rc);
				pdRoute.loadInfo(trans, rc.getRoute());

			}
		} catch (Exception e) {
			// On failure the method returns null rather than a half-loaded route control from an
			// earlier row.
			rc = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getCollectionFromVStockRoomPerRoute(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlString = " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER,  PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID, "
					+
					"  STOCKROOM_ID, STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME "
					+
					" FROM V_STOCKROOMPERROUTE  ";
			// An empty id list applies no filter and reads every row of the view.
			if (routeControlIds.size() > 0) {
				sqlString += " WHERE " + ABSUtil.prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID", routeControlIds);
			}
			stmt = con.prepareStatement(sqlString);
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				VStockRoomPerRoute vStockRoomPerRoute = new VStockRoomPerRoute();
				vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
				vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
				vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
				// Only the exact value "Y" counts as true; null or any other value gives false.
				vStockRoomPerRoute.getRoute().setPrintPickListRSC("Y".equals(rs.getString(idx++)));
				vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
				vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));
				long idStockRoom = rs.getLong(idx++);
				// wasNull must be checked right after getLong, since getLong returns 0 for SQL
				// NULL.
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
				} else {
					vStockRoomPerRoute.getTruck().setStockRoom(null);
				}
				long idStockRoomLocation = rs.getLong(idx++);
				if (!rs.wasNull()) {
					vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
				} else {
					vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
				}

				if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
					vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
					vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
				} else {
					// Column order is fixed, so the three stockroom columns must still be skipped
					// when there is no stockroom; otherwise later reads would land on the wrong
					// column.
					idx++;
					idx++;
					idx++;

				}

				al.add(vStockRoomPerRoute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void updateRouteControlSortingStatus(Transaction trans, ArrayList routes, int action) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		if (routes == null || routes.size() == 0)
			return;
		Iterator it = routes.iterator();
		StringBuilder result = new StringBuilder("");
		while (it.hasNext()) {
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{((Long) it.next()) + ", "});
		}
		String routeControlIDs = result.toString();
		// This drops the trailing ", " after the last id, e.g. "5, 7, " becomes "5, 7". The
		// empty-list return above keeps this from running on an empty string.
		routeControlIDs = routeControlIDs.substring(0, routeControlIDs.length() - 2);
		try {
			// The ids are concatenated into the SQL text; they come from Long values, so only
			// digits and separators reach the statement.
			sqlStatement = "UPDATE ROUTECONTROL SET SORTINGSTATUS = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in (" + routeControlIDs + ")";

			stmt = con.prepareStatement(sqlStatement);
			// parameter 1 is the new sorting status, parameter 4 the expected current one
			switch (action) {
				case 0:
					stmt.setLong(1, 1L);
					stmt.setLong(4, 0L);
					break;
				case 1:
					stmt.setLong(1, 0L);
					stmt.setLong(4, 1L);
					break;
				case 2:
					stmt.setLong(1, 1L);
					stmt.setLong(4, 2L);
					break;
				default:
			}
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			trans.commit();
		} catch (Exception ex) {
			trans.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public RouteControl getRouteForMoveInvoice(Transaction trans, long plantID, Date drivingDate, long routeNumber) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;

		try {
			// Takes the earliest settled route control after the given driving date for this plant
			// and route number, with pocket PC status 0 or 3; it returns null when none exists.
			sqlStatement = "select rc.ROUTECONTROL_ID from ROUTECONTROL rc, ROUTE r where r.ROUTE_ID=rc.ROUTE_ID and rc.SETTLEMENTSTATUS = 1 and rc.PLANT_ID = ? and rc.DRIVINGDATE > ? and r.ROUTENUMBER = ? and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) order by rc.DRIVINGDATE asc";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, plantID);
			stmt.setDate(2, drivingDate);
			stmt.setLong(3, routeNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(trans, rc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rc;
	}

	@Override
	public ArrayList getCollectionForSettleWebCatalogRoutes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " SELECT A.ROUTECONTROL_ID " +
					" FROM ROUTECONTROL A, ROUTE " +
					" WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Criteria are bound only when they added a condition, keeping the placeholder count
			// in step with the SQL.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			Long id = null;
			while (rs.next()) {
				id = rs.getLong(1);
				al.add(id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getAllRouteControlsForSpecialOrders(Transaction trans, SelectionCriteria sc, long cust_id, long route_id) throws ServerArchipelException {
		return getAllRouteControlsForSpecialOrders(trans, sc, cust_id, route_id, false, false);
	}

	@Override
	public ArrayList getAllRouteControlsForSpecialOrders(Transaction trans, SelectionCriteria sc, long cust_id, long route_id, boolean assignRoute, boolean manualInvoice)
			throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			con = trans.getConnection();
			stmt = null;
			rs = null;

			String sqlStatement = " SELECT DISTINCT R.ROUTE_ID,\n" +
					"                R.ROUTENUMBER,\n" +
					"                R.DESCRIPTION,\n" +
					"                A.Routecontrol_Id,\n" +
					"                A.Drivingdate\n" +
					"  FROM ROUTE R, ROUTECONTROL A \n" +
					" WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
					(!assignRoute ?
							"   AND NOT EXISTS (SELECT 1\n" +
									"          FROM STOP S\n" +
									"         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
									"           AND S.Customer_Link_Id = ?\n" +
									"           AND S.Status in (?, ?, ?)) "
							: "") +
					(manualInvoice ?
							" AND EXISTS (SELECT 1\n" +
									"          FROM STOP S\n" +
									"         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
									"           AND S.Customer_Link_Id = ?\n" +
									"           AND S.Status in (?, ?, ?)) "
							: ""
					) +
					"   AND A.PLANT_ID = ? \n" + // restrict to the current plant
					"   AND A.SETTLEMENTSTATUS = ? \n" +
					"   AND A.POCKETPCSTATUS <> ? \n ";

			// A route_id of -1 or lower means no route filter.
			if (route_id > -1)
				sqlStatement = sqlStatement + " AND R.ROUTE_ID = ? ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow the text order of the optional clauses: the NOT EXISTS block,
			// the EXISTS block, plant, settlement status, pocket PC status, route, then the
			// selection criteria, starting at the current index.
			int index = 1;
			// Excludes routes that already hold a stop for this customer with status 1, 2 or 4.
			if (!assignRoute) {
				stmt.setLong(index++, cust_id);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
			}
			// Keeps only routes that have a stop for this customer with status 0, 3 or 4.
			if (manualInvoice) {
				stmt.setLong(index++, cust_id);
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
			}
			// The plant is taken from the session's current business unit, not from the criteria.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);
			if (route_id > -1)
				stmt.setLong(index++, route_id);
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				RouteControl rc = new RouteControl(rs.getLong(4));
				rc.setDrivingDate(rs.getDate(5));
				loadInfo(trans, rc);
				pdRoute.loadInfo(trans, rc.getRoute());
				al.add(rc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

}
