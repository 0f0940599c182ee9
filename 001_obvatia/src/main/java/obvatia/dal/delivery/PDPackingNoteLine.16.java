package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    @Override
    public ArrayList loadLinesForContainerShipping(Transaction trans, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            String sqlStatement = "select   \n" +
                    "   pnl.packingnoteline_id,\n" +
                    "   pnl.product_id,\n" +
                    "   pnl.sizedefinition_id,\n" +
                    "   pnl.finishingmethod_id,\n" +
                    "   pnl.deliveredamount,\n" +
                    "  (select prod.weighingcategory_id from product prod where prod.product_id = pnl.product_id), \n" +
                    "  (select prodsize.theoreticalweight\n" +
                    "         from productsize prodsize\n" +
                    "         where pnl.product_id = prodsize.product_id\n" +
                    "         and prodsize.sizedefinition_id = pnl.sizedefinition_id\n" +
                    "  )                      \n  \n" +
                    "from packingnoteline pnl\n" +
                    "where pnl.packingnote_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // There is one placeholder, so the packing note id is bound at index 1 directly.
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.getProduct().setWeighingCategory(new WeighingCategory(rs.getLong(idx++)));
                // Amount receives the theoretical weight from productsize, not a piece count.
                packingNoteLine.setAmount(rs.getDouble(idx++));
                list.add(packingNoteLine);
            }
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the SQL error is handled without throwing; callers then get null, not
        // an empty list.
        return null;
    }

    @Override
    public ArrayList getLinesForExportMatSortInfoPositek(Transaction trans, ArrayList routes) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = new StringBuilder()
                    .append("select pcl.packingnoteline_id,\n")
                    .append("       pc.packingnote_id,\n")
                    .append("       s.stop_id,\n")
                    .append("       s.stopnumber,\n")
                    .append("       c.customer_id,\n")
                    .append("       c.customernumber,\n")
                    .append("       c.name,\n")
                    .append("       prod.product_id,\n")
                    .append("       prod.code,\n")
                    .append(getCFsDescriptionSubSelect("prod.product_id", "product",getSession().getCurrentLanguage().getID() + "" ))
                    .append("       , sz.sizedefinition_id,\n")
                    .append("       sz.code,\n")
                    .append(getCFsDescriptionSubSelect("sz.sizedefinition_id", "sizedefinition",getSession().getCurrentLanguage().getID() + "" ))
                    .append("       , fm.finishingmethod_id,\n")
                    .append("       fm.code,\n")
                    .append(getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + ""))
                    .append(", pcl.tobedeliveredamount ")
                    .append("     ,  ih.invoiceheader_id,\n")
                    .append("       ih.invoicenumber, \n")
                    .append("       pg.productgroup_id,\n")
                    .append("       a.activity_id,\n")
                    .append("       a.code, ")
                    .append("            rc.routecontrol_id,\n")
                    .append("            rc.drivingdate,\n")
                    .append("             rc.originaldrivingdate,\n")
                    .append("             rc.route_id, ")
                    .append("r.routenumber,  r.description ")
                    .append("  from routecontrol rc\n")
                    .append("  left outer join invoiceheader ih on ih.routecontrol_id =\n")
                    .append("                                      rc.routecontrol_id,\n")
                    .append(" route r, customer_link c, stop s,\n")
                    .append(" packingnote pc, packingnoteline pcl,\n")
                    .append(" finishingcode fc, product prod,\n")
                    .append(" finishingmethod fm, sizedefinition sz, productgroup pg, activity a \n")
                    .append(" where s.routecontrol_id = rc.routecontrol_id\n")
                    .append("   and (s.status in (0, 3, 4))\n")
                    .append("   and pc.stop_id = s.stop_id\n")
                    .append("   and pcl.packingnote_id = pc.packingnote_id\n")
                    .append("   and pcl.product_id = prod.product_id\n")
                    .append("   and pcl.finishingmethod_id = fm.finishingmethod_id\n")
                    .append("   and pcl.sizedefinition_id = sz.sizedefinition_id\n")
                    .append("   and fc.finishingcode_id = prod.finishingcode_id\n")
                    .append("   and fc.matfinishingcode = 'Y' \n")
                    .append("   and rc.route_id = r.route_id\n")
                    .append("   and c.customer_id = s.customer_link_id\n")
                    .append("   and prod.productgroup_id = pg.productgroup_id \n")
                    .append("   and pg.activity_id = a.activity_id ")
                    .append("   and " + ABSUtil.prepareConditionsForSqlInSplitted("rc.routecontrol_id", routes.size()))
                    .append("   order by rc.drivingdate,\n")
                    .append("          r.routenumber,\n")
                    .append("          s.stopnumber desc,\n")
                    .append("          c.customernumber,\n")
                    .append("          pc.notenumber desc,\n")
                    .append("          prod.code,\n")
                    .append("          sz.code,\n")
                    .append("          fm.code\n")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < routes.size(); i++) {
                // Placeholders come only from the IN condition on routecontrol_id, one per route
                // control, so parameter i+1 matches the i-th element of the list.
                stmt.setLong(i + 1, ((RouteControl) routes.get(i)).getID());
            }
            rs = stmt.executeQuery();
            // Columns are read strictly in select order; each description sub-select adds exactly
            // one column, so adding or moving a column in the SQL means moving the matching read
            // here.
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().setStopNumber(rs.getInt(idx++));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(idx++));
                pnl.getPackingNote().getStop().getCustomer().setName(rs.getString(idx++));
                pnl.setProduct(new Product(rs.getLong(idx++)));
                pnl.getProduct().setCode(rs.getString(idx++));
                // The description is tied to the current session language, the same language
                // passed to the sub-select.
                pnl.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pnl.getSizeDefinition().setCode(rs.getString(idx++));
                pnl.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pnl.getFinishingMethod().setCode(rs.getString(idx++));
                pnl.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setToBeDeliveredAmount(rs.getInt(idx++));
                // The invoice header comes from an outer join, so its id may be null; wasNull must
                // be checked right after this getLong, before any other column is read.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pnl.setInvoiceHeader(new InvoiceHeader(id));
                    pnl.getInvoiceHeader().setInvoiceNumber(rs.getLong(idx++));
                } else {
                    pnl.setInvoiceHeader(null);
                    // skip the invoice number column
                    idx++;
                }

                pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(idx++));

                pnl.getPackingNote().setRouteControl(new RouteControl(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().setDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setOriginalDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                pnl.getPackingNote().getRouteControl().getRoute().setDescription(rs.getString(idx++));

                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public int getDeliveredAmountForExportMatSortInfoPositek(Transaction trans, long stopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select sum(pnl.tobedeliveredamount)\n" +
                    "          from packingnote     pn,\n" +
                    "               packingnoteline pnl,\n" +
                    "               product         pr,\n" +
                    "               finishingcode   fc\n" +
                    "         where pn.packingnote_id = pnl.packingnote_id\n" +
                    "           and pnl.product_id = pr.product_id\n" +
                    "           and fc.finishingcode_id = pr.finishingcode_id\n" +
                    "           and fc.matfinishingcode = 'Y' \n" +
                    "           and pn.stop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            // An aggregate without group by always returns one row; when nothing matches the sum
            // is null, and getInt turns it into 0.
            if (!rs.next()) {
                return 0;
            }
            // The sum covers only lines of this stop's packing notes whose product has the mat
            // finishing code.
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Any failure while asking the server for the module counts as the module being absent.
     */
    public boolean hasInternalCalc() {
        boolean hasInternalCalc = false;
        try {
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            hasInternalCalc = false;
        }
        return hasInternalCalc;
    }

    @Override
    public ArrayList getPackingNoteLinesForSalesOrderDiscount(Transaction trans, ArrayList workOrders, Date startDate, Date endDate, ArrayList deliveryNotesIDs) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ArrayList al = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select pn.deliverydate, pnl.product_id, sum(gsh.amount), dp.costcenter_id, pn.processbusinessunit_id, wo.discountpercentage\n" +
                    "  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh, distributionpoint dp, workorder wo\n" +
                    " where pn.packingnote_id = pnl.packingnote_id\n" +
                    " and pn.distributionpoint_id = dp.distributionpoint_id\n" +
                    " and pn.salesnote_id = wo.workorder_id\n" +
                    "   and pn.salesnote_id in (" + PersistenceDelegate.getParams(workOrders.size()) + " )\n";
            // An empty or null list of packing note ids adds no filter, which is never the same as
            // matching nothing; the bind loop below uses the same test, so the placeholders and
            // bound values stay in step.
            if (deliveryNotesIDs != null && deliveryNotesIDs.size() > 0) {
                sqlStatement += "   and pn.packingnote_id in (" + PersistenceDelegate.getParams(deliveryNotesIDs.size()) + " )\n";
            }
            sqlStatement += "   and gsh.packingnoteline_id = pnl.packingnoteline_id\n" +
                        "   and gsh.invoiceheader_id is  null \n" +
                        (startDate != null && endDate != null ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") +
                        " group by pn.processbusinessunit_id ,wo.discountpercentage, pnl.product_id, pn.deliverydate, dp.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            int j = 0;
            for (j = 0; j < workOrders.size(); j++) {
                stmt.setLong(j + 1, ((Long) workOrders.get(j)));
            }
            // After the loop j equals the number of work order ids, so this step makes j the
            // 1-based index of the first parameter after them; the optional packing note and date
            // parameters then follow in the same order the SQL text added them.
            j++;
            if (deliveryNotesIDs != null && deliveryNotesIDs.size() > 0) {
                int k = 0;
                for (k = 0; k < deliveryNotesIDs.size(); k++) {
                    stmt.setLong(j++, ((Long) deliveryNotesIDs.get(k)));
                }
            }

            if (startDate != null && endDate != null) {
                stmt.setDate(j++, startDate);
                stmt.setDate(j++, endDate);
            }

            rs = stmt.executeQuery();
            // The result list is only created after the query runs, so a failure before this point
            // returns null instead of an empty list.
            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                PackingNoteLine pnl = new PackingNoteLine();
                pnl.setPackingNote(new PackingNote());
                pnl.getPackingNote().setDeliveryDate(rs.getDate(idx++));
                pnl.setProduct(new Product(rs.getLong(idx++)));
                // Amount holds the summed garment sales history amount for the group, not a
                // quantity from the line itself.
                pnl.setAmount(rs.getDouble(idx++));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint());
                pnl.getPackingNote().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                pnl.getPackingNote().setProcessBU(new BusinessUnit(rs.getLong(idx++)));
                // The sixth column is the work order's discount percentage, grouped per business
                // unit, product, delivery date and cost center; it is stored through the tax
                // percentage setter.
                pnl.setTaxPercentage(rs.getDouble(idx++));

                al.add(pnl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void setLinesToInvoicedForSalesOrder(Transaction trans, ArrayList arGarmentSalesHistories, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // The timestamp is taken once, so every line updated by this statement gets the same
        // value.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try {
            // Returning early here avoids building an IN condition with no placeholders.
            if (arGarmentSalesHistories == null || arGarmentSalesHistories.size() == 0) {
                return;
            }

            String sqlIn = "";
            sqlIn += " AND PNL.PACKINGNOTELINE_ID IN\n" +
                     "       (SELECT GSH.PACKINGNOTELINE_ID\n" +
                     "          FROM GARMENTSALESHISTORY GSH\n" +
                     "         WHERE " + ABSUtil.prepareConditionsForSqlInSplitted("GSH.GARMENTSALESHISTORY_ID", arGarmentSalesHistories.size()) + " )"; 
            String sqlStatement =
                    "UPDATE PACKINGNOTELINE PNL \n" +
                    "                      SET PNL.INVOICEHEADER_ID = ? ,\n" +
                    "                          PNL.SYSTEMUSER_ID = ?, " +
                    "                          PNL.TIMESTAMP = ? " +
                    " WHERE PNL.INVOICEHEADER_ID IS NULL \n" +
                    sqlIn;
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order must follow the SQL text: invoice header, user, timestamp, then one id
            // per garment sales history in the IN condition.
            stmt.setLong(index++, invoiceHeader.getID());
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setTimestamp(index++, timestamp);

            for (int i = 0; i < arGarmentSalesHistories.size(); i++) {
                stmt.setLong(index++, (Long) arGarmentSalesHistories.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getExtraBagsQty(Transaction trans, long pnId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only products flagged as extra bag count; a note with no such lines gives a null
            // sum, read as 0.
            String sqlStatement = "select sum(pnl.tobedeliveredamount) "
                    + "  from packingnoteline pnl, product p "
                    + " where pnl.product_id = p.product_id "
                    + "   and pnl.packingnote_id = ? "
                    + "   and p.extrabag = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnId);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * The module is looked up under the name LOADOPTIMIZER; any failure counts as not installed.
     */
    public boolean hasLoadOptimiser() {
        boolean hasLoadOptimiser = false;
        try {
            hasLoadOptimiser = AppServer.getInstance().hasModule("LOADOPTIMIZER");
        } catch (Exception e) {
            hasLoadOptimiser = false;
        }
        return hasLoadOptimiser;
    }
    
    @Override
    public boolean existsOtherProcessedPNWithAutoReplacement(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts other packing notes with the same delivery date and distribution point, in
            // the status with code "30", that hold a line for the same product, size and finishing
            // method with a non-zero auto replacement quantity.
            String sqlStatement = "select count(pn.packingnote_id)\r\n" + 
                    "  from packingnote pn\r\n" + 
                    "  join status s\r\n" + 
                    "    on s.status_id = pn.status_id\r\n" + 
                    "   and s.code = ? \r\n" +
                    " where pn.deliverydate = ? \r\n" + 
                    "   and pn.packingnote_id <> ? \r\n" + 
                    "   and pn.distributionpoint_id = ? \r\n" + 
                    "   and exists (select /*+index(pnl XAK2PACKINGNOTELINE)*/\r\n" + 
                    "         1\r\n" + 
                    "          from packingnoteline pnl, packingnoteline pnl2\r\n" +
                    "         where pnl2.packingnoteline_id = ? \r\n" + 
                    "           and pnl.packingnote_id = pn.packingnote_id\r\n" + 
                    "           and pnl.product_id = pnl2.product_id\r\n" + 
                    "           and pnl.sizedefinition_id = pnl2.sizedefinition_id\r\n" + 
                    "           and pnl.finishingmethod_id = pnl2.finishingmethod_id\r\n" + 
                    "           and pnl.autoreplacementqty <> 0)";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the SQL text: status code, delivery date, own packing note id to
            // exclude, distribution point, then this line's id.
            stmt.setString(1, "30");
            // The line must carry its packing note with a delivery date and a distribution point,
            // or this fails before the query runs.
            stmt.setDate(2, pnl.getPackingNote().getDeliveryDate());
            stmt.setLong(3, pnl.getPackingNote().getID());
            stmt.setLong(4, pnl.getPackingNote().getDistributionPoint().getID());
            stmt.setLong(5, pnl.getID());
            rs = stmt.executeQuery();
            // A missing row or a zero count both mean no other packing note qualifies.
            if (!rs.next() || rs.getInt(1) == 0) {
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
    
    @Override
    public long existsPackingNoteLineForPNAndUI(Transaction trans, long pnID, long productID, long sizeDefID, long finMetID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 is returned when no line matches or when the query fails and the error is handled.
        long pnlID=-1;
        try {
            String sqlStatement = "SELECT PNL.PACKINGNOTELINE_ID\n" +
                                  "  FROM PACKINGNOTELINE PNL\n" +
                                  " WHERE PNL.PACKINGNOTE_ID = ?\n" +
                                  "   AND PNL.PRODUCT_ID = ?\n" +
                                  "   AND PNL.SIZEDEFINITION_ID = ?\n" +
                                  "   AND PNL.FINISHINGMETHOD_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefID);
            stmt.setLong(4, finMetID);
            rs = stmt.executeQuery();
            // If more than one line shares this product, size and finishing method on the note,
            // only the first row returned is used, in no fixed order.
            if (rs.next()) {
                pnlID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnlID;
    }
    
}
