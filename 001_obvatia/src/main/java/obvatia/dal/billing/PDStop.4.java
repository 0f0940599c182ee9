package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Stop Persistence Delegate.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop  {
   
    private IPDRouteStop pdRouteStop;
   
    private IPDStraightEvenReturn pdStraightEvenReturn;
    
    private IPDCustomer pdCustomer;
    
    private IPDDeliveryPoint pdDeliveryPoint;
    
    private IPDContactPerson pdContactPerson;
    
    private IPDPackingNote pdPackingNote;
    
    private IPDClientDeliveryNote pdClientDeliveryNote;
    
    @Override
    public void loadInfo(final Connection conn, PreparedStatement stmt, Stop po) throws Exception  {                        
        ResultSet rs = null;
      
        boolean hasBagTag = hasBagTag();            
        try  {
            if(hasBagTag)  {
                final String LOAD_BAGTAG = ""
                    + "select "
                        + "A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime  "
                        + ", A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp  "
                        + ", A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate, A.inscanStartDate, A.services"
                        + ", A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt "
                        + ", A.UNLOADINGSTATUS, A.SORTINGSTATUS"
                        + ", (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID ), (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') ), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)"
                        + " from STOP A"
                        + " where stop_id = ? "; 
                    
                // When the bag tag module is present, the caller's statement is closed and
                // replaced by one that adds the unloading and sorting status and six bag count
                // subqueries. The finally block closes whichever statement ends up in use.
                if(stmt != null)
                    stmt.close();
                stmt = conn.prepareStatement(LOAD_BAGTAG);
            }
        
            int  index = 1;
            Stop stop = (Stop)po;

            // The only parameter is the stop id. The index increment here has no effect, because
            // the index is reset before the columns are read.
            stmt.setLong(1, stop.getID());index++;

            rs = stmt.executeQuery();
            // A missing row is reported as NO_DATA_FOUND instead of leaving the stop half filled.
            if(!rs.next())
                 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);   

            // Column 1 of the query is stop_id, which is not read back, so reading starts at
            // column 2. Every read below must follow the SELECT column order exactly, because each
            // one advances the shared index.
            index = 2;
          
            long id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setRouteControl(null);
            else
                stop.setRouteControl(new RouteControl(id));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setRouteStop(null);
            else
                stop.setRouteStop(new RouteStop(id));

            id  = rs.getLong(index++);
            if (rs.wasNull())
                stop.setCustomer(null);
            else
                stop.setCustomer(new Customer(id));

            stop.setStopNumber(rs.getInt(index++));
            stop.setArrivalTime(rs.getTime(index++));
            stop.setDepartureTime(rs.getTime(index++));
            stop.setTravelMinutes(rs.getInt(index++));
            stop.setVisitMinutes(rs.getInt(index++));
            stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
            stop.setSystemUserID(rs.getLong(index++));

            stop.setTimestamp(rs.getTimestamp(index++));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setMoveToStop(null);
            else
                stop.setMoveToStop(new Stop(id));

            stop.setStatus(rs.getInt(index++));
            stop.setDeliveryFee(rs.getInt(index++));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setReasonCode(null);
            else
                stop.setReasonCode(new ReasonCode(id));

            stop.setContainerNumber(rs.getString(index++));
            stop.setSoilCountStartDate(rs.getTimestamp(index++));
            stop.setInscanStartDate(rs.getTimestamp(index++));
            stop.setServices(rs.getInt(index++));
                            
            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setDeliveryPoint(null);
            else
                stop.setDeliveryPoint(new DeliveryPoint(id));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setContactPerson(null);
            else
                stop.setContactPerson(new ContactPerson(id));

            stop.setStopType(rs.getInt(index++));            
            stop.setScrutinyStatus(rs.getInt(index++));
            stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
        
            String pdfDocCntRpt = rs.getString(index++);
            // A NULL column leaves the stop's current value untouched instead of clearing it.
            if(!rs.wasNull())
                stop.setPdfDocCntRpt(pdfDocCntRpt );
            
            // These columns exist only in the bag tag query. They come after PDFDOCCNTRPT in this
            // order: unloading status, sorting status, then the six counts in the order their
            // subqueries appear. Reading them without the bag tag query would run past the last
            // column.
            if(hasBagTag)  {
                stop.setUnloadingStatus(rs.getInt(index++));
                stop.setSortingStatusBag(rs.getInt(index++));
                
                stop.setNoOfBagsGenerated(rs.getInt(index++));
                stop.setNoOfBagsProcessed(rs.getInt(index++));
                // The derived count is computed from the two values just read. For example, 10
                // bags generated and 7 processed gives 3 not processed.
                stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
                
                stop.setNoOfBagsReceived(rs.getInt(index++));
                stop.setNoOfBagsSorted(rs.getInt(index++));
                // For example, 12 bags received and 9 sorted gives 3 to sort.
                stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
                
                stop.setNoOfBagsToBeReturned(rs.getInt(index++));                
                stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
                stop.setNoOfBagsToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
            }
        }
        finally  {
            try  {
                // Failures while closing are only logged, so they do not replace an exception
                // already thrown from the try block.
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)  {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }
    }
    
    @Override
    public void loadDetails(final Transaction trans, Stop po) throws ServerArchipelException  {            
        Stop stop = (Stop)po;
          
        // The moved-to stop is only a reference holding an id until its own info is loaded here.
        if(stop.getMoveToStop() != null)
            loadInfo(trans, stop.getMoveToStop());    
        stop.setMoveOutStop(getMoveOutStop(trans, stop.getID()));
        // The customer is loaded without a null check, so a stop must have a customer before this
        // is called.
        pdCustomer.loadCustomerShortInfo(trans, stop.getCustomer());
        if(stop.getDeliveryPoint() != null)
            pdDeliveryPoint.loadInfo(trans, stop.getDeliveryPoint());
        if(stop.getContactPerson() != null)
            pdContactPerson.loadInfo(trans, stop.getContactPerson());
    }    
    
    /**
     * Parameter order is shared by INSERT and UPDATE. On create the new id is bound first. On
     * store the id is bound last, for the WHERE clause. The column values in between must match
     * the statement's column order. The method returns 0 on store.
     */
    public long createOrStore(final Connection conn, final PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception  {
    
        long id = 0;
        int index = 1;
        Stop  stop = (Stop)po;
        
        if (createOperation)  {                                
            // The id is taken from the table's id source before the insert and written back to the
            // object, so callers see it even before the insert commits.
            id = getTableNextID(conn, "STOP");
            stmt.setLong(index++, id);   
            po.setID(id);
            // On create, the container number always comes from the route stop, or is null. Any
            // value already set on the stop is discarded.
            if(stop.getRouteStop() != null && stop.getRouteStop().getContainerNumber()!= null)
                 stop.setContainerNumber(stop.getRouteStop().getContainerNumber());
            else
                stop.setContainerNumber(null);
        }
      
        if (stop.getRouteControl() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getRouteControl().getID());  
        }                    

        if (stop.getRouteStop() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getRouteStop().getID());  
        } 

        if (stop.getCustomer() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getCustomer().getID());  
        }     
        
        stmt.setInt(index++, stop.getStopNumber());
        stmt.setTime(index++, stop.getArrivalTime());
        stmt.setTime(index++, stop.getDepartureTime());
        stmt.setInt(index++, stop.getTravelMinutes());
        stmt.setInt(index++, stop.getVisitMinutes());
        if(stop.getRouteListInstructions() != null)
            stmt.setCharacterStream(index++, new StringReader(stop.getRouteListInstructions()), stop.getRouteListInstructions().length());
        else
            stmt.setNull(index++, Types.CLOB);
        stmt.setLong(index++, sysUserID);   
        // The row timestamp is always the current server time, not the stop's own timestamp.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
              
        if (stop.getMoveToStop() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getMoveToStop().getID());  
        }                
        
        stmt.setInt(index++, stop.getStatus());
        
        stmt.setInt(index++, stop.getDeliveryFee());

        if (stop.getReasonCode() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getReasonCode().getID());  
        }
        
        stmt.setString(index++, stop.getContainerNumber());
        stmt.setTimestamp(index++, stop.getSoilCountStartDate());
        
        stmt.setTimestamp(index++, stop.getInscanStartDate());
        stmt.setInt(index++, stop.getServices());
                
        if(stop.getDeliveryPoint() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, stop.getDeliveryPoint().getID());
        if(stop.getContactPerson() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, stop.getContactPerson().getID());

        stmt.setInt(index++, stop.getStopType() );        
        stmt.setInt(index++, stop.getScrutinyStatus());
        stmt.setInt(index++, stop.getEmailStatusCNTUsageRpt());
        if(stop.getPdfDocCntRpt() == null)
            stmt.setNull(index++, Types.VARCHAR);
        else
            stmt.setString(index++, stop.getPdfDocCntRpt());
           
        if (!createOperation)        
             stmt.setLong(index++, po.getID());  

        int rows = stmt.executeUpdate();
        // An update that touches no rows means the stop no longer exists, and it is reported as
        // NO_DATA_FOUND. An insert is not checked.
        if ((!createOperation) && (rows == 0))
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);  
        return id;
    }
    
    @Override
    public long create(final Connection conn, final PreparedStatement stmt, Stop po, long sysUserID) throws Exception  {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }
    
    @Override
    public void store(final Connection conn, final PreparedStatement stmt, Stop po, long sysUserID) throws Exception  {
        createOrStore(conn, stmt, po, sysUserID, false);
    }
    
  
    /**
     * Maps a property name to a column or expression for building queries. The result is only
     * valid inside a query that defines the aliases it uses: A, r, rc, povh, emp, rs. Unknown
     * names throw IllegalArgumentException. Matching is exact and case sensitive.
     */
    public String getDBColumnByProperty(String property) {
        
                
            if (property.equals("routeControl"))  {
                return "A.ROUTECONTROL_ID";
            }            
            if (property.equals("customer"))  {
                return "A.CUSTOMER_LINK_ID";
            }  
            if (property.equals("status"))  {
                return "A.STATUS";
            }     
            if (property.equals("routeStop"))  {
                return "A.ROUTESTOP_ID";
            }        
            if (property.equals("departureTime"))  {
                return "A.DEPARTURETIME";
            }  
            if (property.equals("routeListInstructions"))  {
                return "A.ROUTELISTINSTRUCTIONS";
            }  
            if (property.equals("arrivalTime"))  {
                return "A.ARRIVALTIME";
            } 
            if (property.equals("departureTime"))  {
                return "A.DEPARTURETIME";
            } 
            if (property.equals("visitMinutes"))  {
                return "A.VISITMINUTES";
            } 
            if (property.equals("soilcountstartdate"))  {
                return "A.SOILCOUNTSTARTDATE";
            }          
            if (property.equals("inscanStartDate"))  {
                return "A.INSCANSTARTDATE";
            }
            if (property.equals("stopNumber"))  {
                return "A.STOPNUMBER";
            }
            if (property.equals("routeNumber"))  {
                return "r.routenumber";
            }
            if (property.equals("routeDescription"))  {
                return "r.description";
            }
            if (property.equals("drivingDayDescription"))  {
                return "r.DRIVINGDAY_ID";
            }
            if (property.equals("drivingDate"))  {
                return "rc.drivingdate";
            }
            if (property.equals("reasoncodeDesc")) {
                // The description subselect depends on the current session language, so the SQL
                // text differs from one session to another.
                return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode", String.valueOf(getSession().getCurrentLanguage().getID()));
            }   
            if (property.equals("povhVisitDate")) {
                return "povh.visitdatetime";
            } 
            if (property.equals("povhBarcode")) {
                return "povh.barcode";
            } 
            if (property.equals("povhIsScanned")) {
                return " povh.scanned";
            } 
            if (property.equals("driverName")) {
                return "emp.name";
            }
            if (property.equals("routeStopType")) {
                return "rs.stoptype";
            }
            
            throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    /**
     * The result is cached per customer in the caller's map. Route and date are not part of the
     * key, so the map must only be shared within one route and driving date.
     */
    private boolean arePackingNotesForCustomerRouteDate(Transaction trans, long customerID, long routeID, Date drivingDate, HashMap<Long, Boolean> hmCustPN) throws ServerArchipelException{
        if (hmCustPN.containsKey(customerID)) {
            return hmCustPN.get(customerID);
        }
        else {
            boolean result = pdPackingNote.arePackingNotesForCustomerRouteDate(trans, customerID, routeID, drivingDate);
            hmCustPN.put(customerID, result);
            
            return result;
        }
    }
    
    @Override
    public void createStopsForRouteControl(Transaction trans, RouteControl rc) throws ServerArchipelException {

        try {
            // Builds the stops for one route control from its route stops. With the SCRUTINY
            // module, each stop is inserted at once and its notes are updated immediately. Without
            // it, stops are collected and inserted and updated in batches at the end.
            ArrayList<RouteStop> routestops = pdRouteStop.getRouteStopsForRouteControlCreation(trans, rc.getRoute().getID());            
            DeliverySchemeProcedures dsProcedures = new DeliverySchemeProcedures();            
            int intPICKUPSTREVENATTEMPSTOP = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
            boolean hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");
            
            ArrayList<Stop> stops = new ArrayList<>();
            // Per customer caches for this run, so a customer listed on several route stops is
            // only checked once.
            HashMap<Long, Boolean> listCustomersVisited = new HashMap<>();
            HashMap<Long, Boolean> customersHavePackingNotes = new HashMap<>();
            
            if (routestops != null) {
                Iterator<RouteStop> it = routestops.iterator();
                RouteStop rs = null;
                while (it.hasNext()) {
                    rs = it.next();

                    boolean isCustomerVisited = false;                                        
                    boolean isCustomerActive = rs.getCustomer().isActive();
                    // The result is true when the driving date is on or before the customer's
                    // inactive date. It only chooses the stop status: 0, or 4 when the driving
                    // date is past that date.
                    boolean isCustomerActiveForDrivingDate = ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getCustomer().getDateInactive()) <= 0;
                    long customerID = rs.getCustomer().getID();

                    if (isCustomerActive) {
                        if (listCustomersVisited.containsKey(customerID)) {
                            isCustomerVisited = listCustomersVisited.get(customerID);
                        }
                        else {
                            // If the visited check fails, it is logged, the customer counts as not
                            // visited, and nothing is cached, so the next route stop for that
                            // customer tries again.
                            try {
                                isCustomerVisited = dsProcedures.isCustomerVisited(trans, rc.getDrivingDate(), customerID, true);                                
                                listCustomersVisited.put(customerID, isCustomerVisited);   
                            }
                            catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to determine if customer is visited !!!");
                            }
                        }
                    }

                    // A regular stop needs all of the following: an active and visited customer, a
                    // driving date within the route stop's active window (active date inclusive,
                    // inactive date exclusive), a date in the stop's delivery scheme, and, for
                    // stop type 4 only, packing notes for that customer, route and date.
                    if (
                        isCustomerActive
                        && isCustomerVisited
                        && ABSUtil.compareSQLDates(rs.getActiveDate(), rc.getDrivingDate()) <= 0
                        && ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInactiveDate()) < 0
                        && dsProcedures.isDateInDelSchemeList(
                                        rc.getDrivingDate(),
                                        pdRouteStop.getDeliverySchemePerStop(trans, rs.getID())
                        )
                        && (rs.getStopType() != 4 || arePackingNotesForCustomerRouteDate(trans, customerID, rc.getRoute().getID(), rc.getDrivingDate(), customersHavePackingNotes))
                    ) {
                        Stop stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(rs.getStopNumber());
                        stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        // Route list instructions are copied only when the driving date falls
                        // within the instruction start and end dates, both inclusive.
                        if (ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsStartDate()) >= 0
                            && ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsEndDate()) <= 0) {
                            stop.setRouteListInstructions(rs.getRoutListInstructions());
                        }
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());
                        if (hasScrutiny) {
                            stop.setID(create(trans, stop));

                            // Without a delivery point, -1 is passed as the delivery point id.
                            pdPackingNote.updatePackingNotesForCustomerRouteDate(trans, customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(), rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            pdClientDeliveryNote.updateClientDeliveryNotesForCustomerRouteDate(trans, customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(), rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);                            
                        }
                        else {
                            // Only regular stops are marked as having contact. After the batch
                            // insert this flag decides which stops get their packing notes and
                            // client delivery notes updated.
                            stop.setHasContact(true);
                            stops.add(stop);
                        }
                    }                    
                    else {
                        //Straight even return stop                     
                        if (
                            (intPICKUPSTREVENATTEMPSTOP == 2 || intPICKUPSTREVENATTEMPSTOP == 3)
                            && (!isCustomerActive || !isCustomerVisited)
                            && pdStraightEvenReturn.existsRecordsInYearlyStop(trans, customerID, rc.getDrivingDate(), rs.getDeliveryPoint())
                        ) {
                            Stop stop = new Stop();
                            stop.setRouteControl(rc);
                            stop.setRouteStop(rs);
                            stop.setCustomer(new Customer(customerID));
                            stop.setStopNumber(rs.getStopNumber());
                            stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);

                            stop.setDeliveryPoint(rs.getDeliveryPoint());
                            stop.setContactPerson(rs.getContactPerson());
                            stop.setStopType(rs.getStopType());
                            if (hasScrutiny) {
                                stop.setID(create(trans, stop));
                            }
                            else {
                                stops.add(stop);
                            }
                        }
                    }
                }
                
                if (!hasScrutiny) {                    
                    // The batch insert must run before the filter below, because all collected
                    // stops are inserted, including straight even return stops.
                    batchInsertStops(trans, stops);
                    
                    // Removes the straight even return stops, so only regular stops have their
                    // notes updated.
                    stops.removeIf(p -> !p.isHasContact());                    
                    pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(trans, stops);                                                  
                    pdClientDeliveryNote.batchUpdateClientDeliveryNotesForCustomerRouteDate(trans, stops);                    
                }
            }
        } 
        catch (Exception e) {
            // Any failure, including one partway through the loop, is passed to the exception
            // handler. Stops already created in this transaction are not undone here.
            ExceptionHandlerServer.handle(e);
        }
    }    
        
    @Override
    public boolean existsActiveStop(final Transaction trans, long routeStopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Counts the stops for the route stop whose route control driving date is today or
            // later, using the server's current date.
            String sqlStatement = "select count(*) from STOP S, ROUTECONTROL RC"
                    + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
                    + " and S.ROUTESTOP_ID = ?"
                    + " and RC.DRIVINGDATE >= ? "; 
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            // A count query always returns one row, so this branch only guards against an
            // unexpected empty result.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            return rs.getInt(1) != 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler does not rethrow, in which case the answer is false.
        return false;
    }    
}
