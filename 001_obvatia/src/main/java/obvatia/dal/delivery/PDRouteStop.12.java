package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

	/**
	 * Sets the route stop's inactive date and stamps it with the transaction's user and the
	 * current time. Failures are only logged, so the caller is never told when the update fails.
	 */
	public void inactivateRouteStop(Transaction trans, long routeStopID, Date dateInactiveForRouteStop) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		String sqlStatement = null;
		Date currentDate = new Date(System.currentTimeMillis());
		
		try {	
			sqlStatement = "update routestop set dateinactive = ?, "
			+ "systemuser_id = ?, "
			+ "timestamp = ? where routestop_id = ? ";
			int idx=1;	
		
			stmt = con.prepareStatement(sqlStatement);
			
			//Use the given inactive date unless it is null or later than today; otherwise use the current date
			if (dateInactiveForRouteStop != null && ABSUtil.compareSQLDates(dateInactiveForRouteStop, currentDate) != 1){				
				stmt.setDate(idx++, dateInactiveForRouteStop);				
			} else 
			{
				//Set current date as inactive date				
				stmt.setDate(idx++, currentDate);				
			}

		
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, routeStopID);			
				
			stmt.executeUpdate();
			
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return;
		}finally {				
			DbUtils.close(stmt);
			DbUtils.close(rs);			
		}
	}

	@Override
	public Route getMinRouteForCustomer(Transaction trans, long customerID, Date endDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		try {			
			String sqlStatement = "select t.route_id, t.routenumber " 
				 +" from routestop r, route t "
				 +" where r.customer_id = ? " 
				 +" and r.route_id = t.route_id "
				 +" and r.dateactive <= ?"
				 +" and r.dateinactive > ?"

				 +" order by 1 asc";
							 	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			stmt.setDate(3, endDate);

			rs = stmt.executeQuery();
			// With no active stop the result is null rather than an exception.
			if (!rs.next()){
				return null;
			}
			Route route = new Route(rs.getLong(1));
			route.setRouteNumber(rs.getInt(2));		
			return route;
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally {				
			DbUtils.close(rs, stmt);
		}
	}
	

	/**
	 * Lists every stop with this stop number on the route. When a delivery point is given, stops
	 * with no delivery point also match. Returns null on failure, so callers must tell that apart
	 * from an empty list.
	 */
	public ArrayList getRouteStopForCustRouteDelPoint(Transaction trans, int stopNumber,  long routeID, long custID, DeliveryPoint deliveryPoint) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		Date currentDate = new Date(System.currentTimeMillis());
		ArrayList routeStops = new ArrayList();
		try {
			
			String sqlStatement = 
				  " SELECT RS.ROUTESTOP_ID, RS.ROUTE_ID, RS.STOPNUMBER, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.Dateactive, RS.Dateinactive " +
				  " FROM ROUTESTOP RS " +
				  " WHERE RS.ROUTE_ID = ? " +
				    " AND RS.STOPNUMBER = ? "+
					 (deliveryPoint != null ? " AND ((RS.DELIVERYPOINT_ID IS NULL) or (RS.DELIVERYPOINT_ID =  ?)) " : " "); 
				     
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, routeID);
			stmt.setInt(idx++, stopNumber);
			if(deliveryPoint != null) {
				stmt.setLong(idx++, deliveryPoint.getID());
			}
			
			rs =  stmt.executeQuery();
			RouteStop routeStop = null;
			while(rs.next()){
				
				idx = 1;
				long id = rs.getLong(idx++);
				routeStop = new RouteStop(id);

				routeStop.setRoute(new Route(rs.getLong(idx++)));
				routeStop.setStopNumber(rs.getInt(idx++));
				routeStop.setCustomer(new Customer(rs.getLong(idx++)));
				
				long dp_id = rs.getLong(idx++);
				// A NULL column reads as 0 from getLong, so wasNull is what separates "no delivery
				// point" from id 0.
				if(rs.wasNull()){
					routeStop.setDeliveryPoint(null);
				}
				else{
					routeStop.setDeliveryPoint(new DeliveryPoint(dp_id));
				}
								
				routeStop.setActiveDate(rs.getDate(idx++));
				routeStop.setInactiveDate(rs.getDate(idx++));

				routeStops.add(routeStop);
			}
		} catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {				
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}
	
	/**
	 * The user id comes from the session profile, not from the transaction.
	 */
	public void updateTravelAndServiceMinutes(Transaction trans, long routeStopID, int travelMinutes, int serviceMinutes) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		
		try {	
			String sqlStatement = "UPDATE routestop SET travelminutes = ?, serviceminutes = ?  " +
			                  ", SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE routestop_id  = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, travelMinutes);
			stmt.setInt(index++, serviceMinutes);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, routeStopID);
			stmt.executeUpdate();
		} catch(Exception e ) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {				
			DbUtils.close(stmt);
		}
	}
	


	
	@Override
	public ArrayList getCustomerAndDeliverySchemesForDateField(Transaction trans, long parentID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet  rs = null;
		String sqlStatement = null;
		ArrayList al = null;
		RouteStop rstop = null;
		int stopType = -1;
		Date currentDate = new Date(System.currentTimeMillis());
		long prevDeliverySchemesID = -1;
		long prevDayID = -1;
		
		// These classes are cached for the duration of the query, and the finally block releases
		// the same array.
		Class[] cache = {RouteStop.class, Route.class, Customer.class, Address.class, DeliveryPoint.class, DeliveryPointOpeningHour.class, DescriptionObject.class};

		try 
		{
			trans.startCaching(cache);
			// The left outer join keeps schemes that have no matching stop. For those rows the
			// stop columns are NULL, so the RouteStop built below has id 0.
			sqlStatement = 
					 new StringBuilder().append("SELECT A.DELIVERYSCHEME_ID,B.CODE,")
					 					.append(PDPOSequence.getCFsDescriptionSubSelect("A.DELIVERYSCHEME_ID", "DELIVERYSCHEME"))
					 					.append(", ")
					 					.append(" B.FREQUENCY,B.OFFSETWEEK,A.DAY_ID,DAY.DAYNUMBER,")
					 					.append(" A.SYSTEMUSER_ID,A.TIMESTAMP, A.ACTIVE, RS_ALL.ROUTESTOP_ID, RS_ALL.STOPNUMBER, RS_ALL.Dateactive, RS_ALL.Dateinactive, RS_ALL.DELIVERYPOINT_ID, ")
					 					.append(" RS_ALL.customer_id, RS_ALL.day_id ")
					 					.append(" FROM CUSTOMERDELIVERYSCHEME ").append(" A") 
					 					.append(" left outer join ( ")
					 					.append(" SELECT ")
					 					.append(" RS.STOPNUMBER, RS.Dateactive, RS.Dateinactive, RS.DELIVERYPOINT_ID, RS.customer_id, RS.ROUTESTOP_ID \n")
					 					.append(" , CDS.DELIVERYSCHEME_ID, CDS.DAY_ID ")
					 					.append(" ")
					 					.append(" FROM ROUTESTOP              RS,\n")
					 					.append("       DELIVERYSCHEMESPERSTOP DS,\n")
					 					.append("       ROUTE                  R,\n")
					 					.append("       CUSTOMERDELIVERYSCHEME CDS\n")
					 					.append(" WHERE ")
					 					.append(" DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n")
					 					.append("   AND R.ROUTE_ID = RS.ROUTE_ID\n")
					 					.append("   AND R.DRIVINGDAY_ID = CDS.DAY_ID\n")
					 					.append("   AND CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n")
					 					.append("   AND CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n")
					 					.append(" AND (( TRUNC(RS.DATEACTIVE) <= ? AND ? <= TRUNC(RS.DATEINACTIVE) ) OR TRUNC(RS.DATEACTIVE)> ?)\n")
					 					.append(" ) RS_ALL ")
					 					.append(" on RS_ALL.DELIVERYSCHEME_ID = A.deliveryscheme_id\n")
					 					.append("  and RS_ALL.customer_id = A.customer_id\n")
					 					.append("  and RS_ALL.day_id = A.day_id ")
					 					.append("")
					 					.append(",DELIVERYSCHEME B, DAY WHERE ")
					 					.append(" A.DAY_ID = DAY.DAY_ID AND A.CUSTOMER_ID = ? ")
					 					.append(" AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID  order by A.DELIVERYSCHEME_ID, A.DAY_ID ")
					 					.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Binding order follows the SQL text. The language id comes first for the description
			// sub-select in the column list, then the three dates for the join filter, then the
			// customer.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setLong(idx++, parentID);
			rs = stmt.executeQuery();
			al = new ArrayList();
			while(rs.next()){
				idx = 1;
				long id = rs.getLong(idx++);
				CustomerDeliveryScheme customerdeliveryscheme = new CustomerDeliveryScheme(id);
				customerdeliveryscheme.setCode(rs.getString(idx++));
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)); 
				ArrayList descr = new ArrayList();
				descr.add(dob);
				customerdeliveryscheme.setAllDescriptions(descr);
				customerdeliveryscheme.setFrequency(rs.getInt(idx++));
				customerdeliveryscheme.setOffsetWeek(rs.getInt(idx++));
				customerdeliveryscheme.setCustomerID(parentID);
				customerdeliveryscheme.setDay(new Day(rs.getLong(idx++)));
				customerdeliveryscheme.getDay().setDayNumber((byte)rs.getInt(idx++));
				customerdeliveryscheme.setSystemUserID(rs.getLong(idx++));
				customerdeliveryscheme.setTimestamp(rs.getTimestamp(idx++));
				customerdeliveryscheme.setActive(rs.getString(idx++).equals("Y")?true:false);
				
				rstop = new RouteStop(rs.getLong(idx++));
				rstop.setStopNumber(rs.getInt(idx++));
				rstop.setActiveDate(rs.getDate(idx++));
				rstop.setInactiveDate(rs.getDate(idx++));
				
				long deliveryPoint = rs.getLong(idx++);
				if(rs.wasNull()){
					rstop.setDeliveryPoint(null);
				} else {
					rstop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
				}
				// Repeats the SQL date filter. Only a stop that passes it replaces the day's stop
				// list, though every row is still added through addRoute.
				if ((ABSUtil.compareSQLDates(rstop.getActiveDate(), currentDate) <= 0 && ABSUtil.compareSQLDates(currentDate, rstop.getInactiveDate()) <= 0) 
						|| (ABSUtil.compareSQLDates(currentDate,rstop.getActiveDate()) < 0 )
				) {
					customerdeliveryscheme.getDay().setRouteStops(new ArrayList<RouteStop>());
					customerdeliveryscheme.getDay().getRouteStops().add(rstop);
					
				}
				customerdeliveryscheme.addRoute(rstop);
				// Rows are ordered by scheme and then day, so rows with the same pair are
				// adjacent. Later rows merge their stop into the last list entry instead of adding
				// a new scheme.
				if(prevDeliverySchemesID == customerdeliveryscheme.getID() && prevDayID == customerdeliveryscheme.getDay().getID()){
					if(al.size() > 0){
					
					CustomerDeliveryScheme prevCustomerdeliveryscheme = (CustomerDeliveryScheme)al.get(al.size()-1);
					ArrayList routeStops = prevCustomerdeliveryscheme.getDay().getRouteStops();
					if(routeStops == null){
						routeStops = new ArrayList();
					}
					routeStops.add(rstop);
					prevCustomerdeliveryscheme.getDay().setRouteStops(routeStops);
					prevCustomerdeliveryscheme.addRoute(rstop);
					}
				}
				else{
					// The first row of each scheme and day pair becomes a new list entry.
					al.add(customerdeliveryscheme);
				}

				prevDeliverySchemesID = customerdeliveryscheme.getID();
				prevDayID = customerdeliveryscheme.getDay().getID();
			}
 
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}  finally 
		{ 
				// Caching is stopped even when the query failed. If the failure came before the
				// list was created, the method returns null.
				try{
					trans.stopCaching(cache);
					DbUtils.close(rs, stmt);
				}catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
		}
		return al;
	}
	
	@Override
	public void updateRouteStopForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		String sqlStatement = null;
		
		try {	
			
			// Only stops that remain active beyond today are moved to the replacement contact
			// person. Stops that are already inactive keep the old person.
			sqlStatement = "update routestop r\n" +
							"   set r.contactperson_id = ?\n" +
							" where r.contactperson_id = ?\n" +
							"   and r.dateinactive > trunc(sysdate)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();	
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}
	

	/**
	 * Calls the stored procedure and returns its two out parameters keyed by parameter index. SQL
	 * errors propagate to the caller instead of being handled here.
	 */
	@Override
	public Map<Integer, Object> callOnlineRouteChange(
															Transaction trans,
															Date startDate,	 
															Date oldStartDate,
															long customerNumber,
															String deliveryPointCode,
															int drivingDay,
															long routeNumber,
															String depotCode,
															int stopNumber,
															String delScheme,
															int newDrivingDay,
															long newRouteNumber,
															int newStopNumber,
															String newDelScheme
															
															)
	throws java.sql.SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		
		conn = trans.getConnection();
		
			try {
			stmt = conn.prepareCall(
					"{call PACK_ROUTETRANSACTION.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			
			int idx = 1;
			stmt.setDate(idx++, startDate); 
			stmt.setDate(idx++, oldStartDate);
			stmt.setLong(idx++, customerNumber);
			stmt.setString(idx++, deliveryPointCode);
			// Parameter 5 is the plant code of the session's current business unit, not a caller
			// argument.
			stmt.setString(idx++, getSession().getCurrentBusinessUnit().getPlant().getCode());
			stmt.setInt(idx++, drivingDay);
			stmt.setLong(idx++, routeNumber);
			stmt.setString(idx++, depotCode);
			stmt.setInt(idx++, stopNumber);
			stmt.setString(idx++, delScheme);
			stmt.setInt(idx++, newDrivingDay);
			stmt.setLong(idx++, newRouteNumber);
			stmt.setInt(idx++, newStopNumber);
			stmt.setString(idx++, newDelScheme);
			// Parameter 15 is always passed as an empty string.
			stmt.setString(idx++, "");
			// Parameters 16 and 17 are outputs, so the index order here must match the procedure
			// signature exactly.
			stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
			stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
			// The final parameter, 18, is the session user's id.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
			
			// Out parameters: 16 = return message, 17 = return status
			map.put(16, stmt.getString(16));
			map.put(17, stmt.getInt(17));
			
		} finally {
			
			DbUtils.close(stmt);
			
		}
			return map;
	}
	
	/**
	 * Loads every stop on the route regardless of its active dates, together with the customer's
	 * active flag and inactive date. Returns null on failure.
	 */
	@Override
	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(Transaction trans, long routeID) throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<RouteStop> routeStops = new ArrayList<RouteStop>();

		try
		{
			String sqlStatement = "SELECT rs.routestop_id,\n" + 
					"       rs.customer_id,\n" + 
					"       rs.dateactive,\n" + 
					"       rs.dateinactive,\n" + 
					"       rs.stoptype,\n" + 
					"       rs.stopnumber,\n" + 
					"       rs.chargedeliveryfee,\n" + 
					"       rs.instructionsstartdate,\n" + 
					"       rs.instructionsenddate,\n" + 
					"       rs.routelistinstructions,\n" + 
					"       rs.deliverypoint_id,\n" + 
					"       rs.contactperson_id,\n" + 
					"       c.active,\n" + 
					"       c.dateinactive\n" + 
					"  FROM routestop rs\n" + 
					"  JOIN customer c\n" + 
					"    on c.customer_id = rs.customer_id\n" + 
					" WHERE rs.route_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, routeID);
			rs = stmt.executeQuery();
			RouteStop routeStop = null;
			while (rs.next())
			{
				idx = 1;
				long id = rs.getLong(idx++);
				routeStop = new RouteStop(id);
				routeStop.setRoute(new Route(routeID));
				Customer cust = new Customer(rs.getLong(idx++));
				routeStop.setActiveDate(rs.getDate(idx++));
				routeStop.setInactiveDate(rs.getDate(idx++));
				routeStop.setStopType(rs.getInt(idx++));
				routeStop.setStopNumber(rs.getInt(idx++));
				routeStop.setDeliveryFee(rs.getInt(idx++));
				
				routeStop.setInstructionsStartDate(rs.getDate(idx++));
				routeStop.setInstructionsEndDate(rs.getDate(idx++));
				routeStop.setRoutListInstructions(rs.getString(idx++));
				id = rs.getLong(idx++);
				// A NULL foreign key reads as 0, so only positive ids create a delivery point or
				// contact person.
				if(id>0)
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
				id = rs.getLong(idx++);
				if(id>0)
					routeStop.setContactPerson(new ContactPerson(id));
				// Any value other than "Y", including NULL, marks the customer inactive.
				cust.setActive("Y".equals(rs.getString(idx++)));
				cust.setDateInactive(rs.getDate(idx++));
				routeStop.setCustomer(cust);
				routeStops.add(routeStop);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}
}
