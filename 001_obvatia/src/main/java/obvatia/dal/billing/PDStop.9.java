package obvatia.dal.billing;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    
    private IPDRoute pdRoute;

    /**
     * Returns the stop (status 2) that was moved to the given stop, together with its route control.
     */
    public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(Transaction trans, long stopID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;

        try {
            String sqlStatement =
                "select rc.routecontrol_id, rc.drivingdate, \n" +
                "       rc.route_id, r.routenumber, r.description, \n" +
                "       st.stop_id, st.stopnumber, st.customer_link_id, st.status, \n" +
                "       st.routestop_id, st.deliverypoint_id \n" +
                "from routecontrol rc, route r, \n" +
                "     stop st where rc.route_id = r.route_id \n" +
                "      and rc.routecontrol_id = st.routecontrol_id \n" +
                "      and st.movedtostop_id = ? \n" +
                "      and st.status = 2 ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // -1 stays the value only until the first route stop column is read. It never reaches
            // the returned stop.
            long id = -1;

            stmt.setLong(idx++, stopID);
            rs = stmt.executeQuery();

            RouteControl rc = null;
            // Every matching row overwrites the previous one, so when several stops were moved to
            // the same stop, only the last row read is returned.
            while (rs.next()) {
                idx = 1;

                // Columns are read strictly by position through idx, so this sequence must follow
                // the select list exactly.
                rc = new RouteControl(rs.getLong(idx++)); // ID
                rc.setDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                stop = new Stop(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));

                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.setStatus(rs.getInt(idx++));

                // A null routestop_id leaves the route stop unset. The delivery point is then
                // skipped as well, even if the row has one.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(id));
                    id = rs.getLong(idx++);

                    if (!rs.wasNull()) {
                        stop.setDeliveryPoint(new DeliveryPoint(id));
                    } else {
                        stop.setDeliveryPoint(null);
                    }
                } else {
                    stop.setRouteStop(null);
                    // Skip the deliverypoint_id column so idx stays aligned with the select list
                    // when the route stop is null.
                    idx++;
                }

                stop.setRouteControl(rc);
            }
        } catch (Exception e) {
            // Errors go to the shared server handler instead of propagating, so a failure returns
            // whatever stop was built so far, possibly null or partly filled.
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return stop;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return stop;
    }


    /**
     * Navigates through a RouteControl to find a stop with given parameters. The
     * caller is responsible for making sure they are correct and valid.
     * @param trans 
     * @param routeId
     * @param date
     * @param customerId
     * @param deliveryPointId
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getActiveStop(Transaction trans, long routeId, Date date,
            long customerId, long deliveryPointId) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long id = -1;
        try {
            // With a positive delivery point, a stop without a delivery point also matches. With
            // zero or a negative value, only stops without one match.
            String sqlStatement =
                "SELECT s.stop_id \n" +
                "FROM routecontrol rc, STOP s WHERE rc.route_id = ? \n" +
                "      AND rc.drivingdate = ? \n" +
                "      AND rc.routecontrol_id = s.routecontrol_id \n" +
                "      AND s.customer_link_id = ? \n" +
                (deliveryPointId > 0 ? "      AND (s.deliverypoint_id IS NULL OR s.deliverypoint_id = ?) \n" : "      AND s.deliverypoint_id IS NULL \n") +
                "      AND (s.status = ? OR s.status = ? OR s.status = ?) ";

            stmt = con.prepareStatement(sqlStatement);
                        
            int idx = 1;
            stmt.setLong(idx++, routeId);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerId);
            // This placeholder exists only in the delivery point branch of the SQL, so this
            // condition must match the one that builds the statement, or every later parameter
            // shifts by one.
            if (deliveryPointId > 0) {
                stmt.setLong(idx++, deliveryPointId);
            }
            // These three fill the status IN-list. The order does not matter because they are
            // ORed.
            stmt.setInt(idx++, 3);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 2);

            rs = stmt.executeQuery();

            // Only the first row is used, and the query has no ORDER BY, so with several matches
            // the row picked depends on the database. No match returns -1.
            if (rs.next()) {
                id = rs.getLong(1); // Assuming that the query will return 1 row max
            }
        } catch (Exception ex) {
            // On any error the handler is called and -1 is returned, which callers cannot tell
            // apart from "no stop found".
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return id;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return id;
    }


    /**
     * Return the stop for customer-deliverypoint on given route, or create one if not existent yet.
     * @param trans
     * @param routeControlID
     * @param customerID
     * @param deliveryPointID
     * @param contactPersonID
     * @param deliveryFee
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public Stop getStopForCustomerForRoute(Transaction trans, long routeControlID, long customerID, long deliveryPointID, long contactPersonID, int deliveryFee) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Stop stop = null;
        try {
            // find stop for customer
            String sqlStatement =
                    "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER from STOP S " +
                    "where S.ROUTECONTROL_ID = ? " +
                    "and S.STATUS <> 1 " +
                    "and  S.STATUS <> 2 " +
                    "and  S.CUSTOMER_LINK_ID = ? " +
                    "and  (nvl(S.DELIVERYPOINT_ID, 0) = 0 or  S.DELIVERYPOINT_ID = ? ) " +
                    "order by S.STOPNUMBER asc";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound by fixed position: route control, customer, delivery point.
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();
            //create new stop if needed
            if( !rs.next()){
                //create new stop
                stop = new Stop();
                stop.setRouteControl(new RouteControl(routeControlID));
                stop.setRouteStop(null);
                stop.setCustomer(new Customer(customerID));
                stop.setStopNumber(0);
                stop.setTravelMinutes(0);
                stop.setVisitMinutes(0);
                stop.setStatus(0);
                stop.setDeliveryFee(deliveryFee);
                // Zero or a negative ID means "none" and is stored as a null reference rather than
                // an ID of 0.
                if(deliveryPointID > 0){
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                }else{
                    stop.setDeliveryPoint(null);
                }
                if(contactPersonID > 0){
                   stop.setContactPerson(new ContactPerson(contactPersonID));
                }else{
                    stop.setContactPerson(null);
                }

                stop.setStopType(4);
                // The ID returned by create is copied into the stop, so callers get an ID for both
                // new and existing stops.
                stop.setID(this.create(trans, stop));
            }else{
                // An existing stop is returned with only ID, route control and stop number filled.
                // Its customer, delivery point and fee are not loaded.
                stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt( 3));
            }
        } catch (Exception ex) {
            // On error this returns null rather than a partially built stop.
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
       
        return stop;
    }



    /**
     * Returns the most recent Person Identification Signature linked to given deliveryPoint.
     * If this Person Identification Signature isn't found it will search to a Person Identification Signature
     * linked tot the customer.
     *
     * @param deliveryPointID
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(Transaction trans, long deliveryPointID, long customerID) throws ServerArchipelException {
        // Delegates with arrivalTimeFilled false, so stops without an arrival time are included.
        return getMostRecentDelivSignature(trans, deliveryPointID, customerID, false);
    }


    /**
     * Returns the most recent Person Identification Signature linked to given deliveryPoint.
     * If this Person Identification Signature isn't found it will search to a Person Identification Signature
     * linked tot the customer.
     *
     * @param trans
     * @param deliveryPointID
     * @param customerID
     * @param arrivalTimeFilled
     * @return
     * @throws ServerArchipelException 
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(Transaction trans,
            long deliveryPointID, long customerID, boolean arrivalTimeFilled) 
            throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        DeliverySignature deliverySignature = null;

        try {
            String sqlStatement =
                "  select ds.personidentification, " +
                "         ds.systemuser_id, " +
                "         ds.timestamp, " +
                "         ds.gpstime, " +
                "         ds.gpswidth, " +
                "         ds.gpslength " +
                "    from deliverysignature ds, stop s " +
                "   where ds.stop_id = s.stop_id " +
                "     and s.deliverypoint_id = ? " +
                "     and ds.gpswidth is not null " +
                "     and ds.gpslength is not null " +
                (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") +
                "   order by ds.stop_id desc ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliveryPointID);
            rs = stmt.executeQuery();
            // found records that the first query already advanced to a row, so that row is read
            // without calling next() again.
            boolean found = true;

            if (!rs.next()) {
                // Closes the first result set and statement before both variables are reassigned.
                // The finally block only closes the last pair.
                DbUtils.close(rs, stmt);

                sqlStatement =
                    "  select ds.personidentification, " +
                    "         ds.systemuser_id, " +
                    "         ds.timestamp, " +
                    "         ds.gpstime, " +
                    "         ds.gpswidth, " +
                    "         ds.gpslength " +
                    "    from deliverysignature ds, stop s " +
                    "   where ds.stop_id = s.stop_id " +
                    "     and nvl(s.deliverypoint_id, 0) = 0 " +
                    "     and s.customer_link_id = ? " +
                    "     and ds.gpswidth is not null " +
                    "     and ds.gpslength is not null " +
                    (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") +
                    "   order by ds.stop_id desc ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();
                found = false;
            }

            // Short-circuit order matters: next() is called only on the fallback result set,
            // because the first one is already positioned on its row.
            if (found || rs.next()) {
                deliverySignature = new DeliverySignature();
                int idx = 1;

                // Columns are read by position in the select order shared by both queries, so the
                // two select lists must stay identical.
                deliverySignature.setPersonIdentification(rs.getString(idx++));
                deliverySignature.setSystemUserID(rs.getLong(idx++));
                deliverySignature.setTimestamp(rs.getTimestamp(idx++));

                deliverySignature.setGpsTime(rs.getString(idx++));
                deliverySignature.setGpsWidth(rs.getString(idx++));
                deliverySignature.setGpsLength(rs.getString(idx++));
            }

            // Returns null when neither query finds a row.
            return deliverySignature;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Recalculates the visit and travel minutes of the stops of the route control
     * that do not have status 1 or 2.
     */
    public void updateVisitAndTranvelMinutesForRC(Transaction trans, long rcID) throws Exception{
        PreparedStatement stmt = null;
        Connection con = trans.getConnection();

        try{
            String sqlStatement =
                    "update stop s " +
                    "   set s.visitminutes  = trunc(coalesce(s.departuretime - s.arrivaltime, 0) * 24 * 60), " +
                    "       s.travelminutes = trunc(24 * 60 * coalesce(s.arrivaltime - coalesce( " +
                    "                                  (select max(s2.departuretime) " +
                    "                                     from stop s2 " +
                    "                                    where s2.routecontrol_id = s.routecontrol_id " +
                    "                                      and s2.status <> ? " +
                    "                                      and s2.status <> ? " +
                    "                                      and s2.arrivaltime < s.arrivaltime), " +
                    "                                  (select rc.starttime " +
                    "                                     from routecontrol rc " +
                    "                                    where rc.routecontrol_id = s.routecontrol_id)), 0)) " +
                    "  where s.routecontrol_id = ? " +
                    "    and s.status <> ? " +
                    "    and s.status <> ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // The first two status parameters belong to the subquery, the last three to the outer
            // WHERE. The order must match the placeholders.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);

            stmt.setLong(idx++, rcID);
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);
            
            stmt.execute();
      }finally{
          DbUtils.close(stmt);
      }
    }



  /**
   * Get all stops that are active for the routeControl.
   * Needed extra information are also added.
   *
   * @param trans : transaction with the connection to the DB with the information.
   * @param routeControl	: object to which the stops belong.
   */
  public ArrayList getStopDeliveryNotesForExportPDS(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList allStops = null;
      
      // Packing notes with either of these two statuses are excluded by the last two placeholders.
      long pnCancelledID = AppServer.getInstance().getStatusID("PN", "40", this.getSession().getLocale());
      long pnCompletedID = AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale());
      Route route = new Route(routeControl.getRoute().getID());
     
      // The route is loaded to obtain its plant, which the signature subquery needs.
      pdRoute.load(trans, route);
      try {
          String sqlStatement =
                  "select pn.packingnote_id, " +
                  "				pn.notenumber, " +
                  "        s.routecontrol_id, " +
                  "        s.stopnumber, " +
                  "        c.customernumber, " +
                  "        dp.code, " +
                  "        c.name, " +
                  "        c.extraname1, " +
                  "        (select dip2.description " +
                  "           from distributionpoint dip2 " +
                  "         where dip2.distributionpoint_id = pn.distributionpoint_id), " +
                  "				coalesce(a.street, va.street), " +
                  "        coalesce(a.zipcode, va.zipcode), " +
                  "        coalesce(a.city, va.city), " +
                  "        c.phoneno, " +
                  "        ( " +
                  "         select ds.personidentification " +
                  "           from deliverysignature ds " +
                  "          where ds.stop_id = coalesce(( " +
                  "                                         select max(s2.stop_id) " +
                  "                                          from stop s2, deliverysignature ds2 " +
                  "                                         where ds2.stop_id = s2.stop_id " +
                  "                                           and s2.routestop_id = s.routestop_id" +
                  "                                      ),  " +
                  "                                      ( " +
                  "                                        select max(s2.stop_id) " +
                  "                                          from stop s2, deliverysignature ds2, " +
                  "                                               routestop rs2, route r2 " +
                  "                                         where ds2.stop_id = s2.stop_id \n" +
                  "                                           and s2.routestop_id = rs2.routestop_id " +
                  "                                           and rs2.route_id = r2.route_id " +
                  "                                           and s2.deliverypoint_id = dp.deliverypoint_id " +
                  "                                           and r2.drivingday_id = ? " +
                  "                                           and r2.plant_id = ?),\n" +
                  "										-1)" +
                  "       )," +
                  "       (       select d.customernumber " +
                  "          from customer d " +
                  "         where d.customer_id = c.debtor_id" +
                  "       )," +
                  "       dpoh.starttime, " +
                  "       dp.breakstarttime, " +
                  "       dp.breakendtime, " +
                  "       dpoh.endtime, " +
                  "       s.routelistinstructions, " +
                  "        (select dip2.driverinstruction " +
                  "           from distributionpoint dip2" +
                  "          where dip2.distributionpoint_id = pn.distributionpoint_id)," +
                  "       (select bu.code" +
                  "          from businessunit bu" +
                  "         where bu.businessunit_id = pn.processbusinessunit_id" +
                  "       )," +
                  "       case when exists( " +
                  "            select 1 " +
                  "              from productlistpercustomer plpc, product p " +
                  "             where plpc.customer_id = c.customer_id" +
                  "               and plpc.product_id = p.product_id" +
                  "               and p.mountingproduct = 'Y'" +
                  "       ) then 'Y' else 'N' end," +
                  "       rs.stoptype," +
                  "       c.signaturerequired" +
                  "  from stop                         s" +
                  "       left outer join routestop rs on rs.routestop_id = s.routestop_id," +
                  "       packingnote                   pn," +
                  "       customer                      c," +
                  "       deliverypoint                 dp" +
                  "       left outer join deliverypointopeninghour dpoh on dpoh.deliverypoint_id = dp.deliverypoint_id" +
                  "                                                    and dpoh.day_id = ?" +
                  "       left outer join address a on a.address_id = dp.deliveryaddress_id," +
                  "				address                       va where s.routecontrol_id = ?" +
                  "   and s.status <> 1" +
                  "   and s.status <> 2" +
                  "   and pn.stop_id = s.stop_id" +
                  "   and s.customer_link_id = c.customer_id" +
                  "   and dp.deliverypoint_id =" +
                  "       coalesce(s.deliverypoint_id," +
                  "                (select min(dp2.deliverypoint_id)" +
                  "                   from deliverypoint dp2" +
                  "                  where dp2.active = 'Y'" +
                  "                    and dp2.customer_id = s.customer_link_id" +
                  "                    and dp2.code =" +
                  "                          (select min(dp3.code)" +
                  "                             from deliverypoint dp3" +
                  "                            where dp3.active = 'Y'" +
                  "                              and dp3.customer_id = s.customer_link_id)" +
                  "                )" +
                  "       )" +
                  "   and va.address_id = c.visitaddress_id" +
                  "   and pn.status_id <> ?" +
                  "   and pn.status_id <> ?" +
                  " order by pn.packingnote_id ";
          stmt = con.prepareStatement(sqlStatement);

          int param = 1;

          // The driving day ID is bound twice, first for r2.drivingday_id and then for
          // dpoh.day_id, following the order of the placeholders in the SQL.
          stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
          stmt.setLong(param++, route.getPlant().getID());
          stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
          stmt.setLong(param++, routeControl.getID());
          stmt.setLong(param++, pnCancelledID);
          stmt.setLong(param++, pnCompletedID);
          rs = stmt.executeQuery();

          allStops = new ArrayList<>();

          while (rs.next()) {
              Stop stop = new Stop();
              RouteStop routeStop = new RouteStop();
              DeliveryPoint dp = new DeliveryPoint();

              stop.setRouteStop(routeStop);
              stop.setCustomer(new Customer());
              stop.getCustomer().setVisitAddress(new Address());
              routeStop.setDeliveryPoint(dp);

              // Values are read strictly by position in the select list, and several land in
              // setters whose names differ from the column. Reordering either side changes what
              // ends up in each field.
              int idx = 1;
              stop.getRouteStop().setID(rs.getLong(idx++));
              stop.setID( rs.getLong(idx++));
              stop.setSystemUserID(rs.getLong(idx++));
              stop.setStopNumber( rs.getInt(idx++)); // STOP NUMBER
              stop.getCustomer().setNumber( rs.getLong(idx++)); // CUSTOMERNR
              dp.setCode( rs.getString(idx++)); // DPCODE
              stop.getCustomer().setName( rs.getString(idx++)); // NAME
              stop.getCustomer().setExtraname1( rs.getString(idx++)); // EXTRANAAM1
              stop.getCustomer().setExtraname2(rs.getString(idx++)); // DISTR POINT DESC
              stop.getCustomer().getVisitAddress().setStreet( rs.getString(idx++)); // Street---------------------------------
              stop.getCustomer().getVisitAddress().setZipCodeNotNull( rs.getString(idx++)); // Zipcode------------------------------
              stop.getCustomer().getVisitAddress().setCity( rs.getString(idx++)); // City--------------------------------------
              stop.getCustomer().setPhoneNo (rs.getString(idx++)); // PHONENO
              stop.getCustomer().setEMail (rs.getString(idx++)); // PERSON IDENTIFICATION
              stop.getCustomer().setBillToCustomer (rs.getString(idx++));
              stop.setArrivalTime( rs.getTime(idx++));
              dp.setBreakStartTime( rs.getTime(idx++));
              dp.setBreakEndTime( rs.getTime(idx++));
              stop.setDepartureTime( rs.getTime(idx++));
              //replace all newlines with a space
              String ax = rs.getString(idx++);
              // Newlines are replaced by spaces, and a null becomes an empty string.
              stop.setRouteListInstructions( ax != null ? ax.replaceAll("\n", " ") : "");
              ax = rs.getString(idx++);
              stop.getCustomer().setSoldToCustomer (ax != null ? ax.replaceAll("\n", " ") : "");
              stop.setContainerNumber( rs.getString(idx++));
              // The CASE always yields Y or N, so this string is never null.
              stop.setHasContact( rs.getString(idx++).equalsIgnoreCase("Y"));
              stop.getRouteStop().setStopType (rs.getInt(idx++));
              // signaturerequired is read as-is, so a null value would fail here and end the loop
              // through the catch.
              stop.getCustomer().setSignatureRequired (rs.getString(idx++).equalsIgnoreCase("Y"));

              allStops.add(stop);
          }
      } catch (Exception e) {
          obvatia.exceptions.ExceptionHandlerServer.handle(e);
          // On error the stops collected so far are returned. The result is null if the failure
          // happened before the list was created.
          return allStops;
      } finally {
          DbUtils.close(rs, stmt);
      }

      return allStops;
  }
  
    /*
    * Sets the routestop_id of all stops from a fromRoute to null for
    * the given routestop id.
    */
   public void updateStopForMovedRouteStop(Transaction trans, long fromRouteStopID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;

       try {
           String sqlStatement =
               " update stop " +
               "   set routestop_id = null, " +
               "       systemuser_id = ?, " +
               "       timestamp = ? " +
               " where routestop_id = ? ";

           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           // Every detached stop is stamped with the current session user and the current time.
           stmt.setLong(i++, getSession().getSysUserProfile().getID ());
           stmt.setTimestamp (i++, new Timestamp (System.currentTimeMillis ()));
           stmt.setLong (i++, fromRouteStopID);

           // All stops pointing at the route stop are detached. Zero rows updated is not treated
           // as an error.
           stmt.executeUpdate();

       } catch (Exception e) {
           obvatia.exceptions.ExceptionHandlerServer.handle(e);
           return;
       } finally {
           DbUtils.close(stmt);
       }
    }
   /**
    * Sets the e-mail status of the count usage report for all stops of the route control,
    * depending on the e-mail setting of the delivery point or, for stops without one,
    * of the customer.
    * @param trans 
    * @param routeControlID
    * @throws obvatia.exceptions.ServerArchipelException 
    */
   
   @Override
   public void updateEmailStatusForStops(Transaction trans, long routeControlID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
      
       try {
           // The delivery point setting takes priority when the stop has one. Otherwise the
           // customer setting applies. N maps to 0 and Y to 1.
           String sqlStatement = "UPDATE stop s\n" +
"   SET s.emailstatuscntusagerpt = CASE\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = N*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND dp.cntusagereporttoemail = 'N') THEN\n" +
"                                     ?\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = Y*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND dp.cntusagereporttoemail = 'Y') THEN\n" +
"                                     ?\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = N*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                            LEFT OUTER JOIN customer c\n" +
"                                              ON c.customer_id =\n" +
"                                                 st.customer_link_id\n" +
"                                           WHERE st.deliverypoint_id IS NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND c.cntusagereporttoemail = 'N') THEN\n" +
"                                     ?\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = Y*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                            LEFT OUTER JOIN customer c\n" +
"                                              ON c.customer_id =\n" +
"                                                 st.customer_link_id\n" +
"                                           WHERE st.deliverypoint_id IS NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND c.cntusagereporttoemail = 'Y') THEN\n" +
"                                     ?\n" +
"                                  END\n" +
" WHERE s.routecontrol_id = ?" ;
           
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           // Bound in CASE order: delivery point N, delivery point Y, customer N, customer Y, then
           // the route control.
           stmt.setLong(idx++, 0L);
           stmt.setLong(idx++, 1L);
           stmt.setLong(idx++, 0L);
           stmt.setLong(idx++, 1L);
           stmt.setLong (idx++, routeControlID);

           stmt.executeUpdate();

       } catch (Exception e) {
           obvatia.exceptions.ExceptionHandlerServer.handle(e);
           return;
       } finally {
           DbUtils.close(stmt);
       }
    }
   /**
    * Sets the e-mail status of the count usage report of each stop of the route control:
    * 1 for a stop with a reason code filled in, otherwise 0.
    * @param trans
    * @param routeControlID
    * @throws ServerArchipelException 
    */
   public void updateAllStopsWithReasonCode(Transaction trans, long routeControlID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
      
       try {
           // Every stop of the route control is overwritten, with 1 when a reason code is present
           // and 0 otherwise.
           String sqlStatement = "UPDATE stop s\n" +
"   SET s.emailstatuscntusagerpt = CASE\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                           WHERE s.stop_id = st.stop_id\n" +
"                                             AND st.reasoncode_id IS NOT NULL) THEN\n" +
"                                     ?\n" +
"                                    ELSE\n" +
"                                     ?\n" +
"                                  END\n" +
"\n" +
" WHERE s.routecontrol_id = ?";
           
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           // 1 goes to the reason code branch and 0 to ELSE, bound in placeholder order.
           stmt.setLong(idx++, 1L);
           stmt.setLong(idx++, 0L);
           stmt.setLong (idx++, routeControlID);

           stmt.executeUpdate();

       } catch (Exception e) {
           obvatia.exceptions.ExceptionHandlerServer.handle(e);
           return;
       } finally {
           DbUtils.close(stmt);
       }
   }
}
