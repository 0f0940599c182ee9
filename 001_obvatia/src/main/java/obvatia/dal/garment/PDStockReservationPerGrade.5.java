package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockReservationPerGrade
        extends PersistenceDelegate<StockReservationPerGrade>
        implements IPDStockReservationPerGrade {

    /**
     * Returns StockQuantity rows for one stockroom location, each linked to a new reservation and
     * item definition built from the row, sorted by product code and then size code. On error the
     * handler is called and whatever was collected so far is returned.
     */
    @Override
    public ArrayList getAllProductsForMoveStockWithinStockroom(Transaction trans, long stockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
                                                               int stockGradeType,
                                                               boolean customerRelatedStock, boolean customerOwnedStock, long customerID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            String stockGradeSelection = " ";
            // Grade type 1 selects new garments, 2 used non-defect items, 3 both of these, and 4
            // used defect items; any other value adds no grade filter.
            switch (stockGradeType) {
                case 1:
                    stockGradeSelection = " and (qg.newgarment = 'Y') ";
                    break;
                case 2:
                    stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'N') ";
                    break;
                case 3:
                    stockGradeSelection = " and ((qg.newgarment = 'Y') or (qg.newgarment = 'N' and qg.defectitem = 'N')) ";
                    break;
                case 4:
                    stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'Y') ";
                    break;
            }

            // The column order of this select is the order the loop below reads with idx, so
            // adding or moving a column means changing the reads as well. Descriptions come only
            // in the session language and are NULL when no translation exists.
            String sqlStatement = "select srg.stockreservationpergrade_id, sdi.stockdefinitionperitem_id, \n" +
                    "       p.product_id, p.code, \n" +
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + "), \n" +
                    "       sz.sizedefinition_id, sz.code,\n" +
                    "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = sz.sizedefinition_id and szd.language_id = " + languageID + "),\n" +
                    "       qg.qualitygrade_id, qg.code, \n" +
                    "       sdi.customer_id, (select c.customernumber from customer c where sdi.customer_id = c.customer_id), \n" +
                    "       sdi.customerowned, sq.qtyunique, sq.qtyuniquewithmodifications, \n" +
                    "       srg.qtynonunique, sq.qtynonunique \n" +
                    "from stockquantity sq, stockreservationpergrade srg \n" +
                    "     , stockdefinitionperitem sdi \n" +
                    "     , qualitygrade qg \n" +
                    "     , product p \n" +
                    "     , sizedefinition sz \n" +
                    "where sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id \n" +
                    "      and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id \n" +
                    "      and qg.qualitygrade_id = srg.qualitygrade_id \n" +
                    "      and sdi.product_id = p.product_id \n" +
                    "      and sdi.sizedefinition_id = sz.sizedefinition_id \n" +
                    "      and sq.stockroomlocation_id = " + stockRoomLocationID + " \n" +

                    (minProductCode != null && maxProductCode != null ? "      and p.code >= ? and p.code <= ? \n" : " ") +
                    (minSizeCode != null && maxSizeCode != null ? "      and sz.code >= ? and sz.code <= ? \n" : " ") +
                    " " + stockGradeSelection + " \n" +
                    (customerRelatedStock
                            ? "      and (sdi.customer_id = " + customerID + " and sdi.customerowned = " + (customerOwnedStock ? "'Y'" : "'N'") + ") \n"
                            : "      and (nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N') \n") +
                    " ";

            sqlStatement += " order by p.code, sz.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Parameters are bound in the same order the clauses were appended, product range
            // first, then size range; a range is used only when both of its bounds are non-null,
            // and a single bound is ignored.
            if (minProductCode != null && maxProductCode != null) {
                stmt.setString(idx++, minProductCode);
                stmt.setString(idx++, maxProductCode);
            }
            if (minSizeCode != null && maxSizeCode != null) {
                stmt.setString(idx++, minSizeCode);
                stmt.setString(idx++, maxSizeCode);
            }

            rs = stmt.executeQuery();

            StockDefinitionPerItem sdi = null;
            StockReservationPerGrade srg = null;
            StockQuantity stockquantity = null;
            DescriptionObject dobj = null;

            while (rs.next()) {
                idx = 1;

                srg = new StockReservationPerGrade(rs.getLong(idx++));

                sdi = new StockDefinitionPerItem(rs.getLong(idx++));

                stockquantity = new StockQuantity();
                srg.setStockDefinitionPerItem(sdi);
                stockquantity.setStockReservationPerGrade(srg);

                sdi.setProduct(new Product(rs.getLong(idx++)));
                sdi.getProduct().setCode(rs.getString(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getProduct().addDescription(dobj);

                sdi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                sdi.getSizeDefinition().setCode(rs.getString(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getSizeDefinition().addDescription(dobj);

                srg.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                srg.getQualityGrade().setCode(rs.getString(idx++));


                // The customer id column is read first so wasNull can tell whether the row has a
                // customer; a NULL id reads as 0 here, and the customer number column that follows
                // is consumed either way to keep idx aligned.
                long custoemrID = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    sdi.setCustomer(new Customer(custoemrID));
                    sdi.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    // no customer: skip the customer number column
                    idx++;
                }

                sdi.setCustomerOwned("Y".equals(rs.getString(idx++)));

                stockquantity.setQtyUnique(rs.getLong(idx++));
                stockquantity.setQtyUniqueWithModifications(rs.getLong(idx++));
                srg.setQtyNonUnique(rs.getLong(idx++));
                stockquantity.setQtyNonUnique(rs.getLong(idx++));


                result.add(stockquantity);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Like the method above, but also limited to one stockroom, optionally to a given list of
     * reservations, and to rows with a non-unique quantity above zero; each result also carries
     * its stockroom location.
     */
    @Override
    public ArrayList getCollectionForMoveStockWithinStockroomProcess(Transaction trans, long stockroomID, long stockRoomLocationID, String minProductCode, String maxProductCode,
                                                                     String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock,
                                                                     boolean customerOwnedStock, long customerID, boolean isStoreNonUniqueQtyPerLocationSysSetting,
                                                                     ArrayList products) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // This select has one extra column compared with the one above, volume units after the
            // product code, and the reading loop accounts for it.
            String sqlStatement = "select srg.stockreservationpergrade_id, sdi.stockdefinitionperitem_id, \n" +
                    "       p.product_id, p.code, P.VOLUMEUNITS, \n" +
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + "), \n" +
                    "       sz.sizedefinition_id, sz.code,\n" +
                    "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = sz.sizedefinition_id and szd.language_id = " + languageID + "),\n" +

                    "       qg.qualitygrade_id, qg.code, \n" +
                    "       sdi.customer_id, (select c.customernumber from customer c where sdi.customer_id = c.customer_id), \n" +
                    "       sdi.customerowned, sq.qtyunique, sq.qtyuniquewithmodifications, \n" +
                    "       srg.qtynonunique, sq.qtynonunique \n" +
                    "from stockquantity SQ, stockreservationpergrade SRG \n" +
                    "     , stockdefinitionperitem SDI \n" +
                    "     , qualitygrade QG \n" +
                    "     , product P \n" +
                    "     , sizedefinition SZ \n" +
                    "where sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id \n" +
                    "      and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id \n" +
                    "      and qg.qualitygrade_id = srg.qualitygrade_id \n" +
                    "      and sdi.product_id = p.product_id \n" +
                    "      and sdi.sizedefinition_id = sz.sizedefinition_id \n" +
                    "      and SDI.Stockroom_Id = " + stockroomID + " \n" +
                    "      and sq.stockroomlocation_id = " + stockRoomLocationID + " \n";

            // When specific reservations are given, the query is limited to their ids, and the
            // code range, grade and customer filters are not applied; the placeholders are then
            // never added, so nothing is bound for them below.
            if (products != null && products.size() != 0) {
                sqlStatement += " AND srg.stockreservationpergrade_id IN (";
                StringBuffer sb = new StringBuffer(sqlStatement);

                for (int i = 0; i < products.size(); i++) {
                    // Ids are longs from getID, written straight into the IN list with commas
                    // between them and none after the last one.
                    sb.append(((StockReservationPerGrade) products.get(i)).getID() + (i < products.size() - 1 ? ", " : ""));
                }
                sqlStatement = sb.toString() + ") ";
            } else {
                String stockGradeSelection = " ";
                switch (stockGradeType) {
                    case 1:
                        stockGradeSelection = " and (qg.newgarment = 'Y') ";
                        break;
                    case 2:
                        stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'N') ";
                        break;
                    case 3:
                        stockGradeSelection = " and ((qg.newgarment = 'Y') or (qg.newgarment = 'N' and qg.defectitem = 'N')) ";
                        break;
                    case 4:
                        stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'Y') ";
                        break;
                }

                sqlStatement +=
                        (minProductCode != null && maxProductCode != null ? "      and p.code >= ? and p.code <= ? \n" : " ") +
                                (minSizeCode != null && maxSizeCode != null ? "      and sz.code >= ? and sz.code <= ? \n" : " ") +
                                " " + stockGradeSelection + " \n" +
                                (customerRelatedStock
                                        ? "      and (sdi.customer_id = " + customerID + " and sdi.customerowned = " + (customerOwnedStock ? "'Y'" : "'N'") + ") \n"
                                        : "      and (nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N') \n") +
                                " ";
            }


            // Only rows with a positive non-unique quantity are returned; the setting decides
            // whether the quantity per location or the quantity per reservation is checked.
            sqlStatement += (isStoreNonUniqueQtyPerLocationSysSetting ? " AND SQ.QTYNONUNIQUE > 0 " : " AND SRG.QTYNONUNIQUE > 0 ");

            sqlStatement += " order by p.code, sz.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Binding must mirror the SQL built above: the range placeholders exist only when no
            // product list was given and both bounds of a range are non-null.
            if (products == null || products.size() == 0) {

                if (minProductCode != null && maxProductCode != null) {
                    stmt.setString(idx++, minProductCode);
                    stmt.setString(idx++, maxProductCode);
                }
                if (minSizeCode != null && maxSizeCode != null) {
                    stmt.setString(idx++, minSizeCode);
                    stmt.setString(idx++, maxSizeCode);
                }
            }

            rs = stmt.executeQuery();

            StockDefinitionPerItem sdi = null;
            StockReservationPerGrade srg = null;
            StockQuantity stockquantity = null;
            DescriptionObject dobj = null;

            while (rs.next()) {
                idx = 1;

                srg = new StockReservationPerGrade(rs.getLong(idx++));

                sdi = new StockDefinitionPerItem(rs.getLong(idx++));

                stockquantity = new StockQuantity();
                srg.setStockDefinitionPerItem(sdi);
                stockquantity.setStockReservationPerGrade(srg);
                // The location is set from the parameter rather than read from the row, which is
                // valid because the query filters on that single location.
                stockquantity.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));

                sdi.setProduct(new Product(rs.getLong(idx++)));
                sdi.getProduct().setCode(rs.getString(idx++));
                sdi.getProduct().setVolumeUnits(rs.getFloat(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getProduct().addDescription(dobj);

                sdi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                sdi.getSizeDefinition().setCode(rs.getString(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getSizeDefinition().addDescription(dobj);

                srg.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                srg.getQualityGrade().setCode(rs.getString(idx++));


                // The customer id is read before its number so wasNull reports on the id; when it
                // is NULL the number column is skipped so the remaining quantity columns keep
                // their positions.
                long custoemrID = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    sdi.setCustomer(new Customer(custoemrID));
                    sdi.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    // no customer: skip the customer number column
                    idx++;
                }

                sdi.setCustomerOwned("Y".equals(rs.getString(idx++)));

                stockquantity.setQtyUnique(rs.getLong(idx++));
                stockquantity.setQtyUniqueWithModifications(rs.getLong(idx++));
                srg.setQtyNonUnique(rs.getLong(idx++));
                stockquantity.setQtyNonUnique(rs.getLong(idx++));


                result.add(stockquantity);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Lowers the ordered and direct-issue ordered counts of one reservation by the same quantity,
     * for unique or non-unique stock, and records the user and time of the change.
     */
    @Override
    public void updateQtyOrderedDirectIssue(Transaction trans, long stockReservationPerGradeID, int quantity, boolean unique)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {

            String colNameDirectIssue = unique ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE";
            String colName = unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";

            // Each quantity is subtracted but floored at 0, so a decrease larger than the stored
            // value leaves 0 instead of a negative count. Example: stored 3, quantity 5 gives 0;
            // stored 8, quantity 5 gives 3. A NULL column makes both case branches unknown, so the
            // result is NULL.
            String sqlStatement = "update STOCKRESERVATIONPERGRADE set " + colNameDirectIssue + " = (case when (" + colNameDirectIssue + "- ?)<=0 then 0 " +
                    "when (" + colNameDirectIssue + "- ?)>0 then " + colNameDirectIssue + "- ? end )," +
                    colName + " = (case when (" + colName + "- ?)<=0 then 0 " +
                    "when (" + colName + "- ?)>0 then " + colName + "- ? end )," +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    "where STOCKRESERVATIONPERGRADE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            // The same quantity is bound six times because each case expression uses it in three
            // places, first for the direct-issue column and then for the ordered column;
            // placeholders 7 to 9 must stay in this order.
            stmt.setInt(1, quantity);
            stmt.setInt(2, quantity);
            stmt.setInt(3, quantity);
            stmt.setInt(4, quantity);
            stmt.setInt(5, quantity);
            stmt.setInt(6, quantity);
            stmt.setLong(7, trans.getSysUserID());
            stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(9, stockReservationPerGradeID);
            stmt.executeUpdate();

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

    /**
     * Raises the ordered and direct-issue ordered counts of one reservation by separate amounts
     * and records the user and time of the change.
     */
    @Override
    public void updateQtyOrderedDirectIssue(Transaction trans, long stockReservationPerGradeID, int quantityOrdered, int quantityOrderedDirectIssue, boolean unique)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {

            String colNameDirectIssue = unique ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE";
            String colName = unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";

            // Unlike the other overload, this adds both amounts with no floor, so a negative
            // argument can drive either column below zero; both columns change in the same
            // statement.
            String sqlStatement = "update STOCKRESERVATIONPERGRADE set " + colName + " =  " + colName + " + ? ," +
                    colNameDirectIssue + " = " + colNameDirectIssue + " + ? ," +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    "where STOCKRESERVATIONPERGRADE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantityOrdered);
            stmt.setInt(2, quantityOrderedDirectIssue);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, stockReservationPerGradeID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
