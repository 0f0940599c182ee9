package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository 
public final class  PDInternetOrder extends	PersistenceDelegate<InternetOrder> implements IPDInternetOrder
{
    private IPDCustomer pdCustomer;
    // Used in getInternetOrderLineStandardQty
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    // Used in getInternetOrderLineStandardQty
    private IPDNonBusinessDay pdNonBusinessDay;
    // Used in getInternetOrderLineStandardQty
    private IPDStockCountScheduleDist pdStockCountScheduleDist;

    /**
     * @param dateFrom   from working day
     * @param dateTo to working day
     * @param customer_ID the long
     * @param departmentNumberFrom the long
     * @param departmentNumberTo the long
     * @param includeNotSpecified the boolean
     * @return ArrayList
     */
    public ArrayList<InternetOrder> getDetailCollectionForReport (Transaction trans,
                                                                     Date dateFrom, Date dateTo,
                                                                     long customer_ID, long departmentNumberFrom, long departmentNumberTo,
                                                                     boolean includeNotSpecified, boolean count, boolean order,
                                                                     long webUser_id, long reportrun_id)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InternetOrder> al = null;
        try {
            // The customer is loaded once and shared by every department built below, so all rows
            // refer to the same Customer instance.
            Customer cust = new Customer(customer_ID);
            pdCustomer.loadInfo(trans, cust);
            String sqlStatement = "select IO.INTERNETORDER_ID, "
                    + "       IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
                    + "       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE, IO.ORDERDATE " + "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
                    + "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and IO.ORDERDATE >= ? " + "and IO.ORDERDATE <= ? " + "and DEP.CUSTOMER_ID = ? ";
            // The department-number range wins over the report-run filter; when
            // departmentNumberFrom is -1 or lower, reportrun_id selects departments listed in
            // REPORTPARAM, and when both are -1 no department filter applies.
            if (departmentNumberFrom > -1) {
                sqlStatement += "and DEP.DEPARTMENTNUMBER >= ? " + "and DEP.DEPARTMENTNUMBER <= ? ";
            } else if (reportrun_id > -1) {
                sqlStatement += "and DEP.DEPARTMENT_ID in "
                        + "(SELECT T.NUMBER_VALUE FROM REPORTPARAM T WHERE T.REPORTPARAM_ID = ?)";
            }
            // When not-specified orders are excluded, orders with status 1 are dropped and at
            // least one line must carry a quantity.
            if (!includeNotSpecified) {
                sqlStatement += " and IO.STATUS != " + 1 + " "
                        + "and exists (select * from INTERNETORDERLINE IOL "
                        + "where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
                        + "IOL.QUANTITY is not null) ";
            }
            // Filter by webuser_id
            if (webUser_id != -1l) {
                sqlStatement = sqlStatement
                        + "and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)";
            }
            // wenn nicht bestellen und zählungen ausgewählt, die die menge bestellen/zählen;
            if  (!count || !order)
            {
                // Only applied when count or order is false: an order is kept if it has at least
                // one line whose type is not excluded. With count=false and order=false, only
                // lines of other types qualify; with both true the clause is skipped entirely.
                sqlStatement += "  and exists (select 1 from internetorderline iol where iol.internetorder_id = io.internetorder_id\n"
                        + (!count ? " and iol.type !=1" : "")
                        + (!order ? " and iol.type !=2" : "") + ")";
            }
            // Ordering by department number and then distribution point number gives the report
            // its grouping order.
            sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            // Bind indexes must follow the same order in which the optional SQL fragments were
            // appended: dates, customer, then department range or report run, then web user.
            // Adding a fragment without a matching setter at the same position shifts every later
            // parameter.
            int idx = 1;
            stmt.setDate(idx++, dateFrom);
            stmt.setDate(idx++, dateTo);
            stmt.setLong(idx++, customer_ID);
            if (departmentNumberFrom > -1) {
                stmt.setLong(idx++, departmentNumberFrom);
                stmt.setLong(idx++, departmentNumberTo);
            } else if (reportrun_id > -1) {
                stmt.setLong(idx++, reportrun_id);
            }
            if (webUser_id != -1l) {
                stmt.setLong(idx++, webUser_id);
            }

            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint for the list; the list grows as rows are read.
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                InternetOrder internetorder = new InternetOrder(rs.getLong(idx++));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                internetorder.getDistributionPoint().setDescription(rs.getString(idx++));
                // The string is compared with "Y", so a NULL in the ACTIVE column throws here and
                // the whole call goes to the exception handler.
                internetorder.getDistributionPoint().setActive(rs.getString(idx++).equals("Y") ? true : false);
                internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(idx++));
                internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(idx++).equals("Y") ? true : false);
                internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
                internetorder.setDate(rs.getDate(idx++));
                al.add(internetorder);
            }
        } catch (Exception e) {
            // Errors are passed to the handler; if it returns instead of throwing, the method
            // returns null or a partly filled list, so callers must cope with both.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private int getInternetOrderLineStandardQty(Transaction trans, final InternetOrder internetorder, final InternetOrderLine ioLine)
        throws ServerArchipelException {
        // Default entry point: the definition is not forced and the delivery date is determined
        // manually (-1).
        return getInternetOrderLineStandardQty(trans, internetorder, ioLine, false, -1, -1);
    }

    /**
     * Variant that can force the standard delivery line definition.
     */
    private int getInternetOrderLineStandardQty(Transaction trans, final InternetOrder internetorder, final InternetOrderLine ioLine,
                                                boolean alwaysStdQtyDelivery)
        throws ServerArchipelException {
        return getInternetOrderLineStandardQty(trans, internetorder, ioLine, alwaysStdQtyDelivery, -1, -1);
    }

    /**
     * Eine Methode, falls wir wirklich manuell Datum von Lieferung auswählen
     */
    private int getInternetOrderLineStandardQty(Transaction trans, final InternetOrder internetorder, final InternetOrderLine ioLine,
                                                boolean alwaysStdQtyDelivery, int deliveryDayDetermination, int typeOfMerchandise)
        throws ServerArchipelException {
        // EXPENSIVE_CODE Methodenaufruf pruefen
        int stdQty;
        Date deliveryDateVar = null;
        stdQty = ioLine.getStdQuantity();
        Customer customer = internetorder.getDistributionPoint().getDepartment().getCustomer();
        // This changes the shared Customer object, not a copy: after one forced call, later calls
        // for orders of the same customer also take the standard-definition branch.
        if (alwaysStdQtyDelivery) {
            customer.setStandardQtyDefinition(1);
        }

        if (customer.getStandardQtyDefinition() == 1) {
            // Wenn man manuell das Lieferungsdatum auswählt, wird es behalten
            if (deliveryDayDetermination == 0) {
                try {
                    deliveryDateVar = pdStockCountScheduleDist.getDeliveryVarAutomaticalDetermination (trans, customer.getID(), internetorder, typeOfMerchandise);
                } catch (Exception e) {
                    // If automatic determination fails, the message is only logged and the manual
                    // date is used, so the quantity is still computed.
                    ExceptionHandlerServer.addToLogOnly(e.getMessage());
                    deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(trans,
                        internetorder.getDistributionPoint(), internetorder.getDate());
                }
            } else {
                deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(trans,
                    internetorder.getDistributionPoint(), internetorder.getDate());
            }
            stdQty = pdStandardDeliveryLine.getStandardAmount(
                trans, internetorder.getDistributionPoint().getID(), ioLine.getProduct().getID(),
                ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID() , deliveryDateVar , false);
        } else {
            NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                internetorder.getDistributionPoint().getDepartment(), internetorder.getDate());
            // The department counts as open if there is no non-business day or its close status is
            // 3. If the day is moved, the target date is checked the same way. depOK is not read
            // afterwards in this method.
            boolean depOK = (nbd == null || nbd.getCloseStatus() == 3);
            if (!depOK && nbd.getMoveDays() != 0) {
                NonBusinessDay nbdMove =
                    pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                        internetorder.getDistributionPoint().getDepartment(), nbd.getMovedDate());
                depOK = (nbdMove == null || nbdMove.getCloseStatus() == 3);
            }
            ArrayList helperDates = PackingNoteGenerator.buildHelperDatesPerDepartment(trans, internetorder.getDate(),
                internetorder.getDistributionPoint().getDepartment(), nbd, pdNonBusinessDay);
            PackingNoteGenerator.HelperDay hd;
            for (Iterator it = helperDates.iterator(); it.hasNext();) {
                hd = (PackingNoteGenerator.HelperDay) it.next();
                // Helper days with close status 1 add nothing; status 2 is passed as the final
                // flag to getStandardAmount. In this branch the line's stored standard quantity is
                // the starting value and the amounts are added to it, whereas the other branch
                // replaces it.
                if (hd.closeStatus != 1) {
                    stdQty += pdStandardDeliveryLine.getStandardAmount(trans, internetorder.getDistributionPoint().getID(),
                        ioLine.getProduct().getID(), ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID() , hd.date,
                        hd.closeStatus == 2);
                }
            }
        }
        // consider occupancy
        if (ioLine.getProduct().isOccupancyRelated()) {
            // Occupancy is a percentage and the result is rounded up, e.g. 7 units at 85% gives
            // 5.95, which becomes 6; at 100% the quantity is unchanged.
            stdQty =
                (int) ABSUtil.roundUp(stdQty * internetorder.getDistributionPoint().getDepartment().getOccupancy() / 100.0);
        }
        return stdQty;
    }

    @Override
    public ArrayList getCollection (final Transaction trans, Date date, long customer_ID, long webUserID)
        throws ServerArchipelException {
        // -1 means no distribution point filter.
        return getCollection(trans, date, customer_ID, webUserID, -1L);
    }

    public ArrayList getCollection (final Transaction trans, Date date, long customer_ID, long webUserID,
                                    long distribPoint_ID)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Orders only for the active departments
            String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, IO.TIMESTAMP, "
                    + "IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
                    + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE " + "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP " + "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and IO.ORDERDATE = ? "
                    + "and DEP.CUSTOMER_ID = ? and DEP.ACTIVE = 'Y' ";

            if (webUserID != -1l) {
                // With a web user, an order passes if the user is linked to its department or if
                // the user has no link to that department at all. Both branches take the same user
                // id, so the id is bound twice.
                sqlStatement = sqlStatement + "and (exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)"
                        + "or not exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID))";
            }
            if (distribPoint_ID != -1l) {
                sqlStatement = sqlStatement + " and IO.DISTRIBUTIONPOINT_LINK_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, date);
            stmt.setLong(index++, customer_ID);
            if (webUserID != -1l) {
                stmt.setLong(index++, webUserID);
                stmt.setLong(index++, webUserID);
            }
            if (distribPoint_ID != -1l) {
                stmt.setLong(index++, distribPoint_ID);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                InternetOrder internetorder = new InternetOrder(id);
                internetorder.setStatus(rs.getInt(2));
                internetorder.setSystemUserID(rs.getLong(3));
                internetorder.setTimestamp(rs.getTimestamp(4));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
                internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
                internetorder.getDistributionPoint().setDescription(rs.getString(7));
                internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y") ? true : false);
                internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
                internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
                internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
                internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
                internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(13).equals("Y") ? true : false);
                // The order date is taken from the parameter rather than read back, since the
                // query matches it exactly.
                internetorder.setDate(date);
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param trans the Transaction
     * @param date
     * @param stockCountScheduleID the long
     * @param webUserID           the long
     * @return ArrayList
     */
    @Override
    public ArrayList<InternetOrder> getCollectionForSCS (final Transaction trans, Date date, long stockCountScheduleID,
                                                            long webUserID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InternetOrder> al = null;
        try {
            String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, IO.TIMESTAMP, "
                    + "IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
                    + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE, "
                    + "SCSDEP.COUNTSEQUENCE, IO.WEBUSER_ID, WU.LOGINNAME from INTERNETORDER IO left outer JOIN WEBUSER WU ON WU.WEBUSER_ID = IO.WEBUSER_ID, DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP, STOCKCOUNTSCHEDULEDIST SCSDEP where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and DIP.DISTRIBUTIONPOINT_ID = SCSDEP.DISTRIBUTIONPOINT_ID "
                    + "and IO.ORDERDATE = ? and SCSDEP.STOCKCOUNTSCHEDULE_ID = ? ";
            if (webUserID != -1l) {
                // Unlike getCollection, the not-exists branch does not restrict on the department:
                // the order passes if the user is linked to the department, or if the user has no
                // department link for that customer at all.
                sqlStatement = sqlStatement + "and (exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) "
                        + "or not exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where  "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID))";
            }
            // The leading space is omitted because the preceding fragments end with a space or a
            // closing parenthesis.
            sqlStatement = sqlStatement + "order by IO.INTERNETORDER_ID ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, stockCountScheduleID);
            if (webUserID != -1l) {
                stmt.setLong(3, webUserID);
                stmt.setLong(4, webUserID);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                InternetOrder internetorder = new InternetOrder(id);
                internetorder.setStatus(rs.getInt(2));
                internetorder.setSystemUserID(rs.getLong(3));
                internetorder.setTimestamp(rs.getTimestamp(4));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
                internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
                internetorder.getDistributionPoint().setDescription(rs.getString(7));
                internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y") ? true : false);
                internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
                internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
                internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
                internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
                internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(13).equals("Y") ? true : false);
                internetorder.setDate(date);
                internetorder.setCountSequence(rs.getLong(14));
                // webuser (optional) in internetorder
                long wu_id = rs.getLong(15);
                // With the left outer join, a missing web user reads as 0 through getLong, so only
                // positive ids create a WEBUser.
                if (wu_id > 0) {
                    WEBUser wu = new WEBUser(wu_id);
                    wu.setLoginName(rs.getString(16));
                    internetorder.setWebUser(wu);
                }
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param trans
     *          the Transaction
     * @param sc
     *          the selection criteria
     * @return
     *          the collection
     */
    public ArrayList getCollection (Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The expression 0=0 lets the optional criteria always be appended with AND.
            String sqlStatement = "SELECT INTERNETORDER_ID, orderdate, status, DISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, WEBUSER_ID FROM INTERNETORDER WHERE 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when getSQLWhere produced a clause; doBindVariables must
            // bind in the same order in which the where clause was built.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                InternetOrder internetorder = new InternetOrder(id);
                internetorder.setDate(rs.getDate(idx++));
                internetorder.setStatus(rs.getInt(idx++));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                internetorder.setSystemUserID(rs.getLong(idx++));
                internetorder.setTimestamp(rs.getTimestamp(idx++));
                id = rs.getLong(idx++);
                // optional as datatype long
                if (rs.wasNull()) {
                    internetorder.setWebUser(null);
                } else {
                    internetorder.setWebUser(new WEBUser(id));
                }
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
