package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    /**
     * This method is called after an object has been stored.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, Stop obj) 
    throws ServerArchipelException {

        // This runs after an existing stop is stored. The route control's scrutiny status is
        // recomputed only when the SCRUTINY module is installed.
        Stop stop = obj;

        // check if there is an extra module installed
        if (AppServer.getInstance().hasModule("SCRUTINY")) {

            // update the scrutiny status of the routecontrol
            this.updateRouteControlScrutinyStatus(trans,stop.getID());
        }
    }

    /**
     * This method is called after a new object has been created.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, Stop obj) 
    throws ServerArchipelException {

        // This is the same recomputation as after a store, so a newly created stop is counted at
        // once in its route control's scrutiny status.
        Stop stop = obj;

        // check if there is an extra module installed
        if (AppServer.getInstance().hasModule("SCRUTINY")) {

            // update the scrutiny status of the routecontrol
            this.updateRouteControlScrutinyStatus(trans,stop.getID());
        }
    }

    /**
     * Unlike the store and create hooks, this one does not check for the SCRUTINY module, so the
     * status update runs on every remove.
     */
    protected void actionsAfterRemovePO(Transaction trans, PersistentObject obj)
            throws ServerArchipelException {

        Stop stop = (Stop) obj;

        // update the scrutiny status of the routecontrol
        this.updateRouteControlScrutinyStatus(trans,stop.getID());
    }

    /**
     * After saving or removing a stop, update the scrutiny status of its route control
     * according to all the stops of that route control.
     *
     * @param trans transaction
     * @param stopID stop
     */
    private void updateRouteControlScrutinyStatus(Transaction trans,long stopID) throws ServerArchipelException {

        // The work is done on the caller's transaction connection, so the routecontrol update
        // commits or rolls back with the stop change that triggered it.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        try {

            // The self-join on routecontrol_id widens the check from the given stop to every stop
            // on the same route control. DISTINCT collapses the matches to that single route
            // control id, so at most one row comes back.
            String sqlStatement = "select distinct s1.routecontrol_id " +
                                  "from stop s1, stop s2  " +
                                  "where s1.routecontrol_id = s2.routecontrol_id  " +
                                  "and s2.stop_id = ? " +
                                  "and s1.scrutinystatus != ? " +
                                  "and s1.scrutinystatus != ? " +
                                  "and s1.status not in (?, ?) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The bind order must match the placeholders: the stop id, then the two scrutiny
            // status values to exclude, then the two stop status values to exclude.
            stmt.setLong(idx++,stopID);
            stmt.setInt(idx++,30);
            stmt.setInt(idx++,10);
            stmt.setInt(idx++,1);
            stmt.setInt(idx++,4);

            rs = stmt.executeQuery();

            // With no row, every stop on the route control either has one of the two excluded
            // scrutiny statuses or one of the two excluded stop statuses. The route control then
            // gets 30.
            if (!rs.next()) { // no stop of this route control is left to check

                // The route control is found again through the stop id, because the select
                // returned no row to read it from.
                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? " +
                               "where rc.routecontrol_id = (select s.routecontrol_id from stop s where s.stop_id = ?)";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 30);
                stmt2.setLong(2, stopID);
                stmt2.execute();

            } else {

                // At least one stop still qualifies, so the route control id can be taken from the
                // first row. Its status becomes 20.
                long rcId = rs.getLong(1);

                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = ?";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 20);
                stmt2.setLong(2, rcId);
                stmt2.execute();
            }
        }

        catch (Exception e) {
            // Errors are passed to the server handler rather than thrown straight from here. A
            // failed update therefore depends on that handler to reach the caller.
            ExceptionHandlerServer.handle(e);
        }

        finally {
            try {
                DbUtils.close(rs);
                // stmt2 is only prepared on one of the two branches, so it may be null here.
                if (stmt2 != null) stmt2.close();
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Deletes the stops of a customer on the route controls of the given routes
     * that have a driving date after the given date.
     *
     * @param trans transaction
     * @param today date after which the stops are deleted
     * @param customerID customer
     * @param routeIDs route stops whose routes are used
     * @throws ServerArchipelException
     */
    @Override
    public void deleteStopsForCustomer(Transaction trans, Date today, long customerID, ArrayList routeIDs) throws ServerArchipelException {

        // sanity test
        if (routeIDs==null || routeIDs.size()==0) return;

        // The list holds RouteStop objects, not bare ids. Each element is cast and its route is
        // read from it.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        Iterator it = routeIDs.iterator();
        RouteStop rs = null;
        Route route = null;

        try {

            // One delete runs per route. The customer's stops on that route's controls are removed
            // even if another route in the list shares nothing with it.
            while (it.hasNext()) {

                rs = (RouteStop) it.next();
                route = rs.getRoute();
                // A RouteStop with no route is skipped rather than failing the whole batch.
                if (route == null)
                    continue;

                // The comparison is strictly greater than, so route controls driven on the given
                // date itself keep their stops. Only later dates are cleared.
                sqlStatement = "delete from STOP s \n" +
                               "where s.routecontrol_id in (select rc.routecontrol_id\n" +
                               "                         from routecontrol rc\n" +
                               "                         where rc.route_id = ? \n" +
                               "                         and rc.drivingdate > ?)\n" +
                               "and s.customer_link_id = ?";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, route.getID());
                stmt.setDate(2, today);
                stmt.setLong(3, customerID);
                stmt.executeUpdate();
                // Each statement is closed inside the loop so that only one is open at a time. The
                // finally block then closes the last one again, which covers a failure partway
                // through.
                stmt.close();
            }
        }

        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Get all the stops of a route control for the check-in screen.
     *
     * @param trans  transaction
     * @param conditions selectioncriteria
     * @return arraylist of stops
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<Stop> getStopsPerRouteForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // This stays -1 when no routeControl condition is given, and then the query matches no
        // stops and returns an empty list.
        long routeControl_ID = -1;

        try {

            if (conditions != null) {
                SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
                if (co != null) {
                    routeControl_ID = ((Long) co.value).longValue();
                    // The condition is taken out of the caller's SelectionCriteria. The same
                    // object passed on later will no longer carry the routeControl filter.
                    conditions.removeCondition(co);
                }
            }

            // The inner query groups by stop to count route transactions. Invoice headers are only
            // joined in the outer query, after that grouping. Joining both at one level would
            // repeat each invoice amount once per transaction row and inflate the sums.
            String sqlStatement =
                    "select stopsPerRC.stop_id,\n" +
                    "       stopsPerRC.stopnumber,\n" +
                    "       stopsPerRC.arrivaltime,\n" +
                    "       stopsPerRC.departuretime,\n" +
                    "       stopsPerRC.customer_id,\n" +
                    "       stopsPerRC.customernumber,\n" +
                    "       stopsPerRC.cName,\n" +
                    "       stopsPerRC.cPaymentmethod,\n" +
                    "       stopsPerRC.vId,\n" +
                    "       stopsPerRC.vStreet,\n" +
                    "       stopsPerRC.vStreet2,\n" +
                    "       stopsPerRC.vCity,\n" +
                    "       stopsPerRC.vZipcode,\n" +
                    "       stopsPerRC.vState,\n" +
                    "       stopsPerRC.reasoncode_id,\n" +
                    "       stopsPerRC.reasonDesc,\n" +
                    "       stopsPerRC.deliverypoint_id,\n" +
                    "       stopsPerRC.dpCode,\n" +
                    "       stopsPerRC.dpDescription,\n" +
                    "       stopsPerRC.dId,\n" +
                    "       stopsPerRC.dStreet,\n" +
                    "       stopsPerRC.dStreet2,\n" +
                    "       stopsPerRC.dCity,\n" +
                    "       stopsPerRC.dZipcode,\n" +
                    "       stopsPerRC.dState,\n" +
                    "       stopsPerRC.stoptype,\n" +
                    "       stopsPerRC.status,\n" +
                    "       stopsPerRC.chargedeliveryfee,\n" +
                    "       stopsPerRC.travelminutes,\n" +
                    "       stopsPerRC.visitminutes,\n" +
                    "       stopsPerRC.totalTransactions,\n" +
                    "       stopsPerRC.transactionsForApproval,\n" +
                    "       stopsPerRC.rejectedTransactions,\n" +
                    "       stopsPerRC.invoiceLineAdjTransactions,\n" +
                    "       stopsPerRC.ordersTransactions,\n" +
                    "       sum(ih.cashcollected) cashCollected,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.prebillamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) prebilledAmtCOD,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.prebillamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) prebilledAmtCharge,\n" +
                    "       sum(ih.totalplusadjustment) totalPlusAdj,\n" +
                    "       sum(ih.Totalminusadjustment) totalMinusAdj,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.paythisamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) totalAmtCOD,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.paythisamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) totalAmtCharge,\n" +
                    "       stopsPerRC.loss_ruin_amt,\n" +
                    "        stopsPerRC.systemuser_id,\n" +
                    "       stopsPerRC.timestamp\n" +
                    "  from (select s.stop_id,\n" +
                    "               s.stopnumber,\n" +
                    "               s.arrivaltime,\n" +
                    "               s.departuretime,\n" +
                    "               c.customer_id,\n" +
                    "               c.customernumber,\n" +
                    "               c.name cName,\n" +
                    "               c.paymentmethod cPaymentMethod,\n" +
                    "               visitAddress.Address_Id vId,\n" +
                    "               visitAddress.Street vStreet,\n" +
                    "               visitAddress.Street2 vStreet2,\n" +
                    "               visitAddress.City vCity,\n" +
                    "               visitAddress.Zipcode vZipCode,\n" +
                    "               visitAddress.State vState,\n" +
                    "               s.reasoncode_id,\n" +
                    "               rcode_d.description reasonDesc,\n" +
                    "               dp.deliverypoint_id,\n" +
                    "               dp.code dpCode,\n" +
                    "               dp.description dpDescription,\n" +
                    "               delAddress.Address_Id dId,\n" +
                    "               delAddress.Street dStreet,\n" +
                    "               delAddress.Street2 dStreet2,\n" +
                    "               delAddress.City dCity,\n" +
                    "               delAddress.Zipcode dZipcode,\n" +
                    "               delAddress.State dState,\n" +
                    "               s.stoptype,\n" +
                    "               s.status,\n" +
                    "               s.chargedeliveryfee,\n" +
                    "               s.travelminutes,\n" +
                    "               s.visitminutes,\n" +
                    "               sum(case\n" +
                    "                     when (rtt.routetransactioncategory_id <> 0) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) totalTransactions,\n" +
                    "               sum(case\n" +
                    "                     when (rt.approvalstatus = ?) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) transactionsForApproval,\n" +
                    "               sum(case\n" +
                    "                     when (rt.approvalstatus = ?) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) rejectedTransactions,\n" +
                    "               sum(case\n" +
                    "                     when (rtt.routetransactioncategory_id = 1) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) invoiceLineAdjTransactions,\n" +
                    "               sum(case\n" +
                    "                     when (rtt.routetransactioncategory_id = 2) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) ordersTransactions,\n" +
                    "                (select sum(CASE\n" +
                    "                             WHEN il.adjustmentreason_id IS NULL THEN\n" +
                    "                              nvl(il.amount, 0)\n" +
                    "                             ELSE\n" +
                    "                              nvl(il.adjustedamount, 0)\n" +
                    "                           END)\n" +
                    "                  from invoiceline il, invoiceheader ih\n" +
                    "                 where il.invoiceheader_id = ih.invoiceheader_id\n" +
                    "                   and il.extend = 'Y'\n" +
                    "                   and il.invoicelinetype_id in (7, 9, 10)\n" +
                    "                   and ih.stop_id = s.stop_id) loss_ruin_amt,\n" +
                    "                s.systemuser_id,\n" +
                    "               s.timestamp\n" +
                    "          from stop s\n" +
                    "          left outer join routetransaction rt\n" +
                    "            on rt.stop_id = s.stop_id\n" +
                    "          left outer join routetransactiontype rtt\n" +
                    "            on rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                    "          left outer join deliverypoint dp\n" +
                    "            on s.deliverypoint_id = dp.deliverypoint_id\n" +
                    "          left outer join address delAddress\n" +
                    "            on dp.deliveryaddress_id = delAddress.Address_Id\n" +
                    "          left outer join reasoncode_desc rcode_d\n" +
                    "            on s.reasoncode_id = rcode_d.reasoncode_id\n" +
                    "           and rcode_d.language_id = ?, customer c\n" +
                    "          left outer join address visitAddress\n" +
                    "            on c.visitaddress_id = visitAddress.Address_Id\n" +
                    "         where s.routecontrol_id = ?\n" +
                    "           and s.customer_link_id = c.customer_id\n" +
                    "         group by s.stop_id,\n" +
                    "                  s.stopnumber,\n" +
                    "                  s.arrivaltime,\n" +
                    "                  s.departuretime,\n" +
                    "                  c.customer_id,\n" +
                    "                  c.customernumber,\n" +
                    "                  c.name,\n" +
                    "                  c.paymentmethod,\n" +
                    "                  visitAddress.Address_Id,\n" +
                    "                  visitAddress.Street,\n" +
                    "                  visitAddress.Street2,\n" +
                    "                  visitAddress.City,\n" +
                    "                  visitAddress.Zipcode,\n" +
                    "                  visitAddress.State,\n" +
                    "                  s.reasoncode_id,\n" +
                    "                  rcode_d.description,\n" +
                    "                  dp.deliverypoint_id,\n" +
                    "                  dp.code,\n" +
                    "                  dp.description,\n" +
                    "                  delAddress.Address_Id,\n" +
                    "                  delAddress.Street,\n" +
                    "                  delAddress.Street2,\n" +
                    "                  delAddress.City,\n" +
                    "                  delAddress.Zipcode,\n" +
                    "                  delAddress.State,\n" +
                    "                  s.stoptype,\n" +
                    "                  s.status,\n" +
                    "                  s.chargedeliveryfee,\n" +
                    "                  s.travelminutes,\n" +
                    "                  s.visitminutes,\n" +
                    "                  s.systemuser_id,\n" +
                    "                  s.timestamp) stopsPerRC\n" +
                    "  left outer join invoiceheader ih\n" +
                    "    on ih.stop_id = stopsPerRC.stop_id\n" +
                    "   and ih.documenttype = 1\n" +
                    " group by stopsPerRC.stop_id,\n" +
                    "          stopsPerRC.stopnumber,\n" +
                    "          stopsPerRC.arrivaltime,\n" +
                    "          stopsPerRC.departuretime,\n" +
                    "          stopsPerRC.customer_id,\n" +
                    "          stopsPerRC.customernumber,\n" +
                    "          stopsPerRC.cName,\n" +
                    "          stopsPerRC.cPaymentmethod,\n" +
                    "          stopsPerRC.vId,\n" +
                    "          stopsPerRC.vStreet,\n" +
                    "          stopsPerRC.vStreet2,\n" +
                    "          stopsPerRC.vCity,\n" +
                    "          stopsPerRC.vZipcode,\n" +
                    "          stopsPerRC.vState,\n" +
                    "          stopsPerRC.reasoncode_id,\n" +
                    "          stopsPerRC.reasonDesc,\n" +
                    "          stopsPerRC.deliverypoint_id,\n" +
                    "          stopsPerRC.dpCode,\n" +
                    "          stopsPerRC.dpDescription,\n" +
                    "          stopsPerRC.dId,\n" +
                    "          stopsPerRC.dStreet,\n" +
                    "          stopsPerRC.dStreet2,\n" +
                    "          stopsPerRC.dCity,\n" +
                    "          stopsPerRC.dZipcode,\n" +
                    "          stopsPerRC.dState,\n" +
                    "          stopsPerRC.stoptype,\n" +
                    "          stopsPerRC.status,\n" +
                    "          stopsPerRC.chargedeliveryfee,\n" +
                    "          stopsPerRC.travelminutes,\n" +
                    "          stopsPerRC.visitminutes,\n" +
                    "          stopsPerRC.totalTransactions,\n" +
                    "          stopsPerRC.transactionsForApproval,\n" +
                    "          stopsPerRC.rejectedTransactions,\n" +
                    "          stopsPerRC.invoiceLineAdjTransactions,\n" +
                    "          stopsPerRC.ordersTransactions,\n" +
                    "          stopsPerRC.loss_ruin_amt,\n" +
                    "          stopsPerRC.systemuser_id,\n" +
                    "          stopsPerRC.timestamp\n";


            // The placeholders appear in this order in the text: the four collection type cases,
            // then the two approval status cases, the language, and the route control. The bind
            // calls below must follow that exact order.
            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, 1); // prebilled amount COD
            stmt.setInt(2, 2); // prebilled amount charge

            stmt.setInt(3, 1); // total amount COD
            stmt.setInt(4, 2); // total amount charge

            stmt.setInt(5, 0); // transactions for approval
            stmt.setInt(6, 2); // rejected transactions

            // The language sits in the outer join condition, not in the WHERE clause. A stop whose
            // reason code has no description in this language is still returned, with a null
            // description.
            stmt.setLong(7, getSession().getCurrentLanguage().getID());

            stmt.setLong(8, routeControl_ID);
            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint. The list grows as rows are added.
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            int idx = 1;

            while (rs.next()) {

                // Column positions are recomputed for every row. Each branch below must advance
                // idx by exactly the number of columns it covers, or every later column is read
                // from the wrong position.
                idx = 1;

                stop = new Stop(rs.getLong(idx++)); // stop_ID
                stop.setStopNumber(rs.getInt(idx++));
                stop.setArrivalTime(rs.getTime(idx++));
                stop.setDepartureTime(rs.getTime(idx++));

                Customer customer = new Customer(rs.getLong(idx++)); // cID
                customer.setNumber(rs.getLong(idx++)); // cNumber
                customer.setName(rs.getString(idx++)); // cName
                customer.setPaymentMethod(rs.getInt(idx++)); // cPM

                // The visit address block is 6 columns, the id plus 5 fields. When the id is null,
                // the other 5 are skipped.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    customer.setVisitAddress(new Address(id)); // vId
                    customer.getVisitAddress().setStreet(rs.getString(idx++)); // vStreet
                    customer.getVisitAddress().setStreet2(rs.getString(idx++)); // vStreet2
                    customer.getVisitAddress().setCity(rs.getString(idx++)); // vCity
                    customer.getVisitAddress().setZipCode(rs.getString(idx++)); // vZipCode
                    customer.getVisitAddress().setState(rs.getString(idx++)); // vState
                } else
                    idx += 5;

                stop.setCustomer(customer);

                // The reason code block is 2 columns. When the id is null, the description is
                // skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(id)); // reason
                    stop.getReasonCode().setDescription(rs.getString(idx++)); // reason description
                } else
                    idx += 1;

                // The delivery point block is 9 columns: the id, the code, the description, and a
                // 6-column address. When the id is null, the remaining 8 are skipped. When only
                // the address id is null, its 5 fields are skipped.
                long deliveryPointID = rs.getLong(idx++); // delPoint
                if (!rs.wasNull()) {
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.getDeliveryPoint().setCode(rs.getString(idx++)); // dpcode
                    stop.getDeliveryPoint().setDescription(rs.getString(idx++)); // dp description

                    id = rs.getLong(idx++); // dAddress
                    if (!rs.wasNull()) {
                        stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
                        stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++)); // dStreet
                        stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++)); // dStreet2
                        stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++)); // dCity
                        stop.getDeliveryPoint().getDeliveryAddress().setZipCode(rs.getString(idx++)); // dZipCode
                        stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++)); // dState
                    } else
                        idx += 5;
                } else
                    idx += 8;

                stop.setStopType(rs.getInt(idx++));
                stop.setStatus(rs.getInt(idx++));
                stop.setDeliveryFee(rs.getInt(idx++));
                stop.setTravelMinutes(rs.getInt(idx++));
                stop.setVisitMinutes(rs.getInt(idx++));

                stop.setNoOfTotalTransactions(rs.getInt(idx++));
                stop.setNoOfTransactionsForApproval(rs.getInt(idx++));
                stop.setNoOfRejectedTransactions(rs.getInt(idx++));
                stop.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                stop.setNoOfOrderTransactions(rs.getInt(idx++));

                // A stop with no invoice header of document type 1 gets null sums. getDouble turns
                // those into 0.0, so the amounts read as zero rather than missing.
                stop.setCashCollected(rs.getDouble(idx++));
                stop.setPrebilledAmountCOD(rs.getDouble(idx++));
                stop.setPrebilledAmountCharge(rs.getDouble(idx++));
                stop.setTotalPlusAdjustments(rs.getDouble(idx++));
                stop.setTotalMinusAdjustments(rs.getDouble(idx++));
                stop.setTotalAmountCOD(rs.getDouble(idx++));
                stop.setTotalAmountCharge(rs.getDouble(idx++));

                // loss_ruin_amt comes from a scalar subquery over invoice line types 7, 9 and 10
                // with extend = 'Y'. A line without an adjustment reason counts its amount, and
                // one with an adjustment reason counts its adjusted amount. Example: lines of
                // 12.50 (no reason) and 8.00 adjusted to 5.00 give 17.50.
                stop.setLossAndRuinAmnt(rs.getDouble(idx++));
                stop.setSystemUserID(rs.getLong(idx++));
                stop.setTimestamp(rs.getTimestamp(idx++));

                // A stop with a reason code counts its whole prebilled amount as undelivered.
                // Otherwise the undelivered amount is 0.0.
                stop.setTotalAmountUndeliveredCOD((stop.getReasonCode() != null) ? stop.getPrebilledAmountCOD() : 0.0);
                stop.setTotalAmountUndeliveredCharge((stop.getReasonCode() != null) ? stop.getPrebilledAmountCharge() : 0.0);

                allStops.add(stop);
            }

            return allStops;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On any failure this returns null, not an empty list, so callers must handle both.
            return null;
        }

        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the first stop (lowest id) of a customer on a route control.
     *
     * @param trans transaction
     * @param customerID customer
     * @param routeControlID route control
     * @return the stop with its number, or null if there is none
     * @throws ServerArchipelException
     */
    public Stop getFirstStopForRouteControlAndCustomer(Transaction trans, long customerID, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Ordering by stop_id makes "first" mean the lowest id, not the lowest stop number.
            // Only the first row is read.
            String sqlStatement =
                    "select st.stop_id, st.stopnumber\n" +
                    "  from stop st, routecontrol rc\n" +
                    " where st.routecontrol_id = rc.routecontrol_id\n" +
                    "   and st.customer_link_id = ?\n" +
                    "   and rc.routecontrol_id = ?\n" +
                    " order by st.stop_id\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);

            rs = stmt.executeQuery();
            if (!rs.next()) return null;

            Stop stop = new Stop(rs.getLong(1));
            stop.setStopNumber(rs.getInt(2));

            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the stop number and the customer of a stop.
     *
     * @param trans transaction
     * @param stopID stop
     * @return the stop with its customer, or null if it is not found
     * @throws ServerArchipelException
     */
    @Override
    public Stop getCustomerForStop(Transaction trans, long stopID) throws ServerArchipelException {

        // A non-positive id returns null without querying, the same result as a stop that does not
        // exist.
        if (stopID <= 0) return null;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The customer id set on the result is the customer_link_id, and the number and name
            // come from customer_link.
            String sqlStatement =
                    "select st.stopnumber, cl.customer_link_id, cl.customernumber, cl.name from stop st, customer_link cl\n" +
                    "where st.customer_link_id = cl.customer_link_id\n" +
                    "and st.customer_link_id = cl.customer_link_id\n" +
                    "and st.stop_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();

            if (!rs.next()) return null;

            // The returned stop holds only its id, number and customer. Every other field keeps
            // its default.
            Stop st = new Stop(stopID);
            st.setStopNumber(rs.getInt(1));
            st.setCustomer(new Customer(rs.getLong(2)));
            st.getCustomer().setNumber(rs.getLong(3));
            st.getCustomer().setName(rs.getString(4));
            return st;
        }

        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }

        finally {
            DbUtils.close(rs, stmt);
        }
    }

}
