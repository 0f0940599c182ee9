package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

	
	/**
	 * gets all stops within a routeControl that are ordered by order form
	 * @param tr						transaction
	 * @param routeControlID			route control
	 * @param langaugeID				language of the day codes and descriptions
	 * @param sortOrder					1 sorts by stop number ascending, anything else descending
	 * @param stopIDs					ArrayList of Long; if filled, only these stops are read,
	 * 									otherwise all stops within the given routeControl
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getStopsForASCIIOrderForm(Transaction tr, long routeControlID, long langaugeID, int sortOrder, ArrayList stopIDs) throws ServerArchipelException {
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			
			String inClause = "";
			// The id list is built into the SQL text rather than bound; each element must be a
			// Long or the cast throws. An empty or null list adds no filter, so all stops of the
			// route control are read.
			if (stopIDs != null && stopIDs.size() > 0) {
				inClause = " and s.stop_id in ( ";
				StringBuilder sb = new StringBuilder("");
				for(int i = 0; i < stopIDs.size(); i++) {
					// Every id but the last gets a trailing comma, e.g. ids 5 and 9 give "5, 9 ".
					sb.append(((Long)stopIDs.get(i)).longValue() + (i == stopIDs.size()-1 ? " " : ", "));
				}
				inClause = inClause + sb.toString() + " ) ";
			}
			
			String sqlStatement = "SELECT s.stop_id, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, " +
														"        s.stopnumber, s.routelistinstructions, s.deliverypoint_id, " + 
														"        R1.ROUTE_ID, R1.ROUTENUMBER, R1.DESCRIPTION, " + 
														"        r1.driver_id, drv.employeenumber, drv.name, " + 
														"        r1.depot_id, dpt.code, dpt.description, " + 
														"        cust.customer_id, cust.customernumber, cust.name, cust.visitaddress_id, cust.LEGACYCUSTOMERNUMBER, " + 
														"        RS.ROUTESTOP_ID, rs.stopnumber, rs.routelistinstructions " + 
														"        , rs.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id " + 
														"        , RR.ROUTE_ID, RR.PLANT_ID, RR.DRIVINGDAY_ID, RR.ROUTENUMBER, RR.DESCRIPTION " +
														"        , RDAY.DAYNUMBER, (SELECT RDAYDESC.CODE FROM DAY_DESC RDAYDESC " + 
														"                                   WHERE RDAYDESC.DAY_ID = RDAY.DAY_ID AND RDAYDESC.LANGUAGE_ID = ?) RDAY_CODE " +
														"        , RR.DRIVER_ID, RDRV.EMPLOYEENUMBER, RDRV.NAME, " +
														"				" + getCFsDescriptionSubSelect("RR.PACKINGDAY_ID", "DAY") + ", RR.PACKINGDEADLINE " +
														"FROM ROUTECONTROL RC, CUSTOMER CUST, COMMUNICATIONMETHOD CM, " +
														"     ROUTE R1 left outer join employee drv on drv.employee_id = r1.driver_id" +
														"              left outer join depot dpt on dpt.depot_id = R1.depot_id,  " + 
														"     STOP S  " +  						 
														"          LEFT OUTER JOIN (ROUTESTOP RS  " +  
														"               JOIN (ROUTE RR  " + 
														"                    JOIN DAY RDAY ON RDAY.DAY_ID = RR.DRIVINGDAY_ID " + 
														"                    left outer join employee rdrv on rdrv.employee_id = rr.driver_id) " +  
														"               ON RR.ROUTE_ID = RS.RETURNROUTE_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
														"         left outer join deliverypoint dp  " +
														"               on dp.deliverypoint_id = s.deliverypoint_id " +
														"WHERE S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
														"      and s.status <> " + 1 + 
														" and s.status <>  " + 2 + " " +
														"      AND S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
														"      AND CM.COMMUNICATIONMETHOD_ID = CUST.COMMUNICATIONMETHOD_ID AND CM.CODE = 'ORDER' " +
														"      AND RC.ROUTECONTROL_ID = ? "  +
														"      AND RC.ROUTE_ID = R1.ROUTE_ID " +
														" " + inClause + " " +
														"ORDER BY S.STOPNUMBER ";
			// Only a value of 1 sorts ascending; 0, negative or any other value sorts descending.
			if (sortOrder == 1) {
				sqlStatement += " asc ";
			} else {
				sqlStatement += " desc ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The language id is bound twice, once for the day code sub-select and once for the
			// packing day description sub-select, in the order they appear in the select list.
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, langaugeID);
			// Bound last because the route control placeholder follows both language placeholders
			// in the statement text.
			stmt.setLong(idx++, routeControlID);
			rs = stmt.executeQuery();
			// Presizes from the driver's fetch-size hint, which is not the row count; the list
			// still grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			while (rs.next()) {
				// Column positions are counted by hand and must match the select list exactly;
				// every optional group that is absent skips its columns so later reads stay
				// aligned.
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				stop.setStopNumber(rs.getInt(index++));
				stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
				long id = rs.getLong(index++);
				// wasNull must be checked right after the getLong it refers to, since getLong
				// returns 0 for a SQL null.
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(id));
				}
				stop.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
				stop.getRouteControl().getRoute().setDescription(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.getRouteControl().getRoute().setDriver(new Employee(id));
					stop.getRouteControl().getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
					stop.getRouteControl().getRoute().getDriver().setName(rs.getString(index++));
				} else {
					stop.getRouteControl().getRoute().setDriver(null);
					// Skips employee number and name so the depot columns are read at the right
					// positions.
					index++;
					index++;
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.getRouteControl().getRoute().setDepot(new Depot(id));
					stop.getRouteControl().getRoute().getDepot().setCode(rs.getString(index++));
					stop.getRouteControl().getRoute().getDepot().setDescription(rs.getString(index++));
				} else {
					stop.getRouteControl().getRoute().setDepot(null);
					index++;
					index++;
				}
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				stop.getCustomer().setName(rs.getString(index++));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				stop.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.setRouteStop(new RouteStop(id));
					stop.getRouteStop().setStopNumber(rs.getInt(index++));
					stop.getRouteStop().setRoutListInstructions(getStrFromReader(rs.getCharacterStream(index++)));					
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
					} else {
						stop.getRouteStop().setDeliveryPoint(null);
					}
					// Decided by the stop's own delivery point, not the route stop's, so the three
					// dp columns are consumed here only when the route stop exists; when it does
					// not, they are part of the fourteen skipped below.
					if (stop.getDeliveryPoint() != null) {
						stop.getDeliveryPoint().setCode(rs.getString(index++));
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
					} else {
						index++;
						index++;
						index++;
					}
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						stop.getRouteStop().setReturnRoute(new Route(id));
						stop.getRouteStop().getReturnRoute().setPlant(new Plant(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(index++));
						stop.getRouteStop().getReturnRoute().setDescription(rs.getString(index++));
						stop.getRouteStop().getReturnRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
						stop.getRouteStop().getReturnRoute().getDrivingDay().addCode(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
						id = rs.getLong(index++);
						if (!rs.wasNull()) {
							stop.getRouteStop().getReturnRoute().setDriver(new Employee(id));
							stop.getRouteStop().getReturnRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
							stop.getRouteStop().getReturnRoute().getDriver().setName(rs.getString(index++));
						} else {
							stop.getRouteStop().getReturnRoute().setDriver(null);
							index = index + 2;
						}
					} else {
						stop.getRouteStop().setReturnRoute(null);
						// Skips the nine return route columns after the route id: plant, driving
						// day, number, description, day number, day code, driver id, employee
						// number and name.
						index = index + 9;
					}
				} else {
					stop.setRouteStop(null);
					// Skips the fourteen columns of the route stop group that were not read: stop
					// number, instructions, delivery point id, three delivery point columns, and
					// the eight return route columns up to the driver name.
					index = index + 14;
				}
				// The packing day description and deadline are always the last two columns, so
				// they are read only with a return route and skipped otherwise to keep the count
				// at the end of the row consistent.
				if (stop.getRouteStop() != null && stop.getRouteStop().getReturnRoute() != null) {
					stop.getRouteStop().getReturnRoute().setPackingDay(new Day());
					// The packing day is built without an id; it only carries the description
					// fetched for the requested language.
					stop.getRouteStop().getReturnRoute().getPackingDay().addDescription(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
					stop.getRouteStop().getReturnRoute().setPackingDeadLine(rs.getTime(index++));
				} else {
					index = index + 2;
				}
				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	

	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.billing.IPDStop#getStopsForCustomer(obvatia.dal.Transaction, long, int, java.sql.Date, java.sql.Date)
	 */
	@Override
	public ArrayList getStopsForCustomer(Transaction tr, long customerID, int deliveryFee, Date fromDate, Date toDate) throws ServerArchipelException {
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT STOP.STOP_ID, RC.ROUTECONTROL_ID, RC.DRIVINGDATE \n" +
														"  FROM ROUTECONTROL RC, STOP \n" +
														" WHERE RC.DRIVINGDATE BETWEEN ? AND ?" +
														"    AND RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
														"   AND STOP.STATUS IN (?, ?) AND STOP.CUSTOMER_LINK_ID = ? AND STOP.CHARGEDELIVERYFEE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, fromDate);
			stmt.setDate(idx++, toDate);
			// Only stops with status 0 or 3 are returned, the same pair used by the route control
			// lookups below.
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, deliveryFee);
			rs = stmt.executeQuery();
			// As above, the fetch size is only a capacity hint.
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			while (rs.next()) {
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	
	@Override
	public ArrayList<Stop> getStopsForCustomerInRouteControl(Transaction tr, long customerID, long routeControlID, boolean firstRecordOnly) throws ServerArchipelException{
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop stop;
		long routeStopID;
		ArrayList<Stop> stops = new ArrayList<Stop>();
		
		try{
			String sql =  "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME " + 
			                             "       , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
			                             "FROM STOP, CUSTOMER, address visitaddress " + 
			                             "WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " + 
			                             "and CUSTOMER.CUSTOMER_ID = ? AND " +
			                             "      STOP.ROUTECONTROL_ID = ? AND " + 
			                             "      CUSTOMER.visitaddress_id = visitaddress.address_id AND "+
			                             "     ((STOP.STATUS = 0) or "+ 
			                             "     (STOP.STATUS = 3)) ORDER BY STOP.STOPNUMBER  ";
			
			stmt = con.prepareStatement(sql);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			
			while (rs.next()){
				stop = new Stop(rs.getLong(1));
				
				routeStopID = rs.getLong(2);
				
				if(!rs.wasNull())
					stop.setRouteStop(new RouteStop(routeStopID));
				
				stop.setStopNumber(rs.getInt(3));
				// The customer is built from the parameter rather than a selected column; the join
				// guarantees they match.
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				
				stops.add(stop);
				
				// With firstRecordOnly the loop stops after the first row in stop number order, so
				// at most one stop is returned.
				if(firstRecordOnly)
					break;				
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			// On any failure the handler is called and null is returned instead of an empty list,
			// so callers must check for null.
			return null;
		}finally {
			 DbUtils.close(rs, stmt);
		}
		return stops;
	}
	
	
	@Override
	public Stop getFirstStopForDeliveryPoint(Transaction tr, long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
		
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		try{
			
			String sql =  "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER,"
			        + " CUSTOMER.NAME        , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
			                             "FROM STOP, address visitaddress,CUSTOMER " + 
			                             "WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " + 
			                             "and CUSTOMER.CUSTOMER_ID = ? AND " +
			                             "      STOP.ROUTECONTROL_ID = ? AND " + 
			                             
			                             "      CUSTOMER.visitaddress_id = visitaddress.address_id AND "+
			                              "      STOP.DELIVERYPOINT_ID = ? AND "+    
			                             "     ((STOP.STATUS = 0) or "+ 
			                             "     (STOP.STATUS = 3)) ORDER BY STOP.STOPNUMBER  ";
			
			stmt = con.prepareStatement(sql);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			
			// Returns null when no active stop matches; otherwise only the lowest numbered stop is
			// used and the rest of the result set is ignored.
			if ( ! rs.next() ){ return null;}
				Stop stop = new Stop(rs.getLong(1));
				
				long routeStopID = rs.getLong(2);
				
				if(!rs.wasNull())
					stop.setRouteStop(new RouteStop(routeStopID));
				
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				
				return stop;
							
			
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			// Failures also give null, so callers cannot tell an error from no match by the return
			// value alone.
			return null;
		}finally {
			 DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Transaction tr, Customer customer, Date inactiveDate) throws SQLException {
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is taken before the update so every changed row gets the same value.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			// Updates through an inline view, so only the stop columns selected there can be set;
			// the route control is used only to filter by driving date and packing status.
			stmt = con.prepareStatement("update (select s.status, s.systemuser_id, s.timestamp\n" + 
																	"				from stop s, routecontrol rc\n" +
																  "      	where s.routecontrol_id = rc.routecontrol_id and\n" +
							 												"      				s.customer_link_id = ? and\n" + 
																	"      				s.status = ? and\n" + 
							 												"      				rc.drivingdate > ? and\n" +
																	"	     				rc.packingstatus in (?, ?))\n" + 
																	"set status = ?, systemuser_id = ?, timestamp = ?");
			int i = 1;
			stmt.setLong(i++, customer.getID());
			// Only stops currently at status 0 are changed, and only on route controls driving
			// strictly after the inactive date whose packing status is 1 or 2.
			stmt.setInt(i++, 0);
			stmt.setDate(i++, inactiveDate);
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 2);
			// Changed stops get status 4 along with the current user and timestamp.
			stmt.setInt(i++, 4);
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, timeStamp);
			stmt.execute();
			// The progress bar moves once per call, not per updated row. SQL errors are not caught
			// here; they reach the caller and the bar is not advanced.
			proxyPL.incrementBar();
		} finally {
			DbUtils.close(stmt);
		}
	}

}
