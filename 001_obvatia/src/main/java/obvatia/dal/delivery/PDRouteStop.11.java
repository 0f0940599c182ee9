package obvatia.dal.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access for route stops. All queries run on the connection of the caller's transaction, and
 * none of these methods commits. Errors go to ExceptionHandlerServer, so the value returned after
 * a failure depends on whether that handler throws.
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop  {
    
    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    /**
     * Returns null, not an empty list, when the route has no stops. Each customer appears once
     * because of the distinct, even if it has several stops on the route.
     */
    public ArrayList getCustomersForRoute(Transaction trans, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        try{
            String sqlStatement =  "select distinct c.customer_id, c.customernumber, c.defaultbusinessunit_id \n" +
                                   " from routestop r, customer c \n" +
                                   " where r.route_id = ? \n" +
                                   "       and r.customer_id = c.customer_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);

            Customer cust = null;
            int idx = 1;

            for(rs=stmt.executeQuery();rs.next();){
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

                // The list is created lazily, which is what keeps the null return when no rows are
                // found.
                if (all==null) all = new ArrayList();
                all.add(cust);
            }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return all;
    }
    
    
    @Override
    public ArrayList<DeliveryScheme> getDeliverySchemePerStop(Transaction trans, long routeStopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DeliveryScheme> all = new ArrayList<DeliveryScheme>();
        try{

            String sqlStatement = "select ds.deliveryscheme_id,\n" +
"       ds.code,\n" +
"       ds.defaultdeliveryscheme,\n" +
"       ds.systemuser_id,\n" +
"       ds.timestamp,\n" +
"       ds.frequency,\n" +
"       ds.offsetweek\n" +
"  from routestop rs, deliveryschemesperstop dsps, deliveryscheme ds\n" +
" where rs.routestop_id = dsps.routestop_id\n" +
"   and ds.deliveryscheme_id = dsps.deliveryscheme_id\n" +
"   and rs.routestop_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeStopID);

            int idx = 1;
            DeliveryScheme ds = null;
            for (rs = stmt.executeQuery(); rs.next();) { 
                idx = 1;

                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                // Only the exact string "Y" counts as default. A null column or any other value
                // gives false.
                ds.setDefault("Y".equals(rs.getString(idx++)));
                ds.setSystemUserID(rs.getLong(idx++));
                ds.setTimestamp(rs.getTimestamp(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));

                all.add(ds); 
            }

        }//try
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }//catch
        finally{
            DbUtils.close(rs,stmt);
        }
        return all;
    }
    
    @Override
    public void endStandardDeliveries(Transaction trans, RouteStop routeStop) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StandardDeliveryLine> list = new ArrayList<StandardDeliveryLine>();
        try{
                // Selects the customer's standard delivery lines that are still active after the
                // stop's inactive date and deliver on the route's driving day. The second column
                // counts the days other than the driving day on which the same line also delivers.
                String sqlStatement = "select sdl.standarddeliveryline_id,\n" +
"       (select count(1)\n" +
"          from standarddeliveryamount sdam\n" +
"         where sdam.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
"           and sdam.day_id <> r.drivingday_id)\n" +
"  from (standarddeliveryline sdl\n" +
"        join(standarddelivery sd join(distributionpoint dp join department d on\n" +
"                  dp.department_id = d.department_id) on\n" +
"             sd.distributionpoint_id = dp.distributionpoint_id) on\n" +
"        sdl.standarddelivery_id = sd.standarddelivery_id),\n" +
"       routestop rs\n" +
"  join route r on rs.route_id = r.route_id\n" +
" where d.customer_id = rs.customer_id\n" +
"   and (rs.deliverypoint_id is null or\n" +
"       rs.deliverypoint_id = dp.deliverypoint_id)\n" +
"   and sdl.dateinactive > ?\n" +
"   and rs.routestop_id = ?\n" +
"   and exists\n" +
" (select sda.day_id\n" +
"          from standarddeliveryamount sda\n" +
"         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
"           and sda.day_id = r.drivingday_id)";

                stmt = con.prepareStatement(sqlStatement); // route stop inactive date sent 
                stmt.setDate(1,routeStop.getInactiveDate());
                stmt.setLong(2,routeStop.getID());        
                long amount = 0;
                for (rs=stmt.executeQuery(); rs.next();) { // for all active del lines, find amount
                    amount = rs.getLong(2);              
                    // A count of 0 means the line delivers only on the driving day. Such lines are
                    // not copied here.
                    if (amount > 0){
                        StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1)); // get the deliveryline by id
                        pdStandardDeliveryLine.load(trans,sdl);                                      // load it from db
                        StandardDeliveryLine sdl2 = (StandardDeliveryLine)sdl.makeCopy();
                        sdl2.setID(-1);//create a new line copy
                        // The copy starts on the later of the line's own active date and the
                        // stop's active date. For example, a line active from 1 March and a stop
                        // active from 10 March give 10 March.
                        sdl2.setDateActive(ABSUtil.getMaxDate(sdl.getDateActive(),routeStop.getActiveDate()));//the later of both dates
                        AmountPerDay amountPerDay;
                        // The loop stops at the first match, so removing through the list while
                        // iterating never advances the iterator afterwards. Only one entry for the
                        // driving day is dropped.
                        for(Iterator it = sdl2.getAllAmounts().iterator(); it.hasNext() ;){//remove the route's driving day from the copy
                            amountPerDay = (AmountPerDay)it.next();
                            if (amountPerDay.getDayNumber()  == routeStop.getRoute().getDrivingDay().getDayNumber()){
                                sdl2.getAllAmounts().remove(amountPerDay);
                                break;
                            }
                        }
                        // The original line gets the same later-of-both date as its inactive date,
                        // so it ends where the copy begins.
                        sdl.setDateInactive(ABSUtil.getMaxDate(sdl.getDateActive(),routeStop.getActiveDate()));                       
                    }//if (amount > 0)
               }//for                
        }//try
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }//catch
        finally{
            DbUtils.close(rs,stmt);
        }
    }
    
    public int getNextFreeStopNumber(Transaction trans, RouteStop routestop) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int max = 0;
        try{
            String sqlStatement =  "select max(stopnumber) from routestop rs where rs.route_id = ? and rs.customer_id = ? ";
                                   
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routestop.getRoute().getID());
            stmt.setLong(2, routestop.getCustomer().getID());  
            
            for(rs=stmt.executeQuery(); rs.next();){
                max = rs.getInt(1);
            }
            // When no stop exists yet, max(stopnumber) is SQL null and getInt reads it as 0, so
            // the first free number is 1. Otherwise the result is the highest existing number plus
            // one, e.g. 3 becomes 4.
            max++;
        }
        catch(Exception ex){
            // On a database error the method falls back to 1 before the handler runs.
            max = 1;
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
            // always returns a stop number, also when the error handler throws
            return max;
        }
    }    
    
    @Override
     public RouteStop getRouteStopForCustRouteDelPoint(Transaction trans, long customerID, long routeID, long delpID) throws ServerArchipelException{
         return getRouteStopForCustRouteDelPoint( trans,  customerID,  routeID,  delpID, false); 
     }

    @Override
    public RouteStop getRouteStopForCustRouteDelPoint(Transaction trans,long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The same current date is bound to both date placeholders, so "active" means active on
        // today's date: dateactive <= today < dateinactive.
        Date currentDate = new Date(System.currentTimeMillis());
        try{
                String sqlStatement = "SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER "
                        + " FROM ROUTESTOP RS "
                        + " WHERE RS.ROUTE_ID = ? AND "
                        + " RS.CUSTOMER_ID = ? AND "
                        + " (RS.DELIVERYPOINT_ID = ? OR nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
                if (active){
                     sqlStatement = sqlStatement + " AND RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? ";
                }
                                   
                stmt = con.prepareStatement(sqlStatement);

                int idx = 1;
                stmt.setLong(idx++, routeID);
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, delpID);
                if(active){
                    stmt.setDate(idx++, currentDate);
                    stmt.setDate(idx++, currentDate);
                }
                RouteStop routeStop;
                for(rs=stmt.executeQuery(); rs.next();){                    
                    routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    // Only the first row is used. The query has no order by, so when several stops
                    // match, which one is returned is not fixed.
                    return routeStop;
                }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return null;
    }
    
    @Override
    public void createNewPermanentRouteStop(Transaction trans, RouteAssistantTransaction rat) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        RouteStop routeStop = new RouteStop(rat.getStop().getRouteStop().getID());
    
        try{
                // load fills the stop, including its customer. Line 285 reads the customer's
                // inactive date from that.
                load(trans,routeStop);
                // The old stop ends on the new active date. Because the active check is
                // dateinactive > date, the old stop covers up to the day before and the new stop
                // from that date on, with no gap and no overlap.
                String sqlStatement = " update routestop set dateinactive = ?, systemuser_id = ?, timestamp = ? where routestop_id = ? ";
                                   
                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1,rat.getDateActive()); //the date active
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4, routeStop.getID());
                stmt.executeUpdate();                
                DbUtils.close(stmt); 
                stmt = null;
                
                //OLD ROUTESTOP ID inactivated
                long oldRouteStop_ID = routeStop.getID();
                routeStop.setStopNumber(rat.getNewStopNumber());
                routeStop.setActiveDate(rat.getDateActive());
                // The new stop runs until the customer itself becomes inactive.
                routeStop.setInactiveDate(routeStop.getCustomer().getDateInactive());                                    
                
                //create new routestop with new stopnumber, active date and inactive date
                long newRouteStop_ID = create(trans,routeStop);
                
                //NEW ROUTESTOP ID 
                routeStop.setID(newRouteStop_ID);

                //UPDATE STOPS Referencing routestop ID from date Active on the new routestop !!!
                sqlStatement = "update stop \n" +
