package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.MarketSegment;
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
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop{
    /**
     * Returns stops of the given plant and driving date whose route control has OptimizingStatus 0
     * and an accepted packing status. Only stops with status 0, 3 or 4 are included, ordered by
     * route number and then stop number. If nothing matches, the list is empty.
     */
    public ArrayList getAllStopsForExternalRouteOptimization(Transaction trans, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try{
            // When allRoutes is true the route number range and its two placeholders are left out
            // of the SQL. The binding below must skip them the same way, or the parameter count
            // will not match.
            String sqlStatement = ""
                    + "SELECT s.stop_id, rc.routecontrol_id, rc.drivingdate, rc.plant_id, pl.code, \n"
                    + "        A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID, a.drivingday_id, \n"
                    + "        s.stopnumber, s.routelistinstructions, \n"
                    + "        s.customer_link_id, c.customernumber, c.name, c.extraname1, c.dateinactive, c.remark, c.phoneno, c.visitaddress_id, \n"
                    + "        c.debtor_id, d.name, d.extraname1, \n"
                    + "        c.marketsegment_id, m.code, \n"
                    + "        rs.routestop_id, rs.returnroute_id, rr.routenumber, \n"
                    + "        dp.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id, \n"
                    + "        (select dep.departmentnumber from department dep \n"
                    + "         where dep.customer_id=c.customer_id and rownum<=1), \n"
                    + "         (select dep.description from department dep \n"
                    + "         where dep.customer_id=c.customer_id and rownum<=1), \n"
                    + "        e.employee_id,e.name,  \n"                                 
                    + "         cp.contactperson_id, cp.name, cp.phone \n"                       
                    + "FROM ROUTE A, ROUTECONTROL rc, plant pl \n"
                    + "      , STOP s left outer join routestop rs \n"
                    + "                    join route rr \n"
                    + "                      on rs.returnroute_id = rr.route_id \n"
                    + "                on s.routestop_id = rs.routestop_id \n"
                    + "                left outer join deliverypoint dp \n"
                    + "                      on dp.deliverypoint_id = s.deliverypoint_id \n"
                    + "                         left outer join contactperson cp \n"
                    + "                           on s.contactperson_id = cp.contactperson_id \n"
                    + "      , customer c left outer join employee e on c.serviceemployee_id=e.employee_id, marketsegment m, customer d \n" 
                    + " WHERE rc.plant_id = ? \n"
                    + "       and rc.plant_id = pl.plant_id \n"
                    + "       and rc.OptimizingStatus = 0 \n"
                    + "       and (rc.packingstatus = ? or rc.packingstatus = ? or rc.packingstatus = ?)\n"
                    + "       and rc.drivingdate = ? \n"
                    + "       and rc.ROUTE_ID = A.ROUTE_ID \n "
                    + (allRoutes ? " " : "      and a.routenumber >= ? and a.routenumber <= ? \n ")
                    + "      and s.routecontrol_id = rc.routecontrol_id \n "
                    + "      and s.customer_link_id = c.customer_id \n "
                    + "      and s.status in (0, 3, 4) \n "
                    + "      and c.marketsegment_id = m.marketsegment_id \n "
                    + "      and c.debtor_id = d.customer_id \n "
                    + " order by A.ROUTENUMBER, s.stopnumber ";  
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Values are bound in placeholder order: plant, the three accepted packing statuses,
            // driving date, then the optional route range.
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 4L);
            stmt.setDate(idx++, drivingDate);
            if(!allRoutes){
                stmt.setInt(idx++, minRouteNumber);
                stmt.setInt(idx++, maxRouteNumber);
            }
            Stop stop = null;
            long id = -1;
            rs = stmt.executeQuery();
            while(rs.next()){
                idx = 1;
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.getRouteControl().setPlant(new Plant(rs.getLong(idx++)));
                stop.getRouteControl().getPlant().setCode(rs.getString(idx++));
                // This replaces the driving date read from the row with the requested one. The
                // query already filters on that date, so both values are equal.
                stop.getRouteControl().setDrivingDate(drivingDate);
                stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                stop.getRouteControl().getRoute().setDepot(new Depot(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                stop.getCustomer().setName(rs.getString(idx++));
                stop.getCustomer().setExtraname1(rs.getString(idx++));
                stop.getCustomer().setDateInactive(rs.getDate(idx++));
                stop.getCustomer().setRemark(rs.getString(idx++));
                stop.getCustomer().setPhoneNo(rs.getString(idx++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                stop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                stop.getCustomer().getDebtor().setName(rs.getString(idx++));      
                stop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++)); 
                stop.getCustomer().setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                stop.getCustomer().getMarketSegment().setCode(rs.getString(idx++));
                // Columns are read strictly by position, so every branch must advance idx by
                // exactly the columns it skips. With no route stop, the return route id and number
                // are skipped, which is two increments, and the next read still lands on the
                // delivery point id.
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.setRouteStop(new RouteStop(id));
                    stop.getRouteStop().setReturnRoute(new Route(rs.getLong(idx++)));
                    stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(idx++));
                }
                else{
                    stop.setRouteStop(null);
                    idx++;
                    idx++;
                }  
                // With no delivery point, three columns are skipped: code, description and
                // delivery address id. This keeps the reads after this block aligned with the
                // select list.
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.getDeliveryPoint().setCode(rs.getString(idx++));
                    stop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
                }
                else{
                    idx++;
                    idx++;
                    idx++;
                }
                stop.getCustomer().setAllocationMethod(rs.getInt(idx++));
                stop.getCustomer().setExtraname2(rs.getString(idx++));
                // wasNull applies to this last getLong only. With no service employee, the name
                // column is skipped so the column count per row stays fixed.
                id=rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.getCustomer().setServiceEmployee(new Employee(id));
                    stop.getCustomer().getServiceEmployee().setName(rs.getString(idx++));
                }
                else{
                    idx++;
                }
   
                stops.add(stop);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return stops;       
    }

    /**
     * Looks up the stop with this number on the route control, leaving out statuses 1 and 2.
     * Returns null when none matches. If several rows match, the last one read is returned.
     */
    public Stop getStopForOptimizingStatusImport(Transaction trans, long routeControlID, int stopNr) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop s = null;
        try{
            String sqlStatement = ""
                    + "select s.stop_id \n"
                    + " from stop s \n"
                    + " where s.routecontrol_id = ? \n"
                    + "       and s.stopnumber = ? \n"
                    + "       and s.status <> ? \n"
                    + "       and s.status <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeControlID);
            stmt.setInt(idx++, stopNr);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();
            while(rs.next()){
                idx = 1;
                s = new Stop(rs.getLong(idx++));      
                // Loads the rest of the stop's data inside the same transaction.
                loadInfo(trans, s);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return s;
    }
    
    @Override
    public void updateStopForInscan(Transaction trans, long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try{
            String sqlStatement = ""
                    + "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, STOP.deliverypoint_id "
                    + "FROM STOP, CUSTOMER WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMER_ID = ? AND "
                    + "      STOP.ROUTECONTROL_ID = ? AND nvl(STOP.INSCANSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);
            rs = stmt.executeQuery();
            while(rs.next()){
                Stop stop = new Stop(rs.getLong(1));
                // The route stop link is optional. It is only set when the column is not null.
                long routeStopID = rs.getLong(2);
                if(!rs.wasNull()) stop.setRouteStop(new RouteStop(routeStopID));
                stop.setStopNumber(rs.getInt(3));
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(4));
                stop.getCustomer().setName(rs.getString(5));
                // The value is read only so wasNull can be checked on the delivery point column.
                rs.getLong(6);
                // only stops without a delivery point of their own
                // are marked for inscan
                if(rs.wasNull()) stops.add(stop);
            }
            
            if(stops != null){
                Iterator it = stops.iterator();
                // One prepared update is reused for every collected stop. Each execution stamps
                // the current time at that moment, so stops can differ by milliseconds.
                sqlStatement = "update stop set INSCANSTARTDATE = ? where STOP_ID = ?";
                stmt2 = con.prepareStatement(sqlStatement);
                while(it.hasNext()){
                    Stop stop = (Stop)it.next();
                    stmt2.setObject(1, new Timestamp(System.currentTimeMillis()));
                    stmt2.setLong(2, stop.getID());
                    stmt2.executeUpdate();
                }
                if(stmt2 != null) stmt2.close();
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            try{
                DbUtils.close(rs, stmt);

                // stmt2 may already be closed in the try block. It is closed again here so that it
                // is also released when an exception occurs before that point.
                if(stmt2 != null)stmt2.close();
            }catch(Exception sqle){
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }    
 
    @Override
    public void updateStopsForCompleteSoilCount(Transaction trans, long distributionPointID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        Stop stop = null;
        try{
            String sqlStatement = ""
                    + "select dp.deliverypoint_id, s.stop_id, s.deliverypoint_id \n"
                    + "from distributionpoint dp, department d, customer c, \n"
                    + "     stop s where dp.distributionpoint_id = ? \n"
                    + "      and dp.department_id = d.department_id \n"
                    + "      and d.customer_id = c.customer_id \n"
                    + "      and s.status in (0, 3, 4) \n"
                    + "      and nvl(s.soilcountstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') \n"
                    + "      and s.customer_link_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            rs = stmt.executeQuery();
            long delivPointID = -1, id = -1;
            while(rs.next()){
                // The distribution point's own delivery point is compared with the stop's delivery
                // point below.
                delivPointID = rs.getLong(1);
                stop = new Stop(rs.getLong(2));
                id = rs.getLong(3);
                // only update soil count for stops without a delivery point,
                // or with the delivery point of the distribution point
                if(!rs.wasNull() && delivPointID != id) continue;
                stops.add(stop);
            }
            // Nothing is updated when no stop qualifies.
            if(stops != null && stops.size() > 0){
                // The select statement is closed before the variable is reused for the update, so
                // the finally block closes the update statement.
                DbUtils.close(rs, stmt);
                Iterator it = stops.iterator();
                // The start date is taken once for the whole batch. The row timestamp is taken per
                // update.
                Date date = new Date(System.currentTimeMillis());
                sqlStatement = "update stop set soilcountstartdate = ?, systemuser_id = ?, timestamp = ? where STOP_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                while(it.hasNext()){
                    stop = (Stop)it.next();
                    stmt.setDate(1, date);
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, stop.getID());
                    stmt.executeUpdate();
                }
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
    }       
}
