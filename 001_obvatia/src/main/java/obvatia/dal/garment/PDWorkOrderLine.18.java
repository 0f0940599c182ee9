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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    /**
     * Collects, for one customer, the emblem lines and their sales-history rows that are still
     * uninvoiced, and merges them into the work order lines the caller passes in. Lines not
     * already in arWorkOrderLines get nothing. The same list is returned, or null if an exception
     * was handled.
     */
    @Override
    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(Transaction trans, BusinessUnit invoiceBU, Customer customer, ArrayList arWorkOrderLines, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // First pass covers only work orders that allow partial invoicing. A row qualifies
            // once its own packing note has the given status, even if other packing notes of the
            // order do not.
            String sqlStatement
                    = "SELECT WOL.WORKORDERLINE_ID,\n"
                    + "       WOLE.WORKORDERLINEEMBLEM_ID,\n"
                    + "       WOLE.PRODUCT_ID,\n"
                    + "       WOLE.SIZEDEFINITION_ID,\n"
                    + "       WOLE.SALESPRICE, \n"
                    + "       GSH.GARMENTSALESHISTORY_ID, \n"
                    + "       GSH.QUANTITY \n"
                    + "   FROM WORKORDERLINEEMBLEM WOLE,\n"
                    + "       GARMENTSALESHISTORY GSH,\n"
                    + "       WORKORDER           WO,\n"
                    + "       PACKINGNOTELINE     PNL,\n"
                    + "       PACKINGNOTE         PN,\n"
                    + "       WORKORDERLINE       WOL\n"
                    + " WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n"
                    + "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
                    + "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n"
                    + "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                    + "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n"
                    + "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n"
                    + "   AND PN.STATUS_ID = ? \n"
                    + "   AND WO.BLOCKEDFORINVOICING = 'N'\n"
                    + "   AND WO.DIRECTINVOICE = 'N'\n"
                    + "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND WO.CUSTOMER_LINK_ID = ? \n";

            if (invoiceBU != null) {
                sqlStatement += "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? )\n";
            }
            sqlStatement += "   AND WO.STATUS_ID IN (?, ?, ?)\n";
            sqlStatement += "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n";
            // A routeID of -1 turns the route filter off. Otherwise orders with no route (null or
            // 0) are kept as well as orders on that route.
            sqlStatement += (routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "");
            // The sort on line and emblem ID keeps all rows of one emblem together, which the
            // running quantity in the loop depends on. FOR UPDATE locks the matched sales-history
            // rows until the transaction ends.
            sqlStatement += " ORDER BY 1, 2\n"
                    + "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholder order exactly, including the three optional
            // business-unit slots and the trailing optional route slot.
            int index = 1;
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            if (routeID != -1) {
                stmt.setLong(index++, routeID);
            }
            rs = stmt.executeQuery();

            // Start at -1 so the first row always counts as a new line and a new emblem.
            long prevWolID = -1, prevWolEmbID = -1;
            long wolID;
            WorkOrderLine wol = null;
            int billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                wolID = rs.getLong(idx++);//WOL.WORKORDERLINE_ID,
                // A new WorkOrderLine is made only when the line ID changes, so consecutive rows
                // of one line share one lookup key.
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                // A null product or size ID maps to a null reference, not to an object with ID 0.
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
                wole.getGarmentSalesHistoryIDs().add(gshID);
                int gshQty = rs.getInt(idx++);
                // Quantities add up over consecutive rows of the same line and emblem. For
                // example, rows with quantities 3 and 2 for one emblem give a qty issued of 5. A
                // different emblem restarts from its own row quantity.
                if (prevWolID == wolID && prevWolEmbID == woleID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // contains and indexOf rely on WorkOrderLine equality. The freshly built wol only
                // matches an entry the caller already supplied.
                if (arWorkOrderLines.contains(wol)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
                        ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            // The new emblem object carries the current row's history ID plus all
                            // IDs gathered so far, then takes the old entry's place. Each later
                            // row of the same emblem therefore replaces it with a larger set and a
                            // higher running quantity.
                            if (emb.getID() == wole.getID()) {
                                // join wo lines emblemlines gshid's
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                }
                                // replace the existing emblem line with the merged one
                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
                    }
                }
                // remember current ids for joining quantities of following rows
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }

            // Closed before the statement variables are reused for the second query. The finally
            // block only closes the last pair.
            rs.close();
            stmt.close();

            // Second pass covers work orders that do not allow partial invoicing. NOT EXISTS keeps
            // a row only if its packing note has no status other than the given one, and the order
            // must be in a single status.
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n"
                    + "       WOLE.WORKORDERLINEEMBLEM_ID,\n"
                    + "       WOLE.PRODUCT_ID,\n"
                    + "       WOLE.SIZEDEFINITION_ID,\n"
                    + "       WOLE.SALESPRICE, \n"
                    + "       GSH.GARMENTSALESHISTORY_ID, \n"
                    + "       GSH.QUANTITY \n"
                    + "   FROM GARMENTSALESHISTORY GSH,\n"
                    + "       WORKORDER           WO,\n"
                    + "       PACKINGNOTELINE     PNL,\n"
                    + "       WORKORDERLINE       WOL,\n"
                    + "       WORKORDERLINEEMBLEM WOLE\n"
                    + " WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n"
                    + "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
                    + "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n"
                    + "   AND NOT EXISTS\n"
                    + " (SELECT PN.PACKINGNOTE_ID\n"
                    + "          FROM PACKINGNOTE PN\n"
                    + "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
                    + "           AND PN.STATUS_ID <> ?)\n"
                    + "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n"
                    + "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n"
                    + "   AND WO.BLOCKEDFORINVOICING = 'N'\n"
                    + "   AND WO.DIRECTINVOICE = 'N'\n"
                    + "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND WO.CUSTOMER_LINK_ID = ? \n";

            if (invoiceBU != null) {
                sqlStatement += "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?)\n";
            }
            sqlStatement += "   AND WO.STATUS_ID = ? \n";
            sqlStatement += "   AND WO.ALLOWPARTIALINVOICING = 'N'\n";
            sqlStatement += (routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "");
            sqlStatement += " ORDER BY 1, 2\n"
                    + "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID ";

            // The placeholder order differs from the first query: the packing note status comes
            // first here, ahead of the two origin values.
            stmt = con.prepareStatement(sqlStatement);
            int index1 = 1;
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setInt(index1++, 6);
            stmt.setInt(index1++, 7);
            stmt.setLong(index1++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            if (routeID != -1) {
                stmt.setLong(index1++, routeID);
            }
            rs = stmt.executeQuery();

            WorkOrderLine wol1 = null;
            // Reset the grouping state so rows from the first query never add to quantities here.
            prevWolID = -1;
            prevWolEmbID = -1;
            billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                wolID = rs.getLong(idx++);//WOL.WORKORDERLINE_ID,
                if (wolID != prevWolID) {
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
                wole.getGarmentSalesHistoryIDs().add(gshID);
                int gshQty = rs.getInt(idx++);
                if (prevWolID == wolID && prevWolEmbID == woleID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // Same merge as in the first pass, applied to the same caller list. Emblems
                // already filled by the first pass can gain further history IDs here.
                if (arWorkOrderLines.contains(wol1)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().contains(wole)) {
                        ArrayList arEmblem = new ArrayList();
                        ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                // join wo lines emblemlines gshid's
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                }
                                // replace the existing emblem line with the merged one
                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().add(wole);
                    }
                }
                // remember current ids for joining quantities of following rows
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }
            return arWorkOrderLines;
        } catch (Exception e) {
            // Errors go to the shared handler and the caller receives null rather than a partly
            // updated list. The caller's list may still have been changed before the failure.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
