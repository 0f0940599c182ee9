package obvatia.dal.garment;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    /**
     * Finds work order lines that could be linked to the given purchase order line but are not
     * linked yet. A line qualifies when it has the same product and size, deliver-from value 2,
     * and the processing stockroom of the purchase order header, and it is linked neither directly
     * nor through workorderlinepurchordline. With getWorkOrderEmblem, lines whose emblem points at
     * the purchase order line also qualify.
     */
    private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesNotLinked(Transaction trans, long purchaseOrderLineID,
            boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();

        try {
            String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,"
                    + "c.name,c.customernumber,d.wearername,d.wearernumber,"
                    + "b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
                    + "a.requestdate, a.referencenumber , a.neededdate, ";

            sqlStatement += PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS");

            sqlStatement += " , a.origin, b.requestedgrade_id,"
                    + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                    + " ,b.purchaseorderline_id ";
            // delivery information
            sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";

            sqlStatement += " from workorder a "
                    + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                    + "left outer join customer c on a.customer_link_id = c.customer_id "
                    + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                    + "workorderline b ";

            if (getWorkOrderEmblem) {
                // The emblem join is nested: the inner join to workorderlineemblempoline comes
                // first, and the trailing ON ties e to b. Reordering these three strings changes
                // which ON belongs to which join.
                sqlStatement += " left outer join  workorderlineemblem e ";
                // The emblem may be also linked to a po line ,so we join the workorderlineemblempoline

                sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
                sqlStatement += " on e.workorderline_id = b.workorderline_id ";
            }

            // inline view containing our own poline , source for the WO

            sqlStatement += " ,(select pol.purchaseorderheader_id, "
                    + "         pol.purchaseorderline_id, "
                    + "         poh.stockroom_id, "
                    + "         pol.product_link_id, "
                    + "         pol.sizedefinition_link_id "
                    + "    from purchaseorderline pol, purchaseorderheader poh "
                    + "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id "
                    + "     and pol.purchaseorderline_id = ? ) POL_LINK ";

            sqlStatement += " where (a.workorder_id = b.workorder_id) ";

            // This block and the emblem OR below are closed by one bracket, so an emblem match
            // bypasses every product, size, stockroom and link condition.
            sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id "
                    + "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
                    + "   and a.deliverfrom = ? "
                    + "   and a.processingstockroom_id = POL_LINK.stockroom_id  " + ")"
                    // WO line must not already be linked to this PO line
                    + "  \tand nvl ( b.purchaseorderline_id , 0 ) != ?"
                    + "  \tand not exists (select 1 from workorderlinepurchordline wolpol where wolpol.workorderline_id = b.workorderline_id and wolpol.purchaseorderline_id = ?) ";

            // These two placeholders exist only when the emblem join was added, because e and
            // wolepol are unknown otherwise.
            if (getWorkOrderEmblem) {
                sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
            }

            sqlStatement += ")";

            if (onlyDirectIssue) {
                sqlStatement += " and (a.deliverfrom = ?) ";
            }

            // Append selection criteria SQL statement
            String sqlWhere = getSQLWhere(sc);
            // The selection criteria are ANDed after the closing bracket, so they also limit the
            // emblem matches.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);
            // Bind variables

            int i = 1;
            // Bind order must follow the placeholders in the text. The status description
            // subselect comes first, then POL_LINK, the deliver-from value, the two link
            // exclusions, the optional emblem pair, the optional direct issue value, and last the
            // selection criteria.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderLineID); // POL_LINK
            // The value 2 for a.deliverfrom inside the main matching branch.
            stmt.setLong(i++, 2L);
            stmt.setLong(i++, purchaseOrderLineID);
            stmt.setLong(i++, purchaseOrderLineID);

            if (getWorkOrderEmblem) {
                stmt.setLong(i++, purchaseOrderLineID);
                stmt.setLong(i++, purchaseOrderLineID);
            }

            // The value 1 for deliver-from, as in the direct issue filter described for the public
            // method.
            if (onlyDirectIssue) {
                stmt.setLong(i++, 1L);
            }

            // Bind bind variables
            if (sqlWhere != null) {
                // Criteria placeholders start at the next free index, so i must already count
                // every bind above.
                doBindVariables(i, stmt, sc);
            }
            // Execute statement
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));
                // Columns are read by position from 3 on. Adding or moving a select column means
                // shifting every later read, in both query methods.
                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));

                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus()
                        .setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));

                // Additional WO attribute
                line.getWorkOrder().setOrigin(rs.getInt(index++));

                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));
                // getLong gives 0 when the column is null, so 0 stands for no direct link.
                long polId = rs.getLong(index++); // linked garment POL or 0
                line.setPurchaseOrderLine(new PurchaseOrderLine(polId));

                // Compose delivery information
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
                line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

                // getLong returns 0 for a null approval user. wasNull is what separates a missing
                // approver from id 0.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    // Skips username and fullname so the approval timestamp is still read from its
                    // own column.
                    index += 2;
                }

                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                // Add complete record
                al.add(line);
            }
        } catch (SQLException e) {
            // If the handler returns without throwing, the list returned below holds the rows read
            // before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Gets the work order lines for a purchase order line.
     * 
     * @param trans               the transaction
     * @param purchaseOrderLineID the purchase order line
     * @param onlyDirectIssue     if true, only work orders with deliver-from value 1 are returned
     * @param getWorkOrderEmblem  if true, the purchase order lines of the work order line emblems are
     *                            also searched
     * @param showWorkorders      1 for linked, 2 for not linked, 3 for all work order lines
     * @param sc                  additional selection criteria
     * @return ArrayList of WorkOrderLines, or null for any other value of showWorkorders
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines(Transaction trans, long purchaseOrderLineID,
            boolean onlyDirectIssue, boolean getWorkOrderEmblem, int showWorkorders, SelectionCriteria sc)
            throws ServerArchipelException {
        // Only 1, 2 and 3 are accepted. Callers must be ready for null with any other value.
        if (showWorkorders == 1) {
            return getPurchaseWorkOrderLinesLinked(trans, purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
        } else if (showWorkorders == 2) {
            return getPurchaseWorkOrderLinesNotLinked(trans, purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem,
                    sc);
        } else if (showWorkorders == 3) {
            return getPurchaseWorkOrderLinesAll(trans, purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
        } else {
            return null;
        }
    }

    /**
     * Returns the lines of one work order that are linked to any line of one purchase order
     * header. A link may be direct through b.purchaseorderline_id or go through
     * workorderlinepurchordline. The list is raw-typed but holds only WorkOrderLine objects.
     */
    @Override
    public ArrayList getPurchaseWorkOrderLines(Transaction trans, long purchaseOrderHeaderID, long workOrderID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList<WorkOrderLine>();

        try {
            String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,"
                    + "c.name,c.customernumber,d.wearername,d.wearernumber,"
                    + "b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
                    + "a.requestdate, a.referencenumber , a.neededdate, ";

            sqlStatement += PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS");

            // The two link columns come next to each other, and the reading code below depends on
            // that order.
            sqlStatement += " , a.origin, b.requestedgrade_id,"
                    + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                    + " ,b.purchaseorderline_id, wolpol.purchaseorderline_id "; // one of these two is populated
            // delivery information
            sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";

            // The left join on wolpol keeps lines without an indirect link, so a direct link on b
            // alone is enough to match.
            sqlStatement += " from workorder a " + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                    + "left outer join customer c on a.customer_link_id = c.customer_id "
                    + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                    + "workorderline b "
                    + "left outer join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id "
                    + " , purchaseorderline pol " + " , purchaseorderheader poh "
                    + " where a.workorder_id = b.workorder_id " + " and poh.purchaseorderheader_id = pol.purchaseorderheader_id "
                    + " and (b.purchaseorderline_id = pol.purchaseorderline_id"
                    + " or wolpol.purchaseorderline_id = pol.purchaseorderline_id) "
                    + " and poh.purchaseorderheader_id = ? " + " and a.workorder_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Bind variables

            int i = 1;
            // The first bind belongs to the status description subselect, ahead of the header and
            // work order ids.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderHeaderID);
            stmt.setLong(i++, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));
                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));

                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus()
                        .setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));

                // Additional WO attribute
                line.getWorkOrder().setOrigin(rs.getInt(index++));

                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));

                // First attribute may be one of these two
                line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                // When the direct link is null, the indirect link column is used. Otherwise that
                // column is skipped so later reads stay aligned.
                if (rs.wasNull()) {
                    line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                } else {
                    index++;
                }
                // Compose delivery information
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

                // As above, a null approval user leaves no approval user set and skips two
                // columns.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    index += 2;
                }

                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                // Add complete record
                al.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void updateExpectedDate(Transaction trans, long purchaseOrderLineID, Date date,
            int ssUpdateEddOnConfirmPO) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // Only settings 2 and 3 add a deliver-from filter. Any other value updates without regard
        // to deliver-from.
        boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2
                || ssUpdateEddOnConfirmPO == 3);
        try {
            // Updates only open lines, where ordered is more than filled plus cancelled. For
            // example, ordered 10, filled 6 and cancelled 4 is not updated, while ordered 10 and
            // filled 6 is. Each line must also belong to a customer work order whose status and
            // origin are not in the excluded lists. The second branch covers lines linked through
            // workorderlinepurchordline and requires no direct link. IN handles a line that
            // appears in both branches.
            String sqlStatement = "" +
                    " UPDATE WORKORDERLINE" +
                    "    SET EXPECTEDDATE                = ?," +
                    "        WORKORDERLINE.TIMESTAMP     = ?," +
                    "        WORKORDERLINE.SYSTEMUSER_ID = ? " +
                    " WHERE WORKORDERLINE.WORKORDERLINE_ID IN (" +
                    "SELECT WOL.WORKORDERLINE_ID \n" +
                    "  FROM WORKORDERLINE WOL \n" +
                    "  JOIN WORKORDER WO \n" +
                    "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    " WHERE WOL.PURCHASEORDERLINE_ID = ? \n" +
                    "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                    "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                    (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                    "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                    "   AND WO.ORIGIN NOT IN (?, ?, ?) \n" +
                    "UNION ALL \n" +
                    "SELECT WOL.WORKORDERLINE_ID \n" +
                    "  FROM WORKORDERLINEPURCHORDLINE WOLPOL \n" +
                    "  JOIN WORKORDERLINE WOL \n" +
                    "    ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n" +
                    "  JOIN WORKORDER WO \n" +
                    "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    " WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n" +
                    "   AND WOL.PURCHASEORDERLINE_ID IS NULL \n" +
                    "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                    "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                    (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                    "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                    "   AND WO.ORIGIN NOT IN (?, ?, ?)" +
                    ")";
            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);

            // Bind variables
            int index = 1;

            // The three SET values come before the placeholders of the subquery.
            stmt.setDate(index++, date);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());

            // Same bindings for both parts of the UNION
            for (int i = 0; i < 2; i++) {
                // Each UNION branch has the same placeholder order: purchase order line, the
                // optional deliver-from, two statuses, then three origins. The loop binds that
                // order twice, so both branches must keep it.
                stmt.setLong(index++, purchaseOrderLineID);
                if (checkWoDeliverFrom) {
                    // Setting 2 matches deliver-from 2, and setting 3 matches deliver-from 1.
                    if (ssUpdateEddOnConfirmPO == 2) {
                        stmt.setLong(index++, 2L);
                    } else if (ssUpdateEddOnConfirmPO == 3) {
                        stmt.setLong(index++, 1L);
                    }
                }
                // Status ids are looked up by the codes "WO" "40" and "30" for the session locale
                // and excluded.
                stmt.setLong(index++, AppServer.getInstance().getStatusID(
                        "WO", "40", getSession().getLocale()));
                stmt.setLong(index++, AppServer.getInstance().getStatusID(
                        "WO", "30", getSession().getLocale()));
                // Origins 8, 9 and 12 are excluded. Both branches use the same three values.
                stmt.setInt(index++, 8);
                stmt.setInt(index++, 9);
                stmt.setInt(index++, 12);
            }

            // Execute statement
            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void updateExpectedDateForWorkOrder(Transaction trans, long workOrderID, Date date)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Sets the expected date on every line of the work order, with no check on quantities
            // or status.
            String sqlStatement = " UPDATE " + "WORKORDERLINE" + " SET " + "EXPECTEDDATE = ?, "
                    + " WORKORDERLINE.TIMESTAMP = ?," + " WORKORDERLINE.SYSTEMUSER_ID = ? "
                    + " WHERE WORKORDERLINE.WORKORDER_ID = ?";

            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);

            // Bind variables
            stmt.setDate(1, date);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            // Execute statement
            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    @Override
    public void updateStartRentDateForWorkOrder(Transaction trans, long workOrderID, Date date,
            boolean onlyIfNull) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // With onlyIfNull, lines that already have a start rent date keep it. Without it, all
            // lines of the work order are overwritten.
            String sqlStatement = " UPDATE " + "WORKORDERLINE" + " SET " + "STARTRENTDATE = ?, "
                    + " WORKORDERLINE.TIMESTAMP = ?," + " WORKORDERLINE.SYSTEMUSER_ID = ? "
                    + " WHERE WORKORDERLINE.WORKORDER_ID = ? " + (onlyIfNull ? " AND STARTRENTDATE IS NULL" : "");

            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);

            // Bind variables
            stmt.setDate(1, date);
            // The timestamp and user are written only on rows the WHERE clause matches, so skipped
            // lines keep their old audit values.
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            // Execute statement
            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
}
