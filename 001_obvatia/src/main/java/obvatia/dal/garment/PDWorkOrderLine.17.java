package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine
        extends PDPOChild<WorkOrderLine>
        implements IPDWorkOrderLine {

    /**
     * <p>Loads all workorderlines which are elegible for invoicing.</p>
     * <ul>
     * <li>for the customer specified</li>
     * <li>for the invoice business unit specified. If Invoice BU is Null, no
     * Business Unit is considered for invoicing</li>
     * <li>for the route specified (or without a route), unless routeID is -1</li>
     * <li>only workorders which are not blocked for invoicing and not yet
     * invoiced</li>
     * </ul> 
     *
     * @param trans Transaction : transaction
     * @param invoiceBU BusinessUnit : the business unit to charge
     * @param customer Customer : the customer
     * @param routeID long : the route, -1 for any route
     * @param loadWOLE boolean : load the emlem lines too ?
     * @return ArrayList : the workorder lines to invoice
     * @exception ServerArchipelException : db exception
     */
    @Override
    public ArrayList getLinesToInvoiceForSalesOrder(Transaction trans, BusinessUnit invoiceBU,
            Customer customer, long routeID, boolean loadWOLE) throws ServerArchipelException {
        // The connection comes from the caller's transaction, so the row locks taken below belong
        // to that transaction.
        Connection       con     = trans.getConnection();
        PreparedStatement   stmt    = null;
        ResultSet           rs      = null;
        String sqlStatement;
        ArrayList            arWol   = new ArrayList();
        try {

            /** load the workorderlines */
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
                           "       WOL.PRODUCT_LINK_ID,\n" +
                           "       WOL.SIZEDEFINITION_LINK_ID,\n" +
                           "       WOL.FINISHINGMETHOD_ID,\n" +
                           "       WOL.DISCOUNTPERCENTAGE,\n" +
                           "       WOL.SALESPRICE,\n" +
                           "       WO.WORKORDER_ID,\n" +
                           "       WO.COMPLETIONDATE,\n" +
                           "       WO.ORIGIN,\n" +
                           "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
                           "       (SELECT DP.COSTCENTER_ID\n" +
                           "          FROM DISTRIBUTIONPOINT DP\n" +
                           "         WHERE DP.DISTRIBUTIONPOINT_ID = " +
                                       "WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
                           "       WO.WORKORDERNUMBER,\n" +
                           "       WO.BUSINESSUNIT_ID,\n" +
                           "       WO.DISCOUNTPERCENTAGE,\n" +
                           "       WO.DELIVERYTERM_ID,\n" +
                           "       WO.REQUESTDATE,\n" +
                           "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
                           "       GSH.GARMENTSALESHISTORY_ID,\n" +
                           "       GSH.QUANTITY\n" +
                           "  FROM GARMENTSALESHISTORY GSH,\n" +
                           "       WORKORDER           WO,\n" +
                           "       PACKINGNOTELINE     PNL,\n" +
                           "       PACKINGNOTE         PN,\n" +
                           "       WORKORDERLINE       WOL\n" +
                           " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                           "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                           "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                           "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                           "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
                           "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
                           "   AND PN.STATUS_ID = ? \n" +
                           "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
                           "   AND WO.DIRECTINVOICE = 'N'\n" +
                           "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +      // means still to be invoiced
                           "   AND WO.CUSTOMER_LINK_ID = ? \n" +             // the customer is the specified one
                           (invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" +
                           "       WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +  // if the invoice BU is specified then only this one is invoiced
                           "   AND WO.STATUS_ID IN (?, ?, ?)\n" +
                           "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" +         // allows partial invoicing
                            (routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
                           " ORDER BY 1, 16\n" +
                           "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            // Placeholders are bound by position, so the set calls below must follow the SQL
            // order: two origins, packing note status, customer, three invoice BU copies only when
            // invoiceBU is non-null, three workorder statuses, then the route only when routeID is
            // not -1. Changing a condition in one place without the other shifts every later
            // value.
            stmt    = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setInt(i++, 6);
            stmt.setInt(i++, 7);
            stmt.setLong(i++, AppServer.getInstance().getStatusID(
                             "PN", "30", getSession().getLocale()));
            stmt.setLong(i++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
            }
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "20", getSession().getLocale()));
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "25", getSession().getLocale()));
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "30", getSession().getLocale()));
            if (routeID != -1){
                stmt.setLong(i++, routeID);
            }
            rs = stmt.executeQuery();
            /**
             * where we store the billed quantity for
             * the workorder lines
             */
            int billedQty        = 0;
            // -1 stands for no previous line, so the first row always starts a new WorkOrderLine.
            long prevWolID        = -1;
            WorkOrderLine wol    = null;
            long wolID;
            while (rs.next()) {
                i        = 1;
                wolID    = rs.getLong(i++);

                // Rows arrive sorted by workorderline id, so all rows of one line are adjacent and
                // reuse the same object. One WorkOrderLine collects every sales history row of its
                // line; a new object starts only when the id changes.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                wol.setProduct(new Product(rs.getLong(i++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                wol.setDiscount(rs.getDouble(i++));
                wol.setSalesPrice(rs.getDouble(i++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(i++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(i++));
                int origin = rs.getInt(i++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(i++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                // The workorder keeps the caller's customer and invoice BU objects, not copies
                // loaded from the row. When invoiceBU is null, the invoice BU is set to null.
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(i++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(i++)));
                wol.getWorkOrder().setRequestDate(rs.getDate(i++));
                // A NULL theoretical weight is stored as -999 so that it can be told apart from a
                // real zero; getDouble alone would return 0.
                double celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTheoreticalWeight(celsius);
                else
                     wol.getWorkOrder().setTheoreticalWeight(-999d);
                // Transport costs use the same rule: NULL becomes -999, not 0.
                celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTransportCosts(celsius);
                else
                     wol.getWorkOrder().setTransportCosts(-999d);

                long gshID = rs.getLong(i++);
                // Every sales history id is kept on the line so that the rows locked by FOR UPDATE
                // can be tied to the invoice later.
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(i++);
                // Quantities add up per line across its sales history rows. For example, rows of 3
                // and 5 for the same line give 8, and the next line starts again from its own
                // first row.
                if (prevWolID == wolID) {
                    billedQty = billedQty + gshQty;
                } else {
                    billedQty = gshQty;
                }
                // Origin 6 rows bill the filled quantity; every other row here can only be origin
                // 7, as the query allows, and bills the returned quantity.
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                
                // Emblems are cleared here; they are loaded only at the end when loadWOLE is true.
                wol.setAllEmblems(null);

                prevWolID = wolID;

                // The same line object shows up on each of its rows, but it is added to the result
                // only once. contains relies on WorkOrderLine equality; if equality is by id, a
                // line that comes back from the second query is not added twice.
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
               }
            }
            // The first cursor is closed before stmt and rs are reused. The finally block closes
            // only the last pair.
            rs.close();
            stmt.close();

            /**
             * Now the lines of workorders which do not allow partial
             * invoicing, where no packing note has another status
             */
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
                           "       WOL.PRODUCT_LINK_ID,\n" +
                           "       WOL.SIZEDEFINITION_LINK_ID,\n" +
                           "       WOL.FINISHINGMETHOD_ID,\n" +
                           "       WOL.DISCOUNTPERCENTAGE,\n" +
                           "       WOL.SALESPRICE,\n" +
                           "       WO.WORKORDER_ID,\n" +
                           "       WO.COMPLETIONDATE,\n" +
                           "       WO.ORIGIN,\n" +
                           "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
                           "       (SELECT DP.COSTCENTER_ID\n" +
                           "          FROM DISTRIBUTIONPOINT DP\n" +
                           "         WHERE DP.DISTRIBUTIONPOINT_ID = " +
                                       "WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
                           "       WO.WORKORDERNUMBER,\n" +
                           "       WO.BUSINESSUNIT_ID,\n" +
                           "       WO.DISCOUNTPERCENTAGE,\n" +
                           "       WO.DELIVERYTERM_ID,\n" +
                           "       WO.REQUESTDATE,\n" +
                           "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
                           "       GSH.GARMENTSALESHISTORY_ID,\n" +
                           "       GSH.QUANTITY\n" +
                           "  FROM GARMENTSALESHISTORY GSH,\n" +
                           "       WORKORDER           WO,\n" +
                           "       PACKINGNOTELINE     PNL,\n" +
                           "       WORKORDERLINE       WOL\n" +
                           " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                           "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                           "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                           "   AND NOT EXISTS\n" +
                           " (SELECT PN.PACKINGNOTE_ID\n" +
                           "          FROM PACKINGNOTE PN\n" +
                           "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                           "           AND PN.STATUS_ID <> ?)\n" +
                           "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
                           "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
                           "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
                           "   AND WO.DIRECTINVOICE = 'N'\n" +
                           "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +      // means still to be invoiced
                           "   AND WO.CUSTOMER_LINK_ID = ? \n" +             // the customer is the specified one
                           (invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" +
                           "       WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +  // if the invoice BU is specified then only this one is invoiced
                           "   AND WO.STATUS_ID = ? \n" +
                           "   AND WO.ALLOWPARTIALINVOICING = 'N'\n" +   // no partial invoicing
                            (routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
                           " ORDER BY 1, 16\n" +
                           "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID\n" ;

            // This query binds in a different order than the first one. The packing note status
            // comes first because its placeholder sits in the NOT EXISTS subquery ahead of the
            // origin test, and there is only one workorder status.
            stmt    = con.prepareStatement(sqlStatement);
            i = 1;
            // The status is used as "no packing note of this line has any other status". Lines
            // whose workorder does not allow partial invoicing are returned only when all their
            // packing notes have reached it.
            stmt.setLong(i++, AppServer.getInstance().getStatusID(
                             "PN", "30", getSession().getLocale()));
            stmt.setInt(i++, 6);
            stmt.setInt(i++, 7);
            stmt.setLong(i++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
            }
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "30", getSession().getLocale()));
            if (routeID != -1){
                stmt.setLong(i++, routeID);
            }
            rs = stmt.executeQuery();

            /**
             * where we store the billed quantity for
             * the workorder lines
             */
            billedQty        = 0;
            prevWolID        = -1;
            wol    = null;

            while (rs.next()) {
                i        = 1;
                wolID    = rs.getLong(i++);

                // The same grouping rule as in the first loop applies, and it relies on the ORDER
                // BY 1 in this query.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                wol.setProduct(new Product(rs.getLong(i++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                wol.setDiscount(rs.getDouble(i++));
                wol.setSalesPrice(rs.getDouble(i++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(i++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(i++));
                int origin = rs.getInt(i++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(i++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(i++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(i++)));
                wol.getWorkOrder().setRequestDate(rs.getDate(i++));
                double celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTheoreticalWeight(celsius);
                else
                     wol.getWorkOrder().setTheoreticalWeight(-999d);
                celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTransportCosts(celsius);
                else
                     wol.getWorkOrder().setTransportCosts(-999d);

                long gshID = rs.getLong(i++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(i++);
                if (prevWolID == wolID) {
                    billedQty = billedQty + gshQty;
                } else {
                    billedQty = gshQty;
                }
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                wol.setAllEmblems(null);
                prevWolID = wolID;
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
               }
            }

            // Without emblem lines, the combined result of both queries is returned as is.
            // Otherwise it is handed on to be extended with the emblem lines linked to these
            // workorderlines.
            if (!loadWOLE)
                return arWol;

            /** we also need to load all emblem lines that are linked with the workorderlines */
            return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(trans, invoiceBU, customer, arWol, routeID);
        } catch (Exception e) {
            // Any failure, SQL or otherwise, goes to the server exception handler, and the method
            // then returns null instead of a list. Callers must therefore handle a null result.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the most recent statement and result set are closed here. The connection
            // belongs to the transaction and is left open, so the FOR UPDATE locks last until the
            // transaction ends.
            DbUtils.close(rs, stmt);
        }
    }

}
