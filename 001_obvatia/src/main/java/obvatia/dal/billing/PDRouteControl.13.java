package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/*
 * Data access delegate for route controls.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {
	
	
	private IPDInvoiceHeader pdInvoiceHeader;


    /**
     * Checks whether the earliest driving date of the sort box's route lies before the sort box's delivery date.
     *
     * @param trans
     * @param cgpSortBox
     * @return true if the earliest driving date is before the delivery date
     */
    @Override
    public boolean isStoreSortBox(Transaction trans, CGPSortBox cgpSortBox) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // MIN over no rows still returns one row holding NULL, so the rs.next() check below
            // only guards against an empty result set.
            String sqlStatement = "" +
                    "select min(rc.drivingdate)" +
                    " from routecontrol rc" +
                    " where rc.route_id = ?";

            // Set prepared statement and bind vars
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cgpSortBox.getRoute().getID());
            rs = stmt.executeQuery();
            if (!rs.next()){
                return false;
            }
            // earliest driving date on or after the delivery date: not stored
            if (ABSUtil.compareSQLDates(rs.getDate(1), cgpSortBox.getDeliveryDate()) >= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads route controls for the check-in screen, ordered by route number. Each row carries its
     * route, driver, depot, district plant, truck, route manager and transaction counts, and its
     * money totals are refreshed from invoices.
     */
    @Override
    public ArrayList<RouteControl> getRoutesForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
        ArrayList<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean showAdjustedSpecialChargeLines = false;
        boolean showAdjustedTaxLines = false;
        long emp_id = -1;

        try {
            // Without at least one condition, the appended " and " clause would be empty and the
            // statement invalid, so this is rejected up front.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            con = trans.getConnection();

            String sqlStatement =
                    "SELECT A.ROUTECONTROL_ID,\n" +
                            "       A.drivingdate,\n" +
                            "       A.originaldrivingdate,\n" +
                            "       r.ROUTE_ID,\n" +
                            "       r.routenumber,\n" +
                            "       r.DESCRIPTION,\n" +
                            "       emp.employee_id,\n" +
                            "       emp.employeenumber driverNumber,\n" +
                            "       emp.name driverName,\n" +
                            "       A.pocketpcstatus,\n" +
                            "       A.settlementstatus,\n" +
                            "       A.starttime,\n" +
                            "       A.returntime,\n" +
                            "       A.endmileage,\n" +
                            "       A.startmileage,\n" +
                            "       A.totalcodprebilled,\n" +
                            "       A.totalchargeprebilled,\n" +
                            "       A.totalcodplusadj,\n" +
                            "       A.totalcodminusadj,\n" +
                            "       A.totalchargeplusadj,\n" +
                            "       A.totalchargeminusadj,\n" +
                            "       A.totalcodpaythisamnt,\n" +
                            "       A.totalchargepaythisamnt,\n" +

                            "(select sum(CASE\n" +
                            "             WHEN il.adjustmentreason_id IS NULL THEN\n" +
                            "              nvl(il.amount, 0)\n" +
                            "             ELSE\n" +
                            "              nvl(il.adjustedamount, 0)\n" +
                            "           END) loss_ruin_amt\n" +
                            "  from invoiceline il, invoiceheader ih\n" +
                            " where il.invoiceheader_id = ih.invoiceheader_id\n" +
                            "   and il.extend = 'Y'\n" +
                            "   and il.invoicelinetype_id in (7, 9, 10)\n" +
                            "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n" +

                            "       A.totalcashcollected,\n" +
                            "       A.totalchargecollections,\n" +
                            "       A.totalcodundelivered,\n" +
                            "       A.totalchargeundelivered,\n" +
                            "       A.totalcoddelayed,\n" +
                            "       A.voucheramount,\n" +
                            "       A.safetyremarks,\n" +
                            "       r.depot_id,\n" +
                            "       DEPOT.Code,\n" +
                            "       DEPOT.DESCRIPTION,\n" +
                            "       r.DISTRICT_ID,\n" +
                            "       DI.CODE,\n" +
                            "       DI.DESCRIPTION,\n" +
                            "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n" +
                            "       r.Truck_Id,\n" +
                            "       TRUCK.Code,\n" +
                            "       TRUCK.Description,\n" +
                            "       r.routemanager_id, rm.employeenumber, rm.name,\n" +
                            "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt, routetransactiontype rtt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.approvalstatus = 0 ) transactionsForApproval,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.approvalstatus = 2) rejectedTransactions,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt, routetransactiontype rtt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n" +
                            "       (select count(rt.routetransaction_id)\n" +
                            "          from routetransaction rt, routetransactiontype rtt\n" +
                            "         where rt.routecontrol_id = A.routecontrol_id\n" +
                            "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                            "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n" +
                            "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging,\n" +
                            "     A.systemuser_id, A.timestamp\n" +
                            "  FROM ROUTECONTROL A\n" +
                            "       left outer join (select A2.routecontrol_ID,\n" +
                            "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n" +
                            "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n" +
                            "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n" +
                            "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n" +
                            "           on A.routecontrol_id = x.routecontrol_ID\n" +
                            "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID, \n" +
                            "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n" +
                            "    ROUTE r\n" +
                            "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n" +
                            "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
                            "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n" +
                            " WHERE A.ROUTE_ID = r.ROUTE_ID\n" +
                            "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n" +
                            "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
                            "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                            "   and DP.Plant_Id = A.Plant_Id  \n";

            // The WHERE clause from getSQLWhere is appended after the fixed joins. doBindVariables
            // must then bind its placeholders in the same order.
            sqlStatement = sqlStatement.concat(" and " + this.getSQLWhere(conditions));
            sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER ");

            // Set prepared statement and bind vars
            stmt = con.prepareStatement(sqlStatement);
            doBindVariables(stmt, conditions);
            rs = stmt.executeQuery();
            int idx = 1;
            RouteControl rc = null;
            ret = new ArrayList<RouteControl>();
            long id = -1;

            // Every column is read by position, so this order must match the SELECT list exactly.
            // Adding, removing or moving a selected column shifts every later read.
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setOriginalDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                // Optional groups read the id first and use wasNull to decide. When the id is
                // null, the two following columns, number and name, are skipped with idx++ so the
                // position stays aligned for the next group.
                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                    rc.setDriver (new Employee (id));
                    rc.getDriver().setEmployeeNumber(rs.getLong(idx++));
                    rc.getDriver().setName(rs.getString(idx++));
                }
                else{
                    rc.setDriver (null);
                    idx++;
                    idx++;
                }
                rc.setPocketPCStatus(rs.getInt(idx++));
                rc.setSettlementstatus(rs.getInt(idx++));
                rc.setStartTime(rs.getTime(idx++));
                rc.setReturnTime(rs.getTime(idx++));
                rc.setEndMileage(rs.getDouble(idx++));
                rc.setStartMileage(rs.getDouble(idx++));
                rc.setTotalCodPreBilled(rs.getDouble(idx++));
                rc.setTotalChargePreBilled(rs.getDouble(idx++));
                rc.setTotalCodPlusAdj(rs.getDouble(idx++));
                rc.setTotalCodMinusAdj(rs.getDouble(idx++));
                rc.setTotalChargePlusAdj(rs.getDouble(idx++));
                rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
                rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
                rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));

                // This is the sum over extended invoice lines of types 7, 9 and 10 for this route
                // control. Each line counts its adjusted amount when an adjustment reason is set,
                // and its plain amount otherwise. It is 0 when no such line exists, because
                // getDouble maps SQL NULL to 0.
                rc.setLossAndRuinAmnt(rs.getDouble(idx++));

                rc.setTotalCashCollected(rs.getDouble(idx++));
                rc.setTotalChargeCollections(rs.getDouble(idx++));
                rc.setTotalCodUndelivered(rs.getDouble(idx++));
                rc.setTotalChargeUndelivered(rs.getDouble(idx++));
                rc.setTotalCodDelayed(rs.getDouble(idx++));
                rc.setVoucherAmount(rs.getDouble(idx++));
                rc.setSafetyRemarks(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setDepot(new Depot(id));
                    rc.getRoute().getDepot().setCode(rs.getString(idx++));
                    rc.getRoute().getDepot().setDescription(rs.getString(idx++));
                } else {
                    rc.getRoute().setDepot(null);
                    idx++;
                    idx++;
                }

                // District and district-plant employee come from inner joins, so they are always
                // present and read without a null check.
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));

                rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
                rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));

                // The truck is joined on truck code and plant. A route control with no matching
                // truck gets a null truck, and its code and description are skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
                } else {
                    rc.setDTOTruck(null);
                    idx++;
                    idx++;
                }


                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rc.getRoute().setRouteManager(new Employee(id));
                    rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
                    rc.getRoute().getRouteManager().setName(rs.getString(idx++));
                } else {
                    rc.getRoute().setRouteManager(null);
                    idx++;
                    idx++;
                }

                rc.setNoOfUndeliveredStops(rs.getInt(idx++));
                rc.setNoOfTotalTransactions(rs.getInt(idx++));
                rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
                rc.setNoOfRejectedTransactions(rs.getInt(idx++));
                rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                rc.setNoOfOrderTransactions(rs.getInt(idx++));
                rc.setExpenseparking(rs.getDouble(idx++));
                rc.setExpensetolls(rs.getDouble(idx++));
                rc.setExpensefuel(rs.getDouble(idx++));
                rc.setExpenserepair(rs.getDouble(idx++));
                rc.setExpensefood(rs.getDouble(idx++));
                rc.setExpenselodging(rs.getDouble(idx++));
                rc.setSystemUserID(rs.getLong(idx++));
                rc.setTimestamp(rs.getTimestamp(idx++));
                //fill the total amount of a route from the related invoices
                pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans, rc);
                rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
                rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
                rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
                rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());

                rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
                rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());

                rc.setTotalChargeCollections(rc.getSumInvoicesTotalChargeCollections());

                rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
                rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
                rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());

                ret.add(rc);
            }

        } catch (RuntimeException e) {
            throw (e);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }


    /**
     * Returns the distinct employees for the manager combo. Filter 1 gives route managers, filter
     * 2 gives district plant employees.
     */
    @Override
    public ArrayList getCollectionForRouteDistrictManagerCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = "";
        try {
            // routeCheckInFilter is not a database column, so it is taken out of the criteria
            // before the WHERE clause is built. Note that this changes the caller's
            // SelectionCriteria.
            int routeCheckInFilter = 0;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("routeCheckInFilter");
            if (co != null) {
                routeCheckInFilter = (Integer) co.value;
                sc.removeCondition(co);
            }

            // For any filter value other than 1 or 2 the statement stays empty, and preparing it
            // fails inside the try block.
            if (routeCheckInFilter == 1) {
                sqlStatement = "" +
                        "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n" +
                        "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n" +
                        " where A.ROUTE_ID = R.ROUTE_ID\n" +
                        "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
            } else if (routeCheckInFilter == 2) {
                sqlStatement = "" +
                        "select distinct(E.employee_id),  E.employeenumber, E.name\n" +
                        "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R\n" +
                        " where A.ROUTE_ID = R.ROUTE_ID \n" +
                        "   and R.DISTRICT_ID = DI.DISTRICT_ID\n" +
                        "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
                        "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
                        "   and DP.Plant_Id = A.Plant_Id\n";
            }

            String sqlWhere = getSQLWhere(sc);
            // Binding happens only when a WHERE clause was added, so the number of placeholders
            // and bound values stays in step.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList();
            int idx = 1;
            Employee emp = null;
            while (rs.next()) {
                idx = 1;
                emp = new Employee(rs.getLong(idx++));
                emp.setEmployeeNumber(rs.getLong(idx++));
                emp.setName(rs.getString(idx++));
                al.add(emp);
            }

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return (al);
    }

    /* (non-Javadoc)
         * @see IPDRouteControl#getAllCustomerForRC(obvatia.dal.Transaction, java.util.List)
         */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(Transaction trans, List<RouteControl> routeControlList) throws ServerArchipelException {
        return getAllCustomerForRC(trans, routeControlList, false);
    }

    /* (non-Javadoc)
    * @see IPDRouteControl#getAllCustomerForRC(obvatia.dal.Transaction, java.util.List, boolean)
    */
    @Override
    public ArrayList<Customer> getAllCustomerForRC(Transaction trans, List<RouteControl> routeControlList, boolean distinct) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            if (routeControlList == null || routeControlList.size() < 1) {    // if empty list or null then return
                return null;
            }
            if (distinct) {
                sqlStatement = "select distinct s.customer_link_id from stop s where s.routecontrol_id in \n";
            } else {
                sqlStatement = "select s.customer_link_id from stop s where s.routecontrol_id in \n";
            }
            // The ids are written directly into an IN list instead of bound. For example, ids 5, 8
            // and 12 give "(5, 8, 12)". A closing parenthesis is added only after the last
            // element, so the size must not change while iterating.
            StringBuilder rcIDs = new StringBuilder("(");
            int index = 1;
            Iterator<RouteControl> it = routeControlList.iterator();
            while (it.hasNext()) {
                RouteControl rc = it.next();
                ABSUtil.concatenateStringsToStringBuilder(rcIDs, rc.getID() + (index == routeControlList.size() ? ")" : ", "));
                index++;
            }

            sqlStatement += rcIDs.toString();

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint, and the list still grows as rows are read.
            list = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }

            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an SQLException has been handled. Callers then receive null.
        return null;
    }


    /* (non-Javadoc)
      * @see obvatia.dal.billing.IPDRouteControl#getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(obvatia.dal.Transaction, obvatia.bl.billing.RouteControl)
      */
    @Override
    public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> list = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT DISTINCT S.CUSTOMER_LINK_ID" +
                    " FROM STOP S" +
                    " WHERE S.ROUTECONTROL_ID = ?" +
                    " AND S.STATUS IN (0,3) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControl.getID());
            rs = stmt.executeQuery();

            list = new ArrayList<Customer>();
            while (rs.next()) {
                Customer cust = new Customer();
                cust.setID(rs.getLong(1));
                list.add(cust);
            }

            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /* (non-Javadoc)
      * @see IPDRouteControl#updateRouteControlWorkstationLock(obvatia.dal.Transaction, long, boolean)
      */
    @Override
    public void updateRouteControlWorkstationLock(Transaction trans, long routeControlID, boolean unlock) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = trans.getConnection();
            String sqlStatement = "" +
                    "update routecontrol set " +
                    "   LOCKWORKSTATION_ID = ?," +
                    " locktimestamp = ?" +
                    " where routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            if (unlock) {
                stmt.setNull(1, Types.NUMERIC);
                stmt.setNull(2, Types.TIMESTAMP);
            } else {
                stmt.setLong(1, getSession().getWorkstation().getID());
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            }
            stmt.setLong(3, routeControlID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

}
