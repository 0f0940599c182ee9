package obvatia.dal.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    @Override
    public void loadInfoRelatedToMaxCartQty(Transaction trans, PackingNoteLine pnl, PackingNote pn,
            int settingProductTransportArticles) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A transport article only counts when the setting equals 1 and the packing note has one.
        // Otherwise -1 leaves out every transport article branch of the query, and only the
        // even-numbered sources 2, 4, 6 and 8 remain.
        long transportArticleID = (settingProductTransportArticles == 1 && (pn.getTransportArticle() != null))
                ? pn.getTransportArticle().getID() : -1L;
        try {
            // Each union branch is a fallback level, numbered 1 to 8. The number is selected as
            // the first column so the order by can rank the levels and the caller can tell which
            // table supplied the value.
            String sqlStatement = new StringBuilder()
                    .append((transportArticleID > 0L)
                            ? "(select 1, PPSTA.MAXCARTQTY "
                                    + "   from PLANTPRODUCTSIZETRANSPARTICLE PPSTA "
                                    + "  where PPSTA.PLANT_ID = ? "
                                    + "    and PPSTA.PRODUCT_ID = ? "
                                    + "    and PPSTA.SIZEDEFINITION_ID = ? "
                                    + "    and PPSTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PPSTA.MAXCARTQTY > 0)"
                                    + "union all "
                            : "").append("(select 2, PPSS.MAXCARTQTY ")
                            .append("   from PLANTPRODUCTSIZESETTINGS PPSS ")
                            .append("  where PPSS.PLANT_ID = ? ")
                            .append("    and PPSS.PRODUCT_ID = ? ")
                            .append("    and PPSS.SIZEDEFINITION_ID = ? ")
                            .append("    and PPSS.MAXCARTQTY > 0) ")
                            .append("union all ")
                            .append((transportArticleID > 0L)
                            ? "(select 3, PSTA.MAXCARTQTY "
                                    + "   from PRODUCTSIZETRANSPARTICLE PSTA "
                                    + "  where PSTA.PRODUCT_ID = ? "
                                    + "    and PSTA.SIZEDEFINITION_ID = ? "
                                    + "    and PSTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PSTA.MAXCARTQTY > 0) "
                                    + "union all  "
                            : "").append("(select 4, PS.MAXCARTQTY ")
                            .append("   from PRODUCTSIZE PS ")
                            .append("  where PS.PRODUCT_ID = ? ")
                            .append("    and PS.SIZEDEFINITION_ID = ? ")
                            .append("    and PS.MAXCARTQTY > 0) ")
                            .append("union all ")
                            .append((transportArticleID > 0L)
                            ? "(select 5, PPTA.MAXCARTQTY "
                                    + "   from PLANTPRODUCTTRANSPORTARTICLE PPTA "
                                    + "  where PPTA.PLANT_ID = ? "
                                    + "    and PPTA.PRODUCT_ID = ? "
                                    + "    and PPTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PPTA.MAXCARTQTY > 0) "
                                    + "union all  "
                            : "").append("(select 6, PP.MAXCARTQTY ")
                            .append("   from PLANTPRODUCTSETTINGS PP ")
                            .append("  where PP.PLANT_ID = ? ")
                            .append("    and PP.PRODUCT_ID = ? ")
                            .append("    and PP.MAXCARTQTY > 0) ")
                            .append("union all ")
                            .append((transportArticleID > 0L)
                            ? "(select 7, PTA.MAXCARTQTY "
                                    + "   from PRODUCTTRANSPORTARTICLE PTA "
                                    + "  where PTA.PRODUCT_ID = ? "
                                    + "    and PTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PTA.MAXCARTQTY > 0) "
                                    + "union all  "
                            : "").append("(select 8, P.MAXCARTQTY ")
                            .append("   from PRODUCT P ")
                            .append("  where P.PRODUCT_ID = ? ")
                            .append("    and P.MAXCARTQTY > 0) ")
                            .append("order by 1 ")
                            .toString();
            // Bind order must follow the union order of the SQL text: with a transport article
            // there are 20 parameters (4+3+3+2+3+2+2+1), without one 10 (3+2+2+1). Adding or
            // moving a branch means changing both places in step.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The plant comes from the current business unit of the session, not from the packing
            // note.
            long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
            long productID = pnl.getProduct().getID();
            long sizeDefinitionID = pnl.getSizeDefinition().getID();
            if (transportArticleID > 0L) {
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0L) {
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0L) {
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            if (transportArticleID > 0L) {
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, productID);
            rs = stmt.executeQuery();
            // Only the first row is read. Because of "order by 1" this is the lowest-numbered
            // source with MAXCARTQTY > 0, so plant+product+size+transport article wins over
            // product alone. With no row at all the product's max cart quantity and the bundle
            // quantity are left as they are.
            if (rs.next()) {
                // odd-numbered sources are the transport article tables
                boolean fromTransportArticleTables = ABSUtil.isOdd(rs.getInt(1));
                int maxCartQty = rs.getInt(2);
                pnl.getProduct().setMaxCartQty(maxCartQty);
                // A bundle quantity of 0 is written back as 1 on the line itself, so the division
                // below cannot fail with division by zero.
                if (pnl.getBundleQty() == 0) {
                    pnl.setBundleQty(1);
                }
                // Integer division: the cart holds maxCartQty single items, stored per bundle. For
                // example 100 / 6 = 16, and a bundle quantity above the max gives 0.
                pnl.getProduct().setMaxCartQty(pnl.getProduct().getMaxCartQty() / pnl.getBundleQty());
                // The flag is only ever set to true here, never cleared. When no transport article
                // is used, the odd branches are not in the query, so this test adds nothing then
                // but keeps the rule explicit.
                if ((transportArticleID > 0L) && fromTransportArticleTables) {
                    pnl.setIgnoreVolumeFactorFromTransportArticle(true);
                }
            }
        } catch (Exception e) {
            // Errors are passed to the handler. The line may by then be partly updated, for
            // example with a new bundle quantity.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllLinesForAverageCalcDelStd(Transaction trans, long customerID, Date fromDate, Date toDate,
            int stdBasedOn, int settingAvgBasedCalc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = new StringBuilder()
                    .append("select PACKINGNOTE.DISTRIBUTIONPOINT_ID, PACKINGNOTELINE.PRODUCT_ID, ")
                    .append("PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, ")
                    .append((stdBasedOn == 1) ? " " : "PACKINGNOTE.DAYNUMBER, ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.YEAR, " : " ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.WEEK, " : " ")
                    .append((settingAvgBasedCalc == 1) ? "PACKINGNOTELINE.DELIVEREDAMOUNT "
                            : "PACKINGNOTELINE.TOBEDELIVEREDAMOUNT ")
                    .append("from PACKINGNOTE, PACKINGNOTELINE, DISTRIBUTIONPOINT, DEPARTMENT, STATUS ")
                    .append("WHERE PACKINGNOTE.STATUS_ID = STATUS.STATUS_ID ")
                    .append("AND STATUS.STATUSTYPE = 'PN' ")
                    .append("AND STATUS.CODE = '30' ")
                    .append("AND PACKINGNOTE.DISTRIBUTIONPOINT_ID = ")
                    .append("DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ")
                    .append("AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ")
                    .append("AND DEPARTMENT.CUSTOMER_ID = ? ")
                    .append("AND PACKINGNOTE.DELIVERYDATE BETWEEN ? AND ? ")
                    .append("AND PACKINGNOTE.PACKINGNOTE_ID = PACKINGNOTELINE.PACKINGNOTE_ID ")
                    .append((settingAvgBasedCalc == 1) ? "AND PACKINGNOTELINE.DELIVEREDAMOUNT > 0 "
                            : "AND PACKINGNOTELINE.TOBEDELIVEREDAMOUNT > 0 ")
                    .append("AND EXISTS ")
                    .append("(SELECT STANDARDDELIVERYLINE.STANDARDDELIVERYLINE_ID ")
                    .append("FROM STANDARDDELIVERYLINE, PRODUCTLISTPERDISTRIBPOINT ")
                    .append("WHERE PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = ")
                    .append("PACKINGNOTE.DISTRIBUTIONPOINT_ID ")
                    .append("AND PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = ")
                    .append("PACKINGNOTELINE.PRODUCT_ID ")
                    .append("AND PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = ")
                    .append("PACKINGNOTELINE.SIZEDEFINITION_ID ")
                    .append("AND PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = ")
                    .append("PACKINGNOTELINE.FINISHINGMETHOD_ID ")
                    .append("AND STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID = ")
                    .append("PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID ")
                    .append("AND STANDARDDELIVERYLINE.AVERAGEBASEDSTANDARD = 'Y' ")
                    .append("AND STANDARDDELIVERYLINE.DATEACTIVE <= ? ")
                    .append("AND STANDARDDELIVERYLINE.DATEINACTIVE >= ?) ")
                    .append("ORDER BY PACKINGNOTE.DISTRIBUTIONPOINT_ID, ")
                    .append("PACKINGNOTELINE.PRODUCT_ID, ")
                    .append("PACKINGNOTELINE.SIZEDEFINITION_ID, ")
                    .append("PACKINGNOTELINE.FINISHINGMETHOD_ID, ")
                    .append((stdBasedOn == 1) ? " " : "PACKINGNOTE.DAYNUMBER ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.YEAR, " : " ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.WEEK " : " ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, toDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Rows become detached lines with ID -1 that carry only the selected IDs and
                // values, not full database objects.
                PackingNoteLine pnl = new PackingNoteLine(-1L);
                pnl.setPackingNote(new PackingNote(-1L));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                pnl.setProduct(new Product(rs.getLong(index++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                if (stdBasedOn != 1) {
                    pnl.getPackingNote().setDayNumber(rs.getInt(index++));
                } else {
                    pnl.getPackingNote().setYear(rs.getInt(index++));
                    pnl.getPackingNote().setWeek(rs.getInt(index++));
                }
                if (settingAvgBasedCalc == 1) {
                    pnl.setDeliveredAmount(rs.getInt(index++));
                } else {
                    pnl.setToBeDeliveredAmount(rs.getInt(index++));
                }
                result.add(pnl);
            }
            // An empty list means no matching lines. Null is returned only when the exception
            // handler returns instead of throwing.
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
