package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    @Override
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService(Transaction trans,
            long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
        // ssUpdateEddOnConfirmPO 2 or 3 restricts the result to work orders with a matching deliver-from value
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;
        try {
            String sqlStatement = "select " + 
                    "wo.workorder_id, " + 
                    "wo.processingstockroom_id, " + 
                    "wo.customer_link_id, \n " + 
                    "(select we.wearer_id \n from weareremployment we \n " + 
                    "where we.weareremployment_id = wo.weareremployment_link_id), " + 
                    "wo.businessunit_id, \n " + 
                    "(select dp.department_id \n " + 
                    "from distributionpoint dp \n " + 
                    "where dp.distributionpoint_id = wo.distributionpoint_link_id), " + 
                    "wo.origin, \n " + 
                    "wol.workorderline_id, " + 
                    "wol.product_link_id, " + 
                    "wol.prewash \n" + 
                    "from workorder wo, workorderline wol \n" +
                    "where wo.workorder_id = wol.workorder_id \n" +
                    "and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n" +
                    "and wo.status_id <> ? \n" +
                    "and wo.status_id <> ? \n" +
                    "and wo.customer_link_id is not null \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    /* also check WO.deliverFrom when requested */
                    ((checkWoDeliverFrom) ? " AND WO.DELIVERFROM = ? " : "") +
                    " and wol.purchaseorderline_id = ? \n" +
                    "union all \n" +
                    "select " +
                    "wo.workorder_id, " + 
                    "wo.processingstockroom_id, " + 
                    "wo.customer_link_id, \n" + 
                    " (select we.wearer_id \n " + 
                    "from weareremployment we \n " + 
                    "where we.weareremployment_id = wo.weareremployment_link_id), " + 
                    "wo.businessunit_id, \n" + 
                    " (select dp.department_id \n " + 
                    "from distributionpoint dp \n " + 
                    "where dp.distributionpoint_id = wo.distributionpoint_link_id), " + 
                    "wo.origin, \n" + 
                    " wol.workorderline_id, " + 
                    "wol.product_link_id, " + 
                    "wol.prewash \n" +
                    "from workorderlinepurchordline wolpol \n" + 
                    "join workorderline wol on wol.workorderline_id = wolpol.workorderline_id \n" + 
                    "join workorder wo on wo.workorder_id = wol.workorder_id \n" + 
                    "where wolpol.purchaseorderline_id = ? \n" + 
                    "and wol.purchaseorderline_id is null \n" + 
                    "and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n" + 
                    "and wo.status_id <> ? \n" + 
                    "and wo.status_id <> ? \n" + 
                    "and wo.customer_link_id is not null \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    /* also check WO.deliverFrom when requested */
                    ((checkWoDeliverFrom) ? " AND WO.DELIVERFROM = ? " : "") +
                    " order by 1";

            stmt = con.prepareStatement(sqlStatement);
            // The bind order must follow the placeholders exactly. The first branch takes two
            // statuses, three origins, an optional deliver-from value, then the purchase order
            // line. The second branch takes the purchase order line first, then the same statuses,
            // origins and optional deliver-from value. That makes 11 binds, or 13 when
            // checkWoDeliverFrom is set.
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            stmt.setInt(index++, 8);
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                // A setting of 2 binds deliver-from value 2, and a setting of 3 binds value 1.
                // These are the only two settings that add the placeholder.
                if (ssUpdateEddOnConfirmPO == 2)
                    stmt.setLong(index++, 2L);
                else if (ssUpdateEddOnConfirmPO == 3)
                    stmt.setLong(index++, 1L);
            }
            stmt.setLong(index++, purchaseOrderLineID);
            // 2nd query
            stmt.setLong(index++, purchaseOrderLineID);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            stmt.setInt(index++, 8);
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2)
                    stmt.setLong(index++, 2L);
                else if (ssUpdateEddOnConfirmPO == 3)
                    stmt.setLong(index++, 1L);
            }
            rs = stmt.executeQuery();
            WorkOrder wo = null;
            long id = -1;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                // Rows for one work order are only merged when they arrive next to each other,
                // which the "order by 1" on workorder_id guarantees; without that ordering the
                // same work order would be added several times, each with only some of its lines.
                if (wo == null || id != wo.getID()) {
                    wo = new WorkOrder(id);
                    id = rs.getLong(index++);
                    // getLong returns 0 for SQL NULL, so wasNull decides whether a stock room is
                    // attached at all.
                    if (!rs.wasNull()) {
                        wo.setProcessingStockRoom(new StockRoom(id));
                    }
                    // No null check is needed here because both branches of the query require
                    // customer_link_id to be non-null.
                    wo.setCustomer(new Customer(rs.getLong(index++)));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        // The wearer and department columns come from scalar subqueries, so they
                        // are NULL when the link is missing. In that case no WearerEmployment or
                        // DistributionPoint object is created.
                        wo.setWearerEmployment(new WearerEmployment());
                        wo.getWearerEmployment().setWearer(new Wearer(id));
                    }
                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setDistributionPoint(new DistributionPoint());
                        wo.getDistributionPoint().setDepartment(new Department(id));
                    }
                    wo.setOrigin(rs.getInt(index++));
                    workOrders.add(wo);
                } else {
                    // Header columns 2 to 7 were already read for this work order, so they are
                    // skipped. index is 2 here and becomes 8, which is wol.workorderline_id.
                    index = index + 6;
                }
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
                wol.setProduct(new Product(rs.getLong(index++)));
                wol.setPrewash(rs.getInt(index++));
                // The line list is created on the first line of each work order, so every returned
                // work order has at least one line.
                if (wo.getAllWorkOrderLines() == null) {
                    wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
                }
                wo.getAllWorkOrderLines().add(wol);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the work orders
            // collected up to the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }

    @Override
    public Date getFirstNeededDate(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
        return getFirstNeededDate(trans, stockReservationPerGradeID, false);
    }

    @Override
    public Date getFirstNeededDate(Transaction trans, long stockReservationPerGradeID, boolean usePriorities) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The status lookups run before the try, so a failure here is not passed through
        // ExceptionHandlerServer.
        long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
        long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
        try {
            // MIN over no rows still returns one row holding NULL, so getDate returns null. The
            // caller therefore gets null both when nothing matches and when an error is handled.
            String sqlStatement = "SELECT MIN(NEEDEDDATE) from\n(select NEEDEDDATE, wol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "union all\n" +
                    "select NEEDEDDATE, wolpol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, workorderlinepurchordline wolpol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "   AND wolpol.workorderline_id = wol.workorderline_id) x\n" +
                    "   where\n" +                                
                    "   nvl(x.PURCHASEORDERLINE_ID, 0) = 0 OR\n" +
                    "       x.PURCHASEORDERLINE_ID IN\n" +
                    "       (SELECT PURCHASEORDERLINE_ID\n" +
                    "           FROM PURCHASEORDERLINE, PURCHASEORDERHEADER\n" +
                    "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID =\n" +
                    "                PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID\n" +
                    "            AND (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED > 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED > 0 AND\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED) <\n" +
                    "                (select sum(Quantity)\n" +
                    "                     from WORKORDERLINERESERVATION\n" +
                    "                    where STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "                      AND WORKORDERLINE_ID in\n" +
                    "                          (select wol1.workorderline_id\n" +
                    "                             from workorderline wol1\n" +
                    "                            where wol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID\n" +
                    "                           union\n" +
                    "                           select wolpol1.workorderline_id\n" +
                    "                             from workorderlinepurchordline wolpol1\n" +
                    "                            where wolpol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID)) AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?))))";

            stmt = con.prepareStatement(sqlStatement);
            // There are 11 binds, in placeholder order: the grade ID for each union branch, three
            // completed/cancelled pairs, the grade ID inside the sum subquery, and a last
            // completed/cancelled pair.
            int idx = 1;
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public void updateForPurchaseOrderApproval(Transaction trans, long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // Update the ordered flag and the timestamp
            String sqlStatement = " UPDATE WORKORDER SET ORDERED = 'Y', TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
                    " WHERE WORKORDER_ID in (select WORKORDER_ID from WORKORDERLINE where  PURCHASEORDERLINE_ID  = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, purchaseOrderLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // A failure while closing is also passed to the handler, so it does not replace an
                // exception already handled in the catch.
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    @Override
    public ArrayList getCancelAmounts(Transaction trans, long workOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // One row is returned per purchase order line and product recordpassivestock value,
            // with the open quantity summed over the work order's lines.
            String sqlStatement = "select sum(a.quantityordered-a.quantityfilled-a.quantitycancelled),"
                    + "a.purchaseorderline_id, b.recordpassivestock "
                    + "from workorderline a, product b "
                    + "where a.workorder_id = ? "
                    + "and a.purchaseorderline_id is not null "
                    + "and a.product_link_id = b.product_id "
                    + "group by a.purchaseorderline_id, b.recordpassivestock ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            // The result is a flat list of triples: open quantity (Integer), purchase order line
            // ID (Long) and recordpassivestock (String). For example, two groups give six entries.
            // It stays null if the failure happens before this point.
            al = new ArrayList();
            while (rs.next()) {
                int value = rs.getInt(1);
                // Groups with no open quantity, or a negative one, are left out entirely, so an
                // empty list means nothing is left to cancel.
                if (value > 0) {
                    al.add(Integer.valueOf(value));
                    al.add(Long.valueOf(rs.getLong(2)));
                    al.add(rs.getString(3));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getInfoCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0 = 0" lets the optional criteria always be appended with a leading AND.
            String sqlStatement = "select A.WORKORDER_ID, A.WORKORDERNUMBER from WORKORDER A where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY A.WORKORDERNUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria produced a WHERE fragment; getSQLWhere and
            // doBindVariables have to agree on the placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is used only as an initial capacity for the list and does not limit
            // the number of rows.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getOutstandingWorkOrders(Transaction trans, long customerID, long buID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        try {
            String sqlStatement = "select WORKORDER_ID, WORKORDERNUMBER, NEEDEDDATE from WORKORDER "
                    + " where BUSINESSUNIT_ID = ? AND CUSTOMER_LINK_ID = ? "
                    + "AND STATUS_ID NOT IN (?, ?) "
                    + "order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, statusCancelledID);
            stmt.setLong(4, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                workorder.setNeededDate(rs.getDate(3));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Failures return null here, while a query with no matches returns an empty list.
            // Callers have to tell the two apart.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getOutstandingWOPerWearerEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        try {
            String sqlStatement = "select WORKORDER_ID from WORKORDER "
                    + " where WEAREREMPLOYMENT_LINK_ID = ? "
                    + "AND STATUS_ID NOT IN (?, ?) "
                    + "order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, statusCancelledID);
            stmt.setLong(3, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // As in the other outstanding-order lookups, null means the query failed and an empty
            // list means nothing matched.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getOutstandingWorkOrders(Transaction trans, long customerID, long prodID, long sizeID, int customerSelection) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        String customerField = "customer_id";
        // The column name is concatenated into the SQL, but it only ever comes from this fixed
        // set. Any other selection value keeps customer_id.
        switch (customerSelection) {
            case 0:
                customerField = "customer_id";
                break;
            case 1:
                customerField = "debtor_id";
                break;
            case 2:
                customerField = "masteraccount_id";
                break;
            case 3:
                customerField = "commoncustomer_id";
                break;
            case 4:
                customerField = "othercustomer_id";
                break;
        }
        try {
            // distinct is needed because the join with workorderline yields one row per matching
            // line of the same work order.
            String sqlStatement = "  select distinct \t\t\t\t wo.workorder_id, \t\t\t\t wo.workordernumber, "
                    + "         w.wearernumber,\t\t\t\t c.customernumber"
                    + "     from workorder wo, workorderline wol, customer c, weareremployment we, wearer w "
                    + "   where wo.customer_link_id = c.customer_id "
                    + "     and wol.workorder_id = wo.workorder_id "
                    + "     and we.weareremployment_id = wo.weareremployment_link_id "
                    + "     and w.wearer_id = we.wearer_id "
                    + "     and c." + customerField + " = ? "
                    + "     and c.active = ? "
                    + "     and wol.product_link_id = ? "
                    + "     and wo.status_id not in (?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // Only work orders of customers whose active flag is 'Y' are returned.
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, prodID);
            // The same two WO status IDs are excluded in all the outstanding-order queries, and
            // they are bound in the same order.
            stmt.setLong(idx++, statusCancelledID);
            stmt.setLong(idx++, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                WorkOrder workorder = new WorkOrder(rs.getLong(idx++));
                workorder.setWorkOrderNumber(rs.getLong(idx++));
                workorder.setDeliverFrom(rs.getLong(idx++));
                workorder.setCustomer(new Customer());
                workorder.getCustomer().setNumber(rs.getLong(idx++));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


}
