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
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine>
		implements IPDWorkOrderLine
{


	/**
	 * Collects uninvoiced work order lines of one customer in two passes: lines of work orders
	 * that allow partial invoicing, then lines of work orders that don't. The
	 * ALLOWPARTIALINVOICING 'Y'/'N' filters keep the two passes apart, so no line comes from both.
	 * Each line gets the quantity summed over its matching garment sales history rows. Returns
	 * null if anything fails.
	 */
	@Override
	public ArrayList getLinesToInvoiceForSalesOrder(Transaction trans, BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, boolean loadWOLE)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList arWol = new ArrayList();
		try
		{
			// Lines of work orders that allow partial invoicing
			String sqlIn = "";
			StringBuilder sb = new StringBuilder(sqlIn);
			String data[];
            // A null or empty list adds no packing note filter, so every matching packing note of
            // the customer is included. Elements are cast to Long, so any other element type fails
            // the call.
            if(arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0)
            {
                data = (new String[] {
                    " AND PN.PACKINGNOTE_ID IN ("
                });
                ABSUtil.concatenateStringsToStringBuilder(sb, data);
                for(int i = 0; i < arDeliveryNoteIDs.size(); i++)
                {
                    data = (new String[] {
                    	(new StringBuilder(String.valueOf(((Long)arDeliveryNoteIDs.get(i)).longValue()))).append(i != arDeliveryNoteIDs.size() - 1 ? ", " : "").toString()
                    });
                    ABSUtil.concatenateStringsToStringBuilder(sb, data);
                }

                data = (new String[] {
                    ") "
                });
                ABSUtil.concatenateStringsToStringBuilder(sb, data);
            }
            
            sqlIn = sb.toString();
            // ORDER BY 1 keeps all rows of one work order line next to each other. The loop below
            // depends on that to sum quantities into a single WorkOrderLine. FOR UPDATE locks the
            // selected sales history rows for the rest of the transaction. A zero
            // INVOICEHEADER_ID, or a null one through NVL, marks a row not yet invoiced.
            String sqlStatement = (new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n")).append("               WOL.PRODUCT_LINK_ID,\n").append("               WOL.SIZEDEFINITION_LINK_ID,\n").append("               WOL.FINISHINGMETHOD_ID,\n").append("               WOL.DISCOUNTPERCENTAGE,\n").append("               WOL.SALESPRICE,\n").append("               WO.WORKORDER_ID,\n").append("               WO.COMPLETIONDATE,\n").append("               WO.ORIGIN,\n").append("               WO.DISTRIBUTIONPOINT_LINK_ID,\n").append("               (SELECT DP.COSTCENTER_ID\n").append("                  FROM DISTRIBUTIONPOINT DP\n").append("                 WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n").append("               WO.WORKORDERNUMBER,\n").append("               WO.BUSINESSUNIT_ID,\n").append("               WO.DISCOUNTPERCENTAGE,\n").append("               WO.DELIVERYTERM_ID,\n").append("               WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS,   ").append("             GSH.GARMENTSALESHISTORY_ID,\n").append("               GSH.QUANTITY\n").append("          FROM GARMENTSALESHISTORY GSH,\n").append("               WORKORDER           WO,\n").append("               PACKINGNOTELINE     PNL,\n").append("               PACKINGNOTE         PN,\n").append("               WORKORDERLINE       WOL\n").append("         WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n").append("           AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n").append("           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n").append("           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n").append("           AND PN.STATUS_ID = ? \n").append("           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n").append("           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n").append("           AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n").append("           AND WO.CUSTOMER_LINK_ID = ? \n").append(invoiceBU == null ? "" : "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n               WO.INTERNALPROCESSINGBU_ID = ?) \n").append("           AND WO.ALLOWPARTIALINVOICING = 'Y'\n").append(sqlIn).append("         ORDER BY 1, 16\n").append("           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow placeholder order: packing note status, customer, then the
            // business unit three times, but only when that clause was appended.
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if(invoiceBU != null)
            {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            // These carry over between rows. A new line ID restarts the sum, and a repeated ID
            // adds to it.
            int billedQty = 0;
            long prevWolID = -1L;
            WorkOrderLine wol = null;
            while(rs.next())
            {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                // A new object is made only when the line ID changes. Rows with the same ID refill
                // the same object, so its header fields end up from the last row.
                if(wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setDiscount(rs.getDouble(idx++));
                wol.setSalesPrice(rs.getDouble(idx++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                // A null weight or transport cost is stored as -999 instead of 0, so a missing
                // value can be told apart from a real zero.
                double weight = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                else
                    wol.getWorkOrder().setTheoreticalWeight(-999D);
                double transportCost = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol.getWorkOrder().setTransportCosts(transportCost);
                else
                    wol.getWorkOrder().setTransportCosts(-999D);
                long gshID = rs.getLong(idx++);
                // Every sales history row of the line is kept, so all of them can be linked to the
                // invoice later.
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                // Example: rows with quantities 3 and 2 for the same line leave billedQty at 5.
                // The running total is written again after each row.
                if(prevWolID == wolID)
                    billedQty += gshQty;
                else
                    billedQty = gshQty;
                // Origin 6 stores the sum as the filled quantity. Every other origin stores it as
                // the returned quantity.
                if(origin == 6)
                    wol.setQuantityFilled(billedQty);
                else
                    wol.setQuantityReturned(billedQty);
                wol.setAllEmblems(null);
                prevWolID = wolID;
                // The same object passes here once for each of its rows. This check adds it to the
                // list only once.
                if(!arWol.contains(wol))
                    arWol.add(wol);
            }

            // Closed here because stmt and rs are reused for the second query. The finally block
            // closes only the last pair.
            rs.close();
            stmt.close();
            
            // Lines of completed work orders that do not allow partial invoicing
            String sqlIn1 = "";
            StringBuilder sb1 = new StringBuilder(sqlIn1);

            if(arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0)
            {
                // This filter uses PNL.PACKINGNOTE_ID because PN is not joined in the second
                // query.
                data = (new String[] {
                    " AND PNL.PACKINGNOTE_ID IN ("
                });
                ABSUtil.concatenateStringsToStringBuilder(sb1, data);
                for(int i = 0; i < arDeliveryNoteIDs.size(); i++)
                {
                    data = (new String[] {
                    	(new StringBuilder(String.valueOf(((Long)arDeliveryNoteIDs.get(i)).longValue()))).append(i != arDeliveryNoteIDs.size() - 1 ? ", " : "").toString()
                    });
                    ABSUtil.concatenateStringsToStringBuilder(sb1, data);
                }

                data = (new String[] {
                    ") "
                });
                ABSUtil.concatenateStringsToStringBuilder(sb1, data);
            }
            sqlIn1 = sb1.toString();
            // The NOT EXISTS keeps only packing note lines whose packing note has no status other
            // than the bound one. The work order itself must also have the status bound last.
            sqlStatement = (new StringBuilder("SELECT WOL.WORKORDERLINE_ID, \n                     WOL.PRODUCT_LINK_ID, \n                     WOL.SIZEDEFINITION_LINK_ID, \n                     WOL.FINISHINGMETHOD_ID, \n                     WOL.DISCOUNTPERCENTAGE, \n                     WOL.SALESPRICE, \n                     WO.WORKORDER_ID, \n                     WO.COMPLETIONDATE, \n                     WO.ORIGIN, \n                     WO.DISTRIBUTIONPOINT_LINK_ID, \n                     (SELECT DP.COSTCENTER_ID \n                        FROM DISTRIBUTIONPOINT DP \n                       WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID), \n                     WO.WORKORDERNUMBER, \n                     WO.BUSINESSUNIT_ID, \n                     WO.DISCOUNTPERCENTAGE, \n                     WO.DELIVERYTERM_ID,\n                     WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS,  ")).append("                     GSH.GARMENTSALESHISTORY_ID, \n                     GSH.QUANTITY \n                FROM GARMENTSALESHISTORY GSH, \n                     WORKORDER           WO, \n                     PACKINGNOTELINE     PNL, \n                     WORKORDERLINE       WOL \n               WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n                 AND NOT EXISTS \n               (SELECT PN.PACKINGNOTE_ID \n                        FROM PACKINGNOTE PN \n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n                         AND PN.STATUS_ID <> ?) \n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n                 AND WO.CUSTOMER_LINK_ID = ?  \n").append(invoiceBU == null ? "" : "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR \n                     WO.INTERNALPROCESSINGBU_ID = ?) \n").append("                 AND WO.STATUS_ID = ?  \n").append("                 AND WO.ALLOWPARTIALINVOICING = 'N' \n").append(sqlIn1).append("               ORDER BY 1, 16 \n").append("                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();
            stmt = con.prepareStatement(sqlStatement);
            int index1 = 1;
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index1++, customer.getID());
            if(invoiceBU != null)
            {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            // The work order status placeholder comes after the business unit clause in the SQL,
            // so it is bound last.
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            rs = stmt.executeQuery();
            // Same grouping and summing as the first pass. The counters start fresh so totals from
            // the first pass don't carry into this one.
            int billedQty1 = 0;
            long prevWolID1 = -1L;
            WorkOrderLine wol1 = null;
            while(rs.next())
            {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if(wolID != prevWolID1)
                    wol1 = new WorkOrderLine(wolID);
                wol1.setProduct(new Product(rs.getLong(idx++)));
                wol1.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol1.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol1.setDiscount(rs.getDouble(idx++));
                wol1.setSalesPrice(rs.getDouble(idx++));
                wol1.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol1.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol1.getWorkOrder().setOrigin(origin);
                wol1.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol1.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol1.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol1.getWorkOrder().setCustomer(customer);
                wol1.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol1.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol1.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol1.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                double weight = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol1.getWorkOrder().setTheoreticalWeight(weight);
                else
                    wol1.getWorkOrder().setTheoreticalWeight(-999D);
                double transportCost = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol1.getWorkOrder().setTransportCosts(transportCost);
                else
                    wol1.getWorkOrder().setTransportCosts(-999D);
                long gshID = rs.getLong(idx++);
                wol1.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                if(prevWolID1 == wolID)
                    billedQty1 += gshQty;
                else
                    billedQty1 = gshQty;
                if(origin == 6)
                    wol1.setQuantityFilled(billedQty1);
                else
                    wol1.setQuantityReturned(billedQty1);
                wol1.setAllEmblems(null);
                prevWolID1 = wolID;
                // Lines from this pass go into the same list after the first pass's lines.
                if(!arWol.contains(wol1))
                    arWol.add(wol1);
            }

            // With loadWOLE set, the collected lines go on to the emblem loader, which receives
            // the same filters.
            if(!loadWOLE)
                return arWol;
            else
                return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(trans, invoiceBU, customer, arDeliveryNoteIDs, arWol);
		}
		catch(Exception e)
		{
			// The handler gets the exception, and the caller sees null instead of a partial list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

}