"   set routestop_id = ?, stopnumber = ?,\n" +
" systemuser_id = ?, timestamp = ? \n" +
" where routestop_id = ? \n" +
" and status = ? \n" +
" and (select trunc(rc.drivingdate)\n" +
"           from routecontrol rc where rc.routecontrol_id = stop.routecontrol_id) >= trunc(?)"; // original rs + status = 0 - planned

                stmt = con.prepareStatement(sqlStatement);  
                stmt.setLong(1, newRouteStop_ID); // NEW 
                stmt.setInt(2, rat.getNewStopNumber()); // NEW
                stmt.setLong(3, trans.getSysUserID());
                stmt.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
                stmt.setLong(5,oldRouteStop_ID); // OLD
                stmt.setInt(6,0);
                stmt.setDate(7,rat.getDateActive());
                stmt.executeUpdate();
                DbUtils.close(stmt); 

                 //UPDATE packingnote  SET STOPNUMBER = STOP.STOPNUMBER 
                stmt  = con.prepareStatement("update packingnote pn set pn.stopnumber = ?, systemuser_id = ?, timestamp = ? " + " "
                                  + " where pn.stop_id = ? \n"
                                  + "  and (select st.status from stop st where st.stop_id = pn.stop_id) = ? ");
            
                 // Packing notes and invoice headers are renumbered only for the one stop held by
                 // rat, and only while that stop is still planned. Other moved stops keep their
                 // old stop number here.
                 stmt.setInt(1,routeStop.getStopNumber()); // NEW STOPNUMBER
                 stmt.setLong(2, trans.getSysUserID());
                 stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                 stmt.setLong(4,rat.getStop().getID()); // THE STOP
                 stmt.setInt(5,0); // PLANNED STATE
                 stmt.executeUpdate(); 
                 DbUtils.close(stmt);
                 
                 stmt = null;
                  //UPDATE invoiceheader  SET STOPNUMBER = STOP.STOPNUMBER   
                 stmt = con.prepareStatement("update invoiceheader ih set ih.stopnumber = ?,  systemuser_id = ?, timestamp = ? " + " "
                                  + "where ih.stop_id = ? \n"
                                  + "  and (select st.status from stop st where st.stop_id = ih.stop_id) = ? ");
                  
                stmt.setInt(1,routeStop.getStopNumber()); // NEW STOPNUMBER
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4,rat.getStop().getID()); // THE STOP
                stmt.setInt(5,0); // PLANNED STATE
                stmt.executeUpdate(); 
                DbUtils.close(stmt);
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
    }
    
    @Override
    public ArrayList getStopsSatusBring(Transaction trans, ArrayList routeList, boolean allreadyCancel) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // An empty or null route list returns null without querying. Otherwise a list is returned,
        // possibly empty.
        if ((routeList == null) || (routeList.size() == 0))
             return null;
        ArrayList all = new ArrayList();
        try{
                // One placeholder is generated per route control, followed by the stop type
                // placeholder and, when allreadyCancel is set, the status placeholder. The binding
                // below must follow the same order.
                String sqlStatement = new StringBuilder()
                                        .append("select s.stop_id, rc.routecontrol_id, rc.drivingdate , c.customer_id, c.customernumber\n")
                                        .append("from STOP s, routestop rs, routecontrol rc , customer_link c \n")
                                        .append("where s.routecontrol_id in (").append(getParams(routeList.size())).append(") ")
                                        .append("and s.routestop_id is not null\n")
                                        .append("and rs.routestop_id = s.routestop_id\n")
                                        .append("and rs.stoptype = ?\n")
                                        .append("and rc.routecontrol_id = s.routecontrol_id ")
                                        .append("and c.customer_link_id = rs.customer_id ")
                                        .append(allreadyCancel ? "and s.status <> ? " : "")
                                        .toString();
            
                stmt = con.prepareStatement(sqlStatement);
                Iterator it = routeList.iterator();
                RouteControl rc;
                int i = 1;                
                while(it.hasNext()){
                    rc =(RouteControl)it.next();
                    stmt.setLong(i++, rc.getID());
                }
                // i continues after the route control ids, so the stop type binds to the
                // placeholder after the in-list.
                stmt.setInt(i++, 1); // stop type
                if (allreadyCancel)
                    stmt.setInt(i++, 1); // excluded status
                int idx = 1;
                Stop stop;
                for(rs=stmt.executeQuery(); rs.next();){
                    idx = 1;
                    stop = new Stop(rs.getLong(idx++));
                    stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                    stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                    stop.setCustomer(new Customer(rs.getLong(idx++)));
                    stop.getCustomer().setNumber(rs.getLong(idx++));
                    all.add(stop);
                }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return all;
    }
    
    @Override
    public RouteStop getRouteStopForReturnRoute(Transaction trans, RouteStop routeStop) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
                // A stop is found only if the customer has no stop with a different stop number on
                // the given route, and only if the found stop's route differs from its return
                // route.
                sqlStatement =  "select rs.routestop_id, rs.stopnumber, r.route_id, r.routenumber \n" +
                                "from routestop rs , route r \n" +
                                "where rs.returnroute_id = ?\n" +
                                "and rs.customer_id = ? \n" +
                                "and r.route_id = rs.route_id and not exists\n" +
                                "(select 1\n" +
                                "from routestop rst\n" +
                                "where rst.customer_id = ?\n" +
                                "and rst.route_id = ? \n" +
                                "and rst.stopnumber <> ?) \n" +
                                "and rs.route_id <> rs.returnroute_id";
              
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // The route id is bound twice: first as the return route of the stop searched for,
                // then as the route in the not-exists check.
                stmt.setLong(idx++, routeStop.getRoute().getID()); // return route
                stmt.setLong(idx++, routeStop.getCustomer().getID()); 
                stmt.setLong(idx++, routeStop.getCustomer().getID());
                stmt.setLong(idx++, routeStop.getRoute().getID()); 
                stmt.setLong(idx++, routeStop.getStopNumber());
                rs = stmt.executeQuery();
               
                RouteStop rStop = null;
                idx = 1;
                if (rs.next()) {
                    rStop = new RouteStop(rs.getLong(idx++));
                    rStop.setStopNumber(rs.getInt(idx++));
                    rStop.setRoute(new Route(rs.getLong(idx++)));
                    rStop.getRoute().setRouteNumber(rs.getInt(idx++));  
                    this.loadInfo(trans, rStop);
                    return rStop;
                }   
                
        }
        catch(Exception ex){
            // Errors here are only logged, and the method then returns null, the same as when
            // nothing is found.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");            
        }
        finally{
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
       return null;        
    }
    
    @Override
    public boolean checkIfExistsRouteStop(Transaction trans, int stopNumber, Date dateActive, long routeID) throws ServerArchipelException {
        // -1 disables the customer filter and the driving day filter.
        return checkIfExistsRouteStop( trans,  stopNumber,  dateActive, routeID, -1L, -1);                 
    }
    
    @Override
    public boolean checkIfExistsRouteStop(Transaction trans, int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try{        
            // Each filter is added only when its argument is set (-1 or null means unset). The
            // bind block below must add values in the same order: stop number, route, customer,
            // day, then the date three times.
            String sqlStatement = "select rs.stopnumber\n" +
"  from routestop rs \n" + (dayno > -1 ? ",  route r, customerdeliveryscheme cds , deliveryschemesperstop dss" : " ") +
" where 1 = 1 " + (stopNumber > -1 ? (" and rs.stopnumber = ?  \n") : "") +
                    (routeID > -1 ? (" and  rs.route_id = ?   \n") : "") +
                    ((customerID > -1) ? (" and rs.customer_id = ?   \n ") : " ") +
                    (dayno > -1 ? (" and rs.route_id = r.route_id \n" +
"   and r.drivingday_id = ? and cds.customer_id = rs.customer_id \n" +
"   and cds.active = 'Y' \n" +
"   and cds.day_id = r.drivingday_id " +
"   and dss.routestop_id = rs.routestop_id " +
"   and dss.customer_id=rs.customer_id " +
"   and dss.deliveryscheme_id = cds.deliveryscheme_id " +
"   and dss.day_id = r.drivingday_id " ): " ") +
(dateActive != null ? " and  ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ?)) " : "") ;
           
                stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if(stopNumber > -1){
                stmt.setInt(idx++, stopNumber);
            }
            if(routeID > -1){
                stmt.setLong(idx++, routeID);
            }
            if(customerID > -1){
                stmt.setLong(idx++, customerID);
            }
            if(dayno > -1){
                stmt.setInt(idx++, dayno);
            }
            if(dateActive != null){
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }
            // Existence is all that is needed, so reading stops at the first row.
            for (rs = stmt.executeQuery(); rs.next();) { 
                existsRS = true;break;
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return existsRS;
    }
    
    @Override
     public void inactivateRouteStop(Transaction trans, long routeStopID) throws ServerArchipelException {
         // A null date is passed on to the three-argument overload.
         inactivateRouteStop(trans, routeStopID, null);
     }
    
}
