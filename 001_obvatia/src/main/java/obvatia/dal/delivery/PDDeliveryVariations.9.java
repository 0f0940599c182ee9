package obvatia.dal.delivery;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {
    private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
    public int getDeliveryAmountFromUnrelatedLoan(Transaction trans, java.sql.Date date,
                                                  long product_id, long size_id, long customer_id, long distribution_Id)
            throws ServerArchipelException {
        // Sums manual deliveries not yet on a packing note that mirror an unrelated loan for the
        // customer: same product, size, start date, quantity and return date.
        String sqlStatement = "" +
                "select sum(dv.amount) " +
                "from deliveryvariations dv " +
                "where  dv.sizedefinition_id = ? " +
                "and dv.product_id = ? " +
                "and dv.deliverydate <= ? " +
                "and dv.origin = 1 " +
                "and nvl(dv.packingnote_id, 0) = 0 " + // Voen otpravitelen dokument
                "and dv.distributionpoint_id = ? " +
                "and exists " +
                "( " +
                "            select ul.unrelatedloan_id " +
                "            from UNRELATEDLOAN ul    " +
                "            where ul.product_id = dv.product_id " +
                "            and ul.sizedefinition_id = dv.sizedefinition_id " +
                "            and ul.startdate = dv.deliverydate " +
                "            and ul.deliveredqty = dv.amount " +
                "            and ul.expectedreturndate = dv.enddate " +
                "            and customer_id = ? " +
                "            )";

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders: size, product, date, distribution point, then
            // customer inside the subquery.
            stmt.setLong(1, size_id);
            stmt.setLong(2, product_id);
            stmt.setDate(3, date);
            stmt.setLong(4, distribution_Id);
            stmt.setLong(5, customer_id);
            rs = stmt.executeQuery();

            // With no matching rows the sum is NULL and getInt returns 0; 0 is also returned after
            // a handled error.
            if (rs.next()) {
                return rs.getInt(1);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return 0;
    }

    @Override
    public int getAllDeliveryVariationsPLPCSum(Transaction trans, int subtype,
                                               long product_id, long size_id, long customer_id, long finishing_id,
                                               long packingnote_id, long costcenter_id) throws ServerArchipelException {
        // A size of -1 drops the size filter and a cost center of -1 drops the cost center filter;
        // packing note and finishing are always filtered.
        String sqlStatement = "select sum(DV.Amount)" +
                "from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                "where DV.Origin  = 1 and  DV.Soilcountsubtype = ? \n" +
                "and DV.Processed = 'Y' \n" +
                "and DV.PRODUCT_ID = ? \n" +
                (size_id != -1 ? "and DV.SIZEDEFINITION_ID = ? \n" : "") +
                "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                "and DEP.CUSTOMER_ID = ? \n" +
                "and DV.FINISHINGMETHOD_ID = ? \n" +
                "and DV.PackingNote_ID = ? " +
                "and DV.Distributionpoint_Id = DP.distributionpoint_id \n" +
                (costcenter_id != -1 ? "and DP.COSTCENTER_ID = ? " : "");

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;
        try {
            stmt = con.prepareStatement(sqlStatement);
            // The bind order must match the placeholder order of the conditional SQL above, so
            // each optional bind is guarded by the same -1 test.
            int index = 1;
            stmt.setInt(index++, subtype);
            stmt.setLong(index++, product_id);
            if (size_id != -1) stmt.setLong(index++, size_id);
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, finishing_id);
            stmt.setLong(index++, packingnote_id);
            if (costcenter_id != -1) stmt.setLong(index++, costcenter_id);
            rs = stmt.executeQuery();

            // A sum over no rows still returns one row holding NULL, which getInt reads as 0.
            if (rs.next()) {
                amount = rs.getInt(1);
                return amount;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return amount;
    }

    @Override
    public int getShortageAndRejectedDeliveryVariationsPLPCSum(Transaction trans,
                                                               long product_id, long size_id, long customer_id, long finishing_id,
                                                               long packingnote_id, long costcenter_id) throws ServerArchipelException {
        int amount = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The helper binds all parameters already; binding them again here sets the same
            // values at the same indexes, so both binding sequences must stay in step with the
            // condition order.
            stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
                    "select sum(DV.Amount)", product_id, size_id, customer_id, finishing_id, packingnote_id, costcenter_id, con);
            int index = 1;
            stmt.setLong(index++, product_id);
            if (size_id != -1) stmt.setLong(index++, size_id);
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, finishing_id);
            stmt.setLong(index++, packingnote_id);
            if (costcenter_id != -1) stmt.setLong(index++, costcenter_id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                amount = rs.getInt(1);
                return amount;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return amount;
    }

    @Override
    public DeliveryVariations loadAdditionalInfoDeliveryVariations(Transaction trans, long deliveryVariationsID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryVariations resultDV = null;

        String sqlStatement = "  " +
                "  (select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CHARGEWASHESONLYFORCOG, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.AMOUNT" +
                "       from DELIVERYVARIATIONS DV, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP" +
                "       where DV.PRODUCT_ID = PLPC.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND " +
                "             DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? AND " +
                "             DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "              and DV.DELIVERYVARIATIONS_ID = ?) ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int bindIndex = 1;
            // The same current date is bound twice so the product list entry must be active today:
            // started on or before it and ending after it.
            java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setDate(bindIndex++, currentDate);
            stmt.setDate(bindIndex++, currentDate);
            stmt.setLong(bindIndex++, deliveryVariationsID);
            rs = stmt.executeQuery();

            // Null is returned when no active product list entry matches the delivery variation or
            // when an error is handled.
            if (rs.next()) {
                resultDV = new DeliveryVariations();
                int idx = 1;
                long plpcID = rs.getLong(idx++);

                // Vliiae li brointa na pereni na dostavki
                int chargeWashes = rs.getInt(idx++);

                long productID = rs.getLong(idx++);
                long sizeID = rs.getLong(idx++);
                long finMetID = rs.getLong(idx++);
                ArrayList prices = pdProductListPerCustomer.getPrices(
                        trans, plpcID, productID, sizeID, finMetID, currentDate);
                // Both prices at -1 means no price at all, so the price stays null instead of a
                // number.
                if (((Double) prices.get(0)).doubleValue() == -1 &&
                        ((Double) prices.get(1)).doubleValue() == -1) {
                    resultDV.setPrice(null);
                } else {
                    // With charge mode 1, when both prices exist the price is set to -1 as a
                    // marker; otherwise whichever one exists is used.
                    if (chargeWashes == 1) {
                        if (((Double) prices.get(0)).doubleValue() != -1 &&
                                ((Double) prices.get(1)).doubleValue() != -1) {
                            resultDV.setPrice(-1d);
                        } else if (((Double) prices.get(0)).doubleValue() != -1) {
                            resultDV.setPrice((Double) prices.get(0));
                        } else {
                            resultDV.setPrice((Double) prices.get(1));
                        }
                    } else if (chargeWashes == 3) {
                        resultDV.setPrice((Double) prices.get(0));
                    } else if (chargeWashes == 2) {
                        resultDV.setPrice((Double) prices.get(1));
                    } else {
                        resultDV.setPrice((Double) prices.get(1));
                    }
                }
                // Amount is read last because the column cursor has already moved past the plan,
                // product, size and finishing columns.
                resultDV.setAmount(rs.getInt(idx++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return resultDV;
    }

    @Override
    public boolean isShortageAndRejectedDeliveryVariationsPLPC(Transaction trans, long product_id,
                                                               long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Packing note and cost center are passed as -1 so neither filter is applied; only
            // product, customer, finishing and an optional size narrow the count.
            stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
                    "select count(*)", product_id, size_id, customer_id, finishing_id, -1, -1, con);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // True as soon as at least one shortage or rejection row exists.
                return (rs.getInt(1) > 0);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return false;
    }

    @Override
    public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(Transaction trans, long product_id,
                                                                                long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
        HashMap packingNotes = new HashMap();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
                    "select DISTINCT DV.PackingNote_ID", product_id, size_id, customer_id, finishing_id, -1, -1, con);
            rs = stmt.executeQuery();

            // Only the keys matter; the empty string is a placeholder value, so the map works as a
            // set of packing note ids.
            while (rs.next()) {
                packingNotes.put(rs.getLong(1), "");
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return packingNotes;
    }

    /**
     * Builds the shared query for shortages and rejections, subtypes 2 and 3. Size, packing note
     * and cost center filters are left out when passed as -1, and the binding below must skip the
     * same placeholders in the same order.
     */
    private PreparedStatement prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
            String sqlPrefix,
            long product_id,
            long size_id,
            long customer_id,
            long finishing_id,
            long packingnote_id,
            long costcenter_id,
            Connection con) throws SQLException {
        // The caller's prefix picks the result shape: a sum, a count or the distinct packing note
        // ids.
        String sqlStatement = sqlPrefix + " " +
                "from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                "where DV.Origin  = " + 1 + " and  DV.Soilcountsubtype in (2,3) \n" +
                "and DV.Processed = 'Y' \n" +
                "and DV.PRODUCT_ID = ? \n" +
                (size_id != -1 ? "and DV.SIZEDEFINITION_ID = ? \n" : "") +
                "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                "and DEP.CUSTOMER_ID = ? \n" +
                "and DV.FINISHINGMETHOD_ID = ? \n" +
                (packingnote_id != -1 ? "and DV.PackingNote_ID = ? \n" : "") +
                "and DV.Distributionpoint_Id = DP.distributionpoint_id \n" +
                (costcenter_id != -1 ? "and DP.COSTCENTER_ID = ? " : "");

        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setLong(index++, product_id);
        if (size_id != -1) stmt.setLong(index++, size_id);
        stmt.setLong(index++, customer_id);
        stmt.setLong(index++, finishing_id);
        if (packingnote_id != -1) stmt.setLong(index++, packingnote_id);
        if (costcenter_id != -1) stmt.setLong(index++, costcenter_id);
        return stmt;
    }

    @Override
    public Hashtable getAllForPackingNoteLine(Transaction trans, ArrayList packingNoteLines)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable deliveryVariations = new Hashtable();
        try {
            // Only rows that update the rent quantity, have an end date and a reason code, and
            // whose reason code is not a sample issue are returned, matched to packing note lines
            // on note, product, size and finishing.
            String sqlStatement = "SELECT DV.DELIVERYVARIATIONS_ID, DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DP.COSTCENTER_ID, " +
                    "DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, " +
                    "      DV.AMOUNT, DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE " +
                    "FROM DELIVERYVARIATIONS DV, PACKINGNOTELINE PNL, REASONCODE RC, DISTRIBUTIONPOINT DP " +
                    "WHERE DV.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                    "AND DV.PRODUCT_ID = PNL.PRODUCT_ID " +
                    "AND DV.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
                    "AND DV.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID " +
                    "AND DV.UPDATERENTQTY = ? " +
                    "AND DV.ENDDATE IS NOT NULL " +
                    "AND DV.ADJUSTMENTREASON_ID IS NOT NULL " +
                    "AND RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID " +
                    "AND DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                    "AND RC.SAMPLEISSUE = ? " +
                    "AND (" +
                    ABSUtil.prepareConditionsForSqlInSplitted("PNL.PACKINGNOTELINE_ID", packingNoteLines.size()) + ")";
            // Ordering fixes the order of rows inside each list of the result map.
            sqlStatement += " order by DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "Y");
            stmt.setString(2, "N");
            // Packing note line ids bind from index 3 on, after the two fixed flags, in iteration
            // order; each element must be a Long or the cast throws.
            int i = 3;
            Iterator itVar = packingNoteLines.iterator();
            while (itVar.hasNext()) {
                stmt.setLong(i++, ((Long) itVar.next()).longValue());
            }
            rs = stmt.executeQuery();
            // Za vseki komplekst se privizhda list ot
            // deliveryvariations
            ArrayList al = new ArrayList();
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                DeliveryVariations dv = new DeliveryVariations();
                dv.setID(id);
                dv.setPackingNote(new PackingNote(rs.getLong(idx++)));
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                dv.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                long productID = rs.getLong(idx++);
                Product product = new Product(productID);
                dv.setProduct(product);
                long sizeID = rs.getLong(idx++);
                SizeDefinition size = new SizeDefinition(sizeID);
                dv.setSizeDefinition(size);
                long finID = rs.getLong(idx++);
                FinishingMethod fin = new FinishingMethod(finID);
                dv.setFinishingMethod(fin);
                dv.setAmount(rs.getInt(idx++));
                dv.setReference(rs.getString(idx++));
                dv.setDeliveryDate(rs.getDate(idx++));
                dv.setEndDate(rs.getDate(idx++));

                // Map key joins product, size and finishing ids with "*", e.g. 12*7*3; each value
                // is the list of rows sharing that triple, kept in the query's reference, delivery
                // date, end date order.
                String key = productID + "*" + sizeID + "*" + finID;

                // The list is fetched again for an existing key so rows keep appending to the same
                // list; putting it back afterwards is harmless for an existing key and needed for
                // a new one.
                if (deliveryVariations.containsKey(key)) {
                    al = (ArrayList) deliveryVariations.get(key);
                } else {
                    al = new ArrayList();
                }
                al.add(dv);

                deliveryVariations.put(key, al);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Unlike the other methods, a failure while closing here is not passed to the
            // exception handler and propagates.
            DbUtils.close(rs, stmt);
        }

        return deliveryVariations;
    }
}
