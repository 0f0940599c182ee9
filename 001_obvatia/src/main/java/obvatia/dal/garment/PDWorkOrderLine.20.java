package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Reads and writes work order line data inside a caller-supplied Transaction; every method uses
 * trans.getConnection() and leaves commit, rollback and connection closing to the caller.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    /**
     * Collects uninvoiced embellishment sales-history rows for a customer and merges them into the
     * matching entries of arWorkOrderLines, which is changed in place and returned. Work order
     * lines not already in that list are read but dropped. Returns null only when
     * ExceptionHandlerServer.handle returns instead of throwing.
     */
    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(Transaction trans,
                                                                       BusinessUnit invoiceBU,
                                                                       Customer customer,
                                                                       ArrayList arDeliveryNoteIDs,
                                                                       ArrayList arWorkOrderLines)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlIn = "";
            StringBuilder sb = new StringBuilder(sqlIn);
            // A null or empty arDeliveryNoteIDs adds no packing-note filter, so every qualifying
            // packing note for the customer is included. Each element must be a Long or the cast
            // throws.
            if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{" AND PN.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    // The IDs are written into the SQL text, not bound, so the statement text
                    // changes with each distinct ID list. For IDs 5, 7 and 9 the clause reads "
                    // AND PN.PACKINGNOTE_ID IN (5, 7, 9) ".
                    ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{String.valueOf(((Long) arDeliveryNoteIDs.get(
                            i)).longValue()) + (i == arDeliveryNoteIDs.size() - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{") "});
            }
            sqlIn = sb.toString();
            // The first pass covers only work orders that allow partial invoicing. A row qualifies
            // only when the packing note status is bound below and none of the sales-history row,
            // packing note line or work order carries an invoice header (a null counts as 0).
            // ORDER BY 1, 2 groups rows by line and then by emblem, which the running total below
            // depends on. FOR UPDATE locks the selected sales-history rows until the caller's
            // transaction ends.
            String sqlStatement =
                    "SELECT WOL.WORKORDERLINE_ID, \n               WOLE.WORKORDERLINEEMBLEM_ID, \n               WOLE.PRODUCT_ID, \n               WOLE.SIZEDEFINITION_ID, \n               WOLE.SALESPRICE,  \n               GSH.GARMENTSALESHISTORY_ID,  \n               GSH.QUANTITY \n          FROM WORKORDERLINEEMBLEM WOLE, \n               GARMENTSALESHISTORY GSH, \n               WORKORDER           WO, \n               PACKINGNOTELINE     PNL, \n               PACKINGNOTE         PN, \n               WORKORDERLINE       WOL \n         WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n           AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n           AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n           AND PN.STATUS_ID = ?  \n           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n           AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n           AND WO.CUSTOMER_LINK_ID = ?  \n" +
                            (invoiceBU != null ? "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? ) \n" : "") +
                            "           AND WO.ALLOWPARTIALINVOICING = 'Y' \n" +
                            sqlIn +
                            "         ORDER BY 1, 2 \n" +
                            "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            // Binding order must follow the placeholders: packing note status, customer, then
            // three business-unit IDs only when invoiceBU is given. Adding the optional clause
            // without its three binds shifts every later index.
            int index = 1;
            stmt.setLong(index++,
                    AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            long prevWolID = -1L,
                    prevWolEmbID = -1L;
            WorkOrderLine wol = null;
            int billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                // A new WorkOrderLine is built only when the line ID changes. List lookups through
                // contains and indexOf then find the caller's instance by equality, not this one.
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs()
                        .add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                // The running total restarts whenever the line or emblem changes. This is correct
                // only because of the ORDER BY. For three history rows on one emblem with
                // quantities 4, 2 and 1, qtyIssued ends at 7.
                if ((prevWolID == wolID) && (prevWolEmbID == woleID)) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // A fresh emblem object is built for every row. When the caller's line already
                // holds an equal emblem, that emblem's sales-history IDs are appended to the new
                // one, and the new one replaces it at the same position. In this way IDs from
                // earlier rows and earlier calls build up on the latest object.
                if (arWorkOrderLines.contains(wol)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                            .contains(wole)) {
                        ArrayList allEmblems =
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs()
                                        .size(); i++) {
                                    wole.getGarmentSalesHistoryIDs()
                                            .add(emb.getGarmentSalesHistoryIDs()
                                                    .get(i));
                                }
                                // Only set is called on the list being iterated, never add or
                                // remove, so the iterator stays valid.
                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                                        .indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                                        .set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(
                                allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                                .add(wole);
                    }
                }
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }
            rs.close();
            stmt.close();

            //work orders that don't allow partial invoicing, attached to the delivery note,
            //and their embellishments' quantities
            String sqlIn1 = "";
            // The second query filters on PNL rather than PN because PN is referenced only inside
            // the NOT EXISTS subquery.
            StringBuilder sb1 = new StringBuilder(sqlIn1);
            if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
                ABSUtil.concatenateStringsToStringBuilder(sb1, new String[]{" AND PNL.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    ABSUtil.concatenateStringsToStringBuilder(sb1, new String[]{String.valueOf(((Long) arDeliveryNoteIDs.get(
                            i)).longValue()) + (i == arDeliveryNoteIDs.size() - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb1, new String[]{") "});
            }
            sqlIn1 = sb1.toString();
            // The second pass covers only work orders that do not allow partial invoicing and that
            // have the work order status bound last. NOT EXISTS keeps packing note lines whose
            // packing note has no other status. It also keeps lines that have no packing note row
            // at all, which the inner join in the first query would drop.
            sqlStatement =
                    "SELECT WOL.WORKORDERLINE_ID, \n                     WOLE.WORKORDERLINEEMBLEM_ID, \n                     WOLE.PRODUCT_ID, \n                     WOLE.SIZEDEFINITION_ID, \n                     WOLE.SALESPRICE,  \n                     GSH.GARMENTSALESHISTORY_ID,  \n                     GSH.QUANTITY \n                FROM GARMENTSALESHISTORY GSH, \n                     WORKORDER           WO, \n                     PACKINGNOTELINE     PNL, \n                     WORKORDERLINE       WOL, \n                     WORKORDERLINEEMBLEM WOLE \n               WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n                 AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n                 AND NOT EXISTS \n               (SELECT PN.PACKINGNOTE_ID \n                        FROM PACKINGNOTE PN \n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n                         AND PN.STATUS_ID <> ?)  \n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n                 AND WO.CUSTOMER_LINK_ID = ?  \n" +
                            (invoiceBU != null ? "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) \n" : "") +
                            "                 AND WO.STATUS_ID = ?  \n" +
                            "                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" +
                            sqlIn1 + "               ORDER BY 1, 2 \n" +
                            "                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            // This query has one more bind than the first one: the work order status comes after
            // the optional business-unit IDs, matching where WO.STATUS_ID sits in the text.
            int index1 = 1;

            stmt.setLong(index1++,
                    AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index1++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            stmt.setLong(index1++,
                    AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

            rs = stmt.executeQuery();

            // The same merge is applied to the same caller list. An emblem already filled by the
            // first pass gains more IDs here, but its qtyIssued is overwritten by this pass's
            // running total, not added to.
            WorkOrderLine wol1 = null;
            long prevWolID1 = -1L,
                    prevWolEmbID1 = -1L;
            int billedQty1 = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if (wolID != prevWolID1) {
                    wol1 = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs()
                        .add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                if ((prevWolID1 == wolID) && (prevWolEmbID1 == woleID)) {
                    billedQty1 += gshQty;
                } else {
                    billedQty1 = gshQty;
                }
                wole.setQtyIssued(billedQty1);
                if (arWorkOrderLines.contains(wol1)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                            .contains(wole)) {
                        ArrayList allEmblems = new ArrayList();
                        allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs()
                                        .size(); i++) {
                                    wole.getGarmentSalesHistoryIDs()
                                            .add(emb.getGarmentSalesHistoryIDs()
                                                    .get(i));
                                }
                                int pos =
                                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                                                .indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                                        .set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                                .add(wole);
                    }
                }
                prevWolID1 = wolID;
                prevWolEmbID1 = woleID;
            }
            return arWorkOrderLines;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The first statement and result set are closed explicitly before being reassigned, so
            // only the last pair is left for this close.
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns true when at least one workorderlinemodification row references the line. It also
     * returns false when ExceptionHandlerServer.handle returns without throwing.
     */
    @Override
    public boolean existsWorkOrderLineModification(Transaction trans, long workOrderLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select 1 " +
                            "from workorderlinemodification wom   " +
                            "where wom.workorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Links a purchase request to open work order lines and emblems reserved against
     * stockReservationPerGradeID. One row is inserted per line and per emblem, carrying the summed
     * reserved quantity. Returns the combined insert count.
     */
    @Override
    public int updateWOLPurchaseRequest(Transaction trans, long stockReservationPerGradeID,
                                        long purchaseRequestID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtSel = null; //select
        PreparedStatement stmtIns = null; //insert
        ResultSet rs = null;
        int linesInserted = 0;
        try {
            // The two purchase-order status codes stand for completed and cancelled. The three
            // work-order codes stand for new, in progress and in-progress priority, matching the
            // comment inside the SQL.
            long statusIDPOCompleted =
                    AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
            long statusIDPOCancelled =
                    AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
            long statusIDWONew =
                    AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
            long statusIDWOInProgress =
                    AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
            long statusIDWOInProgressPrio =
                    AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());

            // A line is chosen only when it is not fully cancelled or filled, has deliverfrom 2,
            // and has an open work order status. It must also either have no purchase-order link,
            // or have a linked purchase order or line that is done, over-received or cancelled.
            // The left outer joins keep lines with no purchase-order link, so the count(1) = 0
            // branch can match them. A line with several linked purchase-order lines can join more
            // than once, and its reservation quantities are then summed once per join.
            final String sqlStatement =
                    "select wol.workorderline_id, sum(wolr.quantity)   " +
                            "from workorder wo, workorderline wol   " +
                            "left outer join purchaseorderline pol   " +
                            "left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id        " +
                            "on pol.purchaseorderline_id in           " +
                            "(select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id),  " +
                            "workorderlinereservation wolr  " +
                            "where wo.workorder_id = wol.workorder_id    " +
                            "and wol.workorderline_id = wolr.workorderline_id    " +
                            "and wolr.stockreservationpergrade_id = ?   " +
                            "and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled    " +
                            "and wo.deliverfrom = 2    " +
                            "and wo.status_id in (?, ?, ?)    " + //new, in progress, in progress prio
                            "and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0        " +
                            "or po.status_id in (?, ?)        " +
                            "or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived)        " +
                            "or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0))    " +
                            "group by wol.workorderline_id";

            stmtSel = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order follows the placeholders: reservation, then the three work order
            // statuses, then the two purchase order statuses.
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);

            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);

            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLPR);
            while (rs.next()) {
                // Each row takes its own sequence value, so the next query runs once per inserted
                // row. Column 5 is always written as 0.
                stmtIns.setLong(1, getSequenceNextVal(trans, "SEQ_WORKORDERLINEPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, trans.getSysUserID());
                stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                stmtIns.execute();
                linesInserted++;
            }
            // The first statement pair is closed here because stmtSel, stmtIns and rs are
            // reassigned for the emblem pass, and the finally block closes only the last pair.
            DbUtils.close(rs);
            if (stmtSel != null) {
                stmtSel.close();
            }
            if (stmtIns != null) {
                stmtIns.close();
            }
            //embellishments
            final String sqlStatement1 =
                    "select wole.workorderlineemblem_id, sum(woler.quantity)   " +
                            "from workorder wo, workorderline wol   " +
                            "left outer join purchaseorderline pol   "
                            +
                            "left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id        "
                            +
                            "on pol.purchaseorderline_id in           " +
                            "(select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id),  "
                            +
                            "workorderlineemblemreservation woler, workorderlineemblem wole  "
                            +
                            "where wo.workorder_id = wol.workorder_id    " +
                            "and wol.workorderline_id = wole.workorderline_id    " +
                            "and wole.workorderlineemblem_id = woler.workorderlineemblem_id    " +
                            "and woler.stockreservationpergrade_id = ?    " +
                            "and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled    " +
                            "and wo.deliverfrom = 2    " +
                            "and wo.status_id in (?, ?, ?)    " + //new, in progress, in progress prio
                            "and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0        " +
                            "or po.status_id in (?, ?)        " +
                            "or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived)        " +
                            "or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0))    " +
                            "group by wole.workorderlineemblem_id";

            stmtSel = con.prepareStatement(sqlStatement1);
            idx = 1;
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);

            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);

            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLEPR);
            while (rs.next()) {
                stmtIns.setLong(1, getSequenceNextVal(trans, "SEQ_WORKORDERLINEEMBPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, trans.getSysUserID());
                stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                stmtIns.execute();
                linesInserted++;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtSel != null) {
                    stmtSel.close();
                }
                if (stmtIns != null) {
                    stmtIns.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return linesInserted;
    }

}
