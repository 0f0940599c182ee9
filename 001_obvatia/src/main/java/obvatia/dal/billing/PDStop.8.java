package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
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
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    private IPDReportParam pdReportParam;

    /**
     * A weekNumberOfDrivingDate condition in the selection criteria is taken out and applied
     * as a filter on the week number of the driving date.
     */
    @Override
    public ArrayList getStopsForVisits(Transaction trans, SelectionCriteria sc, StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops;
        String sqlStatement;
        Stop stop;
        stops = new ArrayList();
        stop = null;
        int idx = 1;
        int index;
        boolean loadInfoForOneStop = false;
        // A positive stop id switches to single-stop mode. In that mode the proof-of-visit join is
        // not limited to a distribution point, and the query filters only on that stop. sd and
        // cust are then never read.
        if (stop_id > 0)
        	loadInfoForOneStop = true;
        int filterForWeekNumberOfDrivingDate = -1;
        String sqlWhere;
        // The week-number condition is removed from the caller's criteria before getSQLWhere runs,
        // so it is not rendered as an ordinary field condition. This changes the passed-in object.
        // The value must be an Integer. Any value of -1 or less disables the filter.
        final SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("weekNumberOfDrivingDate") : null;
        if (co != null)
        {
        	filterForWeekNumberOfDrivingDate = (Integer)co.value;
        	sc.removeCondition(co);
        }
        try {
            sqlStatement = "       select A.stop_id, A.stopnumber, \n       A.arrivaltime, A.status,\n       A.departuretime, A.travelminutes, A.visitminutes,\n       A.routelistinstructions, A.chargedeliveryfee, A.containerno,\n       A.soilcountstartdate, A.inscanstartdate, A.timestamp, A.systemuser_id,\n       rc.routecontrol_id, rc.drivingdate, \n       r.route_id, r.routenumber, r.description, r.drivingday_id,        (select day_desc.code from day_desc where day_desc.DAY_ID = day.DAY_ID\n           and LANGUAGE_ID = ?),        povh.proofofvisithistory_id, povh.visitdatetime, povh.barcode, povh.scanned,\n       (select min(c.contact_id) from contact c where c.stop_id = A.stop_id),\n       emp.employee_id, emp.employeenumber, emp.name,\n       A.reasoncode_id, " + PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode") + "       , r.active " + "  from stop A";
            sqlStatement += "  left outer join proofofvisithistory povh on A.stop_id = povh.stop_id \n";
            if (!loadInfoForOneStop)
                sqlStatement += "  and povh.distributionpoint_link_id = ? \n";
            sqlStatement += "  left outer join reasoncode on A.reasoncode_id = reasoncode.reasoncode_id\n";
            sqlStatement += "  left outer join Deliverypoint dp on dp.deliverypoint_id =\n";
            sqlStatement += "                                      A.deliverypoint_id, ";
            sqlStatement = sqlStatement + "  route r, routecontrol rc, day, \n";
            sqlStatement += " (select rc2.routecontrol_ID, ";
            // The driver is resolved in priority order. First, an employee of the route control's
            // plant with the driver number. Next, the lowest employee id with that number in any
            // plant. Last, the route's default driver.
            sqlStatement += "              coalesce((select e.employee_id from employee e where e.plant_id = rc2.plant_id and e.employeenumber=rc2.drivernumber), ";
            sqlStatement += "                       (select min(e.employee_id) from employee e where e.employeenumber=rc2.drivernumber), ";
            sqlStatement += "                       (select r.driver_id from route r where r.route_id=rc2.route_id)) emp_id ";
            sqlStatement += "       from routecontrol rc2 ";
            sqlStatement += "      ) x left outer join employee emp on x.emp_id = emp.employee_id ";

            sqlStatement += " where A.status in (0, 3, 4) \n";
            sqlStatement += "   and A.routecontrol_id = rc.routecontrol_id \n";
            sqlStatement += "   and rc.route_id = r.route_id \n ";
            sqlStatement += "   and x.routecontrol_id = rc.routecontrol_id ";
            if (!loadInfoForOneStop) {
                sqlStatement += " and A.customer_link_id = ? \n";
                // Stops with no delivery point (null or 0) match every delivery point of the
                // customer.
                sqlStatement += " and ( nvl(A.deliverypoint_id, 0) = 0 or A.deliverypoint_id = ? ) \n";
            } else {
                sqlStatement += " and A.Stop_Id = ? \n";
            }
            sqlStatement += " and r.DRIVINGDAY_ID = day.DAY_ID  \n ";
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            
            // The week number is an int, so it is appended directly instead of being bound. The
            // ordering by driving date, then route number and description, is added in both cases.
            if (filterForWeekNumberOfDrivingDate > -1)
            	sqlStatement = sqlStatement.concat(" AND getweeknumber(rc.drivingdate)= " + filterForWeekNumberOfDrivingDate);sqlStatement = sqlStatement.concat(" order by rc.drivingdate, r.routenumber, r.description ");
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Parameters bind in the order their placeholders appear in the text. The first
            // language id is for the day_desc subselect. The second is for the placeholder in the
            // reason code description subselect, which is the only text between that subselect and
            // the proof-of-visit join.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            if (!loadInfoForOneStop) {
                // The distribution point id binds the proof-of-visit join condition. That
                // condition sits in the FROM part, so it comes before the customer and delivery
                // point placeholders in the WHERE part.
                stmt.setLong(index++, sd.getDistributionPoint().getID());
                stmt.setLong(index++, cust.getID());
                stmt.setLong(index++, sd.getDistributionPoint().getDeliveryPoint().getID());
            } else {
                stmt.setLong(index++, stop_id);
            }
            // Condition values from the selection criteria continue after the fixed parameters,
            // starting at the current index.
            if (sqlWhere != null)
                doBindVariables(index, stmt, sc);
            rs = stmt.executeQuery();
            // Each row's stop is added after its body has run. When the result is empty, the list
            // stays empty.
            for (; rs.next(); stops.add(stop)) {
                stop = new Stop();
                idx = 1;
                stop.setID(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setArrivalTime(rs.getTime(idx++));
                stop.setStatus(rs.getInt(idx++));
                stop.setDepartureTime(rs.getTime(idx++));
                stop.setTravelMinutes(rs.getInt(idx++));
                stop.setVisitMinutes(rs.getInt(idx++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                stop.setDeliveryFee(rs.getInt(idx++));
                stop.setContainerNumber(rs.getString(idx++));
                stop.setSoilCountStartDate(rs.getTimestamp(idx++));
                stop.setInscanStartDate(rs.getTimestamp(idx++));
                stop.setTimestamp(rs.getTimestamp(idx++));
                stop.setSystemUserID(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // Column 21 is the day code, so the proof-of-visit id sits at column 22. Setting
                // the index here keeps the reads below aligned with the select list even if
                // columns are added above.
                idx = 22;
                long povh_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setProofOfVisitHistory(new ProofOfVisitHistory(povh_id));
                    stop.getProofOfVisitHistory().setVisitDateTime(rs.getTimestamp(idx++));
                    stop.getProofOfVisitHistory().setBarcode(rs.getString(idx++));
                    // scanned is compared to "Y" on the string as read. Anything other than "Y"
                    // counts as not scanned.
                    stop.getProofOfVisitHistory().setScanned(rs.getString(idx++).equals("Y"));
                } else {
                    stop.setProofOfVisitHistory(null);
                    // With no proof-of-visit row, skip its three remaining columns (23 to 25) so
                    // that the contact subselect is read at column 26.
                    idx = 26;
                }
                // Only the null check matters here. The contact subselect returns the lowest
                // contact id for the stop, or null when the stop has no contact.
                rs.getLong(idx++);
                if (!rs.wasNull())
                    stop.setHasContact(true);
                else
                    stop.setHasContact(false);
                long emp_id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	stop.getRouteControl().setDriver(new Employee(emp_id));
                	stop.getRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
                	stop.getRouteControl().getDriver().setName(rs.getString(idx++));
                	}
                else {
                    stop.getRouteControl().getRoute().setDriver(null);
                	// Skip the employee number and name columns so that the reason code id is read
                	// at the right position.
                	idx +=2;
                	}
                long reasonCode_id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	stop.setReasonCode(new ReasonCode(reasonCode_id));
                	stop.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    }
                	else{
                		stop.setReasonCode(null);
                		// Skip the reason code description column when the stop has no reason
                		// code.
                		idx++;
                	}
                // The route's active flag is read case-insensitively as "Y".
                stop.getRouteControl().getRoute().setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                }
        } catch (Exception ex) {
            // After the handler runs, the stops collected before the failure are returned.
            // Statement and result set are closed in every case.
            ExceptionHandlerServer.handle(ex);
            return stops;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    @Override
    public ArrayList getStatusFromStopsForDateField(Transaction trans, long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException {
        return getStatusFromStopsForDateField(trans, distributionPointID, customerIDOfDistribPoint, year, false, processingBusinessUnitID);
    }

    @Override
    public ArrayList getStatusFromStopsForDateField(Transaction trans, long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result;
        String sqlStatement;
        result = new ArrayList();
        int index;
        try {
            // Only route controls from the last 31 days onward and within the given year are
            // considered. Stops without a route stop still appear because of the outer join.
            sqlStatement = "  select rc.routecontrol_id, rc.drivingdate, rc.originaldrivingdate, s.stop_id, s.status, s.routestop_id, rs.Dateactive,rs.Dateinactive" + "   from stop s" + "  left outer join routestop rs on s.routestop_id = rs.routestop_id, " + " routecontrol rc ";
            // Unless stops without a distribution point are checked, the distribution point is
            // joined so that its delivery point limits the stops. Stops with no delivery point
            // (null or 0) still match.
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += ", distributionpoint dp ";
            sqlStatement += "  where  " + " s.routecontrol_id = rc.routecontrol_id ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += "  and dp.distributionpoint_id = ? ";
            sqlStatement += "  and rc.drivingdate >= (trunc(sysdate) - 31)  " + " and year(rc.drivingdate) = ?  " + " and s.customer_link_id = ? ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += "                                            and (  nvl(s.deliverypoint_id, 0) = 0                                               or\n                                              s.deliverypoint_id = dp.deliverypoint_id                                             ) ";
            sqlStatement += " and rc.plant_id = ?  order by rc.drivingdate, s.status ";
            // Within each driving date, statuses 1 and 2 map to 999 and sort first, followed by
            // the other statuses in descending order.
            if (checkStopsWihtoutDistributionPoint)
                sqlStatement += ", decode (s.status,1, 999,2, 999, s.status) desc";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The bind order must follow the optional distribution point placeholder. When that
            // placeholder is absent, year becomes parameter 1.
            if (!checkStopsWihtoutDistributionPoint)
                stmt.setLong(index++, distributionPointID);
            stmt.setInt(index++, year);
            stmt.setLong(index++, customerIDOfDistribPoint);
            // A positive processing business unit id is used as the plant id directly. Otherwise
            // the plant of the session's current business unit is used.
            if (processingBusinessUnitID > 0)
                stmt.setLong(index++, processingBusinessUnitID);
            else
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            RouteControl rc = null;
            Stop stop = null;
            for (; rs.next(); result.add(stop)) {
                int idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                Date drivingDate = rs.getDate(idx++);
                rc.setDrivingDate(drivingDate);
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(rc);
                stop.setStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    java.util.Date activeDate = rs.getDate(idx++);
                    java.util.Date inactiveDate = rs.getDate(idx++);
                    // The route stop is kept only when the driving date lies within [active date,
                    // inactive date). The start is inclusive and the end exclusive. For example,
                    // with active 1.3 and inactive 8.3, a stop driven on 8.3 gets no route stop.
                    if (ABSUtil.compareSQLDates(drivingDate, activeDate) >= 0 && ABSUtil.compareSQLDates(drivingDate, inactiveDate) < 0)
                        stop.setRouteStop(new RouteStop(id));
                    else
                        stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(null);
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return result;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the stop with the highest stop id among those driven up to today for this customer,
     * with status 0, 3 or 4 on a route control whose pocket PC status is 1. Returns null when
     * nothing matches or on failure.
     */
    public Stop getRecentStopForPDA(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            Date today = new Date(System.currentTimeMillis());
            // order by 1 sorts on STOP_ID, so the first row is the highest stop id, not the latest
            // driving date.
            sqlStatement = "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER " + " from STOP S , ROUTECONTROL RC " + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and " + " RC.DRIVINGDATE <= ? and " + " S.CUSTOMER_LINK_ID = ? and " + " ((S.STATUS = 0) or " + " (S.STATUS = 3) or " + " (S.STATUS = 4)  ) " + " and RC.POCKETPCSTATUS = 1" + " order by 1 desc";
            stmt = con.prepareStatement(sqlStatement);
            // Today is bound as a java.sql.Date taken from the current time.
            stmt.setDate(1, today);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                return stop;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList getStopsForPendingDeliveries(Transaction trans, Date deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        Stop stop = null;
        try {
            // Stops actually planned for the customer on the delivery date are tried first.
            // distinct applies to the stopnumber/status pair, not only the number.
            String sqlStatement = "select distinct(s.stopnumber),s.status from routecontrol rc, stop s\n" + " where s.routecontrol_id = rc.routecontrol_id and s.customer_link_id = ? \n" + "  and rc.drivingdate = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_ID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            for (allStops = new ArrayList(); rs.next(); allStops.add(stop)) {
                stop = new Stop();
                stop.setStopNumber(rs.getInt(1));
                stop.setStatus(rs.getInt(2));
            }

            // When no stops exist for that date, stop numbers are taken from the route plan for
            // the weekday of the delivery date. The delivery point is used only in this fallback.
            // The stops it returns carry a stop number only, with no status.
            if (allStops.size() == 0) {
                // The first statement is closed before the variable is reused for the second
                // query.
                DbUtils.close(stmt);
                sqlStatement = "select distinct(s.stopnumber) \n   from routestop rs, route r, stop s\n     where rs.route_id = r.route_id \n       and r.drivingday_id = ? \n       and rs.customer_id = ?  \n       and ((nvl(s.deliverypoint_id, 0) = 0) or (s.deliverypoint_id = ?))\n       and s.routestop_id = rs.routestop_id  ";
                stmt = con.prepareStatement(sqlStatement);
                // The weekday is mapped with ABSUtil.getABSDayOfWeek so that it matches the
                // route's drivingday_id.
                stmt.setInt(1, ABSUtil.getABSDayOfWeek(deliveryDate));
                stmt.setLong(2, customer_ID);
                stmt.setLong(3, deliveryPoint_ID);
                rs = stmt.executeQuery();
                for (allStops = new ArrayList(); rs.next(); allStops.add(stop)) {
                    stop = new Stop();
                    stop.setStopNumber(rs.getInt(1));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure, the list gathered so far is returned. It may be null if the failure came
            // before the first query returned.
            return allStops;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }

    @Override
    public void unlinkFromStop(Transaction trans, long stopID, String tableName) throws ServerArchipelException {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        unlinkFromStop(trans, stopList, tableName);
    }

    @Override
    public void unlinkFromStop(Transaction trans, ArrayList stopList, String tableName) throws ServerArchipelException {
        // Nothing is written for a null or empty list.
        if (stopList == null || stopList.size() == 0)
            return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The table name is inserted into the SQL text as given and is not bound. The table
            // must have STOP_ID, SYSTEMUSER_ID and TIMESTAMP columns.
            String sqlStatement = " UPDATE " + tableName + "    SET STOP_ID = NULL, " + "        SYSTEMUSER_ID = ?, " + "        TIMESTAMP = ? " + "  WHERE STOP_ID in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Stop ids bind from position 3 on, after the user id and timestamp. With two stops
            // they go to positions 3 and 4.
            for (int i = 0; i < stopList.size(); i++)
                stmt.setLong(i + 3, ((Stop)stopList.get(i)).getID());

            rs = stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return;
    }

    public ArrayList getStopsForLinkOrdersToRouteControl(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException {
        // Null is returned, not an empty list, when no route control ids are given.
        if (routeControlIds == null || routeControlIds.size() == 0)
            return null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        try {
            // Lists of more than 900 ids are not written into an IN list. They are stored as
            // report parameters and joined through REPORTPARAM by the generated id. Every element
            // must be a Long.
            boolean useTempTable = routeControlIds.size() > 900;
            String sqlIn = "";
            long reportParamID = -1L;
            if (useTempTable) {
                String sqlStatementTemp = "";
                ArrayList params = new ArrayList();
                ReportParam rp = null;
                for (Iterator it = routeControlIds.iterator(); it.hasNext(); params.add(rp)) {
                    Long co_id = (Long)it.next();
                    rp = new ReportParam(co_id.longValue());
                }

                if (params.size() > 0)
                    reportParamID = pdReportParam.createReportParams(trans, params);
            } else {
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < routeControlIds.size(); i++)
                    sb.append((Long)routeControlIds.get(i)).append(i >= routeControlIds.size() - 1 ? " " : ", ");

                sqlIn = sqlIn + sb.toString();
            }
            // Only stops with status 0 or 3 are returned. Rows are ordered by driving date, route
            // number, stop number and customer number.
            String sqlStatement = "select rc.routecontrol_id, rc.drivingdate, \n       rc.route_id, r.routenumber, r.description, \n       st.stop_id, st.stopnumber, st.status, \n       st.customer_link_id, c.customernumber, c.name, \n       st.routestop_id, st.deliverypoint_id\nfrom routecontrol rc, route r, \n     stop st      , customer_link c \n" + (useTempTable ? ", REPORTPARAM RP " : "") + "where rc.route_id = r.route_id \n" + "      and rc.routecontrol_id = st.routecontrol_id \n" + "      and st.customer_link_id = c.customer_id \n" + (useTempTable ? " AND RC.ROUTECONTROL_ID = RP.NUMBER_VALUE AND RP.REPORTPARAM_ID = ? " : " and rc.routecontrol_id in (" + sqlIn + ") ") + "\n" + "      and st.status in (" + 0 + ", " + 3 + ") \n" + "order by rc.drivingdate, r.routenumber, st.stopnumber, c.customernumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // A bind parameter exists only in the report parameter variant. The inline IN list
            // needs none.
            if (useTempTable)
                stmt.setLong(idx++, reportParamID);
            long id = -1L;
            rs = stmt.executeQuery();
            Stop s = null;
            RouteControl rc = null;
            for (; rs.next(); data.add(s)) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setStatus(rs.getInt(idx++));
                // The stop's customer_link_id is joined to customer_link.customer_id, and that id
                // is used as the customer id.
                s.setCustomer(new Customer(rs.getLong(idx++)));
                s.getCustomer().setNumber(rs.getLong(idx++));
                s.getCustomer().setName(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    s.setRouteStop(new RouteStop(id));
                else
                    s.setRouteStop(null);
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    s.setDeliveryPoint(new DeliveryPoint(id));
                } else {
                    s.setDeliveryPoint(null);
                }
                s.setRouteControl(rc);
            }

            // The stored report parameters are removed only after all rows have been read. On the
            // exception path they are not removed here.
            if (useTempTable)
                pdReportParam.remove(reportParamID);
        } catch (SQLException ex) {
            // Only SQLException is caught here. The rows read before the failure are returned.
            ExceptionHandlerServer.handle(ex);
            return data;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }
}
