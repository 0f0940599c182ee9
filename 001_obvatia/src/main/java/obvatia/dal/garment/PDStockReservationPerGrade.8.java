package obvatia.dal.garment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.SrpgApparelCenter;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {
    private IPDSupplier pdSupplier;

    @Override
    public StockReservationPerGrade getStockReservationPerGradeFirstLocation(Transaction trans, long stockDefPerItemID, long qualityGradeID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StockReservationPerGrade srg = null;
            // When the setting is on, the non-unique quantity comes from STOCKQUANTITY per
            // location and replaces the per-grade value read into column 3.
            boolean storeNonUniquePerLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
            String sqlStatement = "SELECT SRG.STOCKRESERVATIONPERGRADE_ID, SRG.STOCKDEFINITIONPERITEM_ID, SRG.QTYNONUNIQUE,  " +
                    "SRG.QTYUNIQUERESERVED, SRG.QTYNONUNIQUERESERVED, SRG.QTYUNIQUEWIITHMODIFRESERVED,  " +
                    "SRG.QTYUNIQUEORDERED, SRG.QTYNONUNIQUEORDERED, SRG.QTYNONUNIQUEORDEREDDIRECTISSUE,  " +
                    "SRG.QTYUNIQUEORDEREDDIRECTISSUE ";
            if (storeNonUniquePerLocation) {
                sqlStatement += ", SQ.QTYNONUNIQUE, SQ.STOCKROOMLOCATION_ID ";
            }
            sqlStatement += " FROM  STOCKRESERVATIONPERGRADE SRG  ";
            if (storeNonUniquePerLocation) {
                // On non-Oracle servers the stock quantity rows are read with holdlock and rowlock
                // hints so they stay locked for the rest of the transaction.
                sqlStatement += ", STOCKQUANTITY SQ " + (isOracleServer() ? "" : " with (holdlock,rowlock) ");
            }
            sqlStatement += " WHERE  SRG.STOCKDEFINITIONPERITEM_ID = ?  " +
                    "  AND SRG.QUALITYGRADE_ID = ? ";
            if (storeNonUniquePerLocation) {
                // The "(+)=" outer join keeps the reservation row even when it has no stock
                // quantity; in that case columns 11 and 12 read as 0.
                sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID (+)= SRG.STOCKRESERVATIONPERGRADE_ID ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefPerItemID);
            stmt.setLong(2, qualityGradeID);
            rs = stmt.executeQuery();
            // Only the first row is used; with several locations, which one counts as first
            // depends on row order, since no ORDER BY is given. Null is returned when nothing
            // matches.
            if (rs.next()) {
                srg = new StockReservationPerGrade(rs.getLong(1));
                srg.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(2)));
                srg.setQtyNonUnique(rs.getLong(3));
                srg.setQtyUniqueReserved(rs.getLong(4));
                srg.setQtyNonUniqueReserved(rs.getLong(5));
                srg.setQtyUniqueWithModifReserved(rs.getLong(6));
                srg.setQtyUniqueOrdered(rs.getLong(7));
                srg.setQtyNonUniqueOrdered(rs.getLong(8));
                srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(9));
                srg.setQtyUniqueOrderedDirectIssue(rs.getLong(10));
                if (storeNonUniquePerLocation) {
                    StockRoomLocation firstLocation = null;
                    srg.setQtyNonUnique(rs.getLong(11));
                    firstLocation = new StockRoomLocation(rs.getLong(12));
                    srg.setFirstLocation(firstLocation);
                }
            }
            return srg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateQtyOrdered(Transaction trans,
            long stockReservationPerGradeID, int quantityOrdered,
            boolean unique) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        try {
            String colName = unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";
            // The ordered column is reduced by the quantity but never below zero; for example, 3
            // minus 5 gives 0 and 8 minus 5 gives 3. The same value is bound to all three
            // placeholders.
            String sqlStatement = "update STOCKRESERVATIONPERGRADE set " + colName + " = (case when (" + colName + " - ? ) <= 0 then 0 "
                    + "when (" + colName + " - ? ) > 0 then " + colName + "- ? end ), "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where STOCKRESERVATIONPERGRADE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantityOrdered);
            stmt.setInt(2, quantityOrdered);
            stmt.setInt(3, quantityOrdered);
            stmt.setLong(4, trans.getSysUserID());
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(6, stockReservationPerGradeID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<SrpgApparelCenter> getStockReservationPerGradeForPickedOrdersAC(Transaction trans, ArrayList<Long> IDlist) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SrpgApparelCenter> srgList = new ArrayList<SrpgApparelCenter>();
        // One "?" per work order ID; the helper splits the list into chunks of at most 999 bind
        // markers for the IN condition.
        ArrayList<String> bindingList = new ArrayList<String>(IDlist.size());
        for (int i = 0; i < IDlist.size(); i++) {
            bindingList.add("?");
        }

        Class<?>[] cache = new Class<?>[]{StockRoomSupplier.class, StockDefinitionPerItem.class, Supplier.class};
        try {
            // Caching of these classes is switched on for the lookups in the loop and must be
            // switched off in the finally block, even on failure.
            trans.startCaching(cache);
            long statusPOWaitingForApproval = AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale());
            // Columns 1 to 10 are placeholders so column positions match the per-grade reservation
            // layout; the real values come from the work order, product and size tables.
            String sqlStatement = " SELECT -1, "
                    + "/*STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID,*/ "
                    + "      null, "
                    + "/*STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID, */ "
                    + "      null, "
                    + "/*STOCKDEFINITIONPERITEM.MINQTYNEW,*/ "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      (SELECT SUM(POL.QUANTITYORDERED - POL.QUANTITYORDEREDDIRECTISSUE) "
                    + "         FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER PO "
                    + "        WHERE POL.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID "
                    + "           AND POL.SIZEDEFINITION_LINK_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID "
                    + "           AND PO.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                    + "          AND nvl(PO.CUSTOMER_LINK_ID, 0) = 0 "
                    + "          AND PO.STATUS_ID = ? "
                    + "), "
                    + "      PR.Supplier_Id SUPP, "
                    + "       WORKORDER.PROCESSINGSTOCKROOM_ID SR, "
                    + "       WORKORDER.WORKORDER_ID, "
                    + "      WORKORDER.NEEDEDDATE, "
                    + "      WORKORDERLINE.WORKORDERLINE_ID, "
                    + "      WORKORDERLINE.PRODUCT_LINK_ID, "
                    + "      WORKORDERLINE.SIZEDEFINITION_LINK_ID, "
                    + "      (SELECT SUM(WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED) "
                    + "         FROM WORKORDERLINE WOL2 "
                    + "        WHERE WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID "
                    + "          AND WOL2.SIZEDEFINITION_LINK_ID = "
                    + "              WORKORDERLINE.SIZEDEFINITION_LINK_ID "
                    + "          AND PR.FULFILLMENTGROUP = 4 "
                    + "          AND NOT EXISTS "
                    + "        (SELECT 0 "
                    + "                 FROM WORKORDERLINEEMBLEM WOLE_DIRECT_EMBROIDERY "
                    + "                WHERE WOLE_DIRECT_EMBROIDERY.WORKORDERLINE_ID = "
                    + "                      WOL2.WORKORDERLINE_ID "
                    + "                  AND WOLE_DIRECT_EMBROIDERY.ATTACHMENTBY = 2)), "
                    + "      PR.CODE, "
                    + "      SD.CODE, "
                    + "      PR.RECORDPASSIVESTOCK, "
                    + "      (SELECT SUM(WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED - "
                    + "                  GREATEST(WOL2.QUANTITYPICKED, WOL2.QUANTITYFILLED)) "
                    + "         FROM WORKORDERLINE WOL2 "
                    + "         WHERE WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID "
                    + "          AND WOL2.SIZEDEFINITION_LINK_ID = "
                    + "              WORKORDERLINE.SIZEDEFINITION_LINK_ID "
                    + "          AND WOL2.WORKORDER_ID = WORKORDER.WORKORDER_ID ), "
                    + "      WORKORDER.DELIVERFROM, "
                    + "      WORKORDER.WORKORDERNUMBER "
                    + " FROM WORKORDERLINE, WORKORDER, PRODUCT PR, SIZEDEFINITION SD "
                    + "WHERE WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID "
                    + "  AND " + ABSUtil.prepareConditionsForSqlInSplitted("WORKORDER.WORKORDER_ID", bindingList, 999)
                    + "   AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID"
                    + "   AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID"
                    + "   AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID"
                    + " ORDER BY SUPP, SR, PR.PRODUCT_ID, SD.SIZEDEFINITION_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The status ID must be bound first because its placeholder comes before the IN list
            // in the SQL text; the work order IDs follow in list order.
            stmt.setLong(idx++, statusPOWaitingForApproval);
            for (Long id : IDlist) {
                stmt.setLong(idx++, id);
            }
            rs = stmt.executeQuery();
            long crtProduct = -1, prevProduct = -1, crtSize = -1, prevSize = -1;
            SrpgApparelCenter srpgApparelCenter = null;
            StockRoomSupplier stockRoomSupplier = null;
            String buyerCode = null;
            stockRoomSupplier = pdSupplier.getSupplierForApparelCenter(trans);
            if (stockRoomSupplier != null) {
                pdSupplier.loadInfo(trans, stockRoomSupplier.getSupplier());
                String sql = " SELECT SRS.BUYERCODE FROM STOCKROOMSUPPLIER SRS WHERE 0 = 0 ";
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("SRS.SUPPLIER_ID", 1, stockRoomSupplier.getSupplier().getID(), 9);
                sc.addCondition("SRS.STOCKROOM_ID", 1, stockRoomSupplier.getStockroom().getID(), 9);
                buyerCode = (String) selectOneColumnGeneric(trans.getConnection(), sql, sc);
            }
            // Rows are ordered by product and size; consecutive rows of the same product and size are merged into one entry
            while (rs.next()) {
                crtProduct = rs.getLong(17);
                crtSize = rs.getLong(18);
                // A new entry is built only when product or size changes from the previous row;
                // the first row always starts an entry because both previous values begin at -1,
                // which no real ID matches here.
                if (crtProduct != prevProduct || crtSize != prevSize) {
                    srpgApparelCenter = new SrpgApparelCenter();
                    StockReservationPerGrade srg = new StockReservationPerGrade(-1);
                    StockDefinitionPerItem sdi = (StockDefinitionPerItem) getStockDefinitionPerItem(trans, rs.getLong(13), crtProduct, crtSize, false, -1);
                    // The minimum quantity from the stock definition is kept when one was found
                    // (ID above -1); otherwise the query's placeholder column is used, which is
                    // always null and reads as 0.
                    sdi.setMinQtyNew(sdi.getID() > -1 ? sdi.getMinQtyNew() : rs.getLong(3));
                    srpgApparelCenter.setStockDefinitionPerItem(sdi);
                    srpgApparelCenter.setQtyPhysicalOnStock(rs.getLong(4));
                    srpgApparelCenter.setQtyReserved(rs.getLong(5) + rs.getLong(6));
                    srg.setQtyUniqueOrdered(rs.getLong(7));
                    srg.setQtyNonUniqueOrdered(rs.getLong(8));
                    srg.setQtyUniqueOrderedDirectIssue(rs.getLong(9));
                    srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(10));
                    // Column 11 is read only so that wasNull reports whether any purchase order
                    // line matched the waiting-for-approval status; the sum is null when none
                    // exist.
                    rs.getLong(11);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setExistPurchaseOrderLine(false);
                    } else {
                        srpgApparelCenter.setExistPurchaseOrderLine(true);
                    }
                    // Reading column 12 here sets up the wasNull check below; the two wasNull
                    // calls must stay right after their getLong, because any later read replaces
                    // the null flag.
                    long id = rs.getLong(12);
                    // A stockroom supplier found for the apparel center takes precedence over any
                    // supplier on the row or the item's default supplier.
                    if (stockRoomSupplier != null) {
                        srpgApparelCenter.setSupplier(stockRoomSupplier.getSupplier());
                    } else {
                        if (rs.wasNull()) {
                            // With no supplier on the product row, only a default supplier with a
                            // positive ID is used; otherwise the entry has no supplier.
                            srpgApparelCenter.setSupplier(sdi.getDefaultSupplier() != null && sdi.getDefaultSupplier().getID() > 0 ? sdi.getDefaultSupplier() : null);
                        } else {

                            //The supplier for the apparel center is the stockroom supplier or if stockroom supplier does not exist, then the default supplier
                            srpgApparelCenter.setSupplier(sdi.getDefaultSupplier() != null && sdi.getDefaultSupplier().getID() > 0 ? sdi.getDefaultSupplier() : new Supplier(id));
                            pdSupplier.loadInfo(trans, srpgApparelCenter.getSupplier());
                        }
                    }
                    // Column 13 is the work order's processing stockroom; when it is null the
                    // stockroom falls back to the item's stockroom, if that has a positive ID.
                    id = rs.getLong(13);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setStockRoom(sdi.getStockRoom() != null && sdi.getStockRoom().getID() > 0 ? sdi.getStockRoom() : null);
                    } else {
                        srpgApparelCenter.setStockRoom(new StockRoom(id));
                    }

                    srpgApparelCenter.setStockReservationPerGrade(srg);

                    srpgApparelCenter.setWorkOrder(new WorkOrder(rs.getLong(14)));
                    Date nd = rs.getDate(15);
                    if (rs.wasNull() == false) {
                        srpgApparelCenter.getWorkOrder().setNeededDate(nd);
                    }
                    //workOrderLine
                    if (srpgApparelCenter.getWorkOrderLines() == null) {
                        srpgApparelCenter.setWorkOrderLines(new ArrayList<WorkOrderLine>());
                    }
                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));
                    srpgApparelCenter.getWorkOrderLines().add(wol);

                    srpgApparelCenter.setProduct(new Product(rs.getLong(17)));
                    srpgApparelCenter.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
                    srpgApparelCenter.setSumWolOrdered(rs.getLong(19));
                    srpgApparelCenter.getProduct().setCode(rs.getString(20));
                    srpgApparelCenter.getSizeDefinition().setCode(rs.getString(21));
                    srpgApparelCenter.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    // A buyer code from the stockroom supplier is shared by all entries; otherwise
                    // it is looked up per entry, and only when both supplier and stockroom are
                    // known.
                    if (buyerCode != null) {
                        srpgApparelCenter.setBuyerCode(buyerCode);
                    } else if (srpgApparelCenter.getSupplier() != null && srpgApparelCenter.getStockRoom() != null) {
                        String sql = " SELECT SRS.BUYERCODE FROM STOCKROOMSUPPLIER SRS WHERE 0 = 0 ";
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("SRS.SUPPLIER_ID", 1, srpgApparelCenter.getSupplier().getID(), 9);
                        sc.addCondition("SRS.STOCKROOM_ID", 1, srpgApparelCenter.getStockRoom().getID(), 9);
                        String s = (String) selectOneColumnGeneric(trans.getConnection(), sql, sc);
                        srpgApparelCenter.setBuyerCode(s);
                    }
                    srpgApparelCenter.setQtyOrdererd(rs.getLong(23));
                    srpgApparelCenter.getWorkOrder().setDeliverFrom(rs.getLong(24));
                    srpgApparelCenter.getWorkOrder().setWorkOrderNumber(rs.getLong(25));
                    // The first work order number is stored without a separator because the log
                    // string is still null at this point.
                    srpgApparelCenter.setWorkOrderNumbersForLog((srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ") + srpgApparelCenter.getWorkOrder().getWorkOrderNumber());
                    prevProduct = crtProduct;
                    prevSize = crtSize;
                    srgList.add(srpgApparelCenter);
                } else {
                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));
                    srpgApparelCenter.getWorkOrderLines().add(wol);
                    // Merged rows add their open quantity (ordered minus cancelled minus the
                    // larger of picked and filled) to the entry's total.
                    srpgApparelCenter.setQtyOrdererd(srpgApparelCenter.getQtyOrdererd() + rs.getLong(23));
                    // The number is skipped when it already appears in the log string; the check
                    // is a substring match, so a number contained in a longer number already
                    // present is also skipped.
                    if (srpgApparelCenter.getWorkOrderNumbersForLog() != null && !srpgApparelCenter.getWorkOrderNumbersForLog().contains(String.valueOf(rs.getLong(25)))) {
                        srpgApparelCenter.setWorkOrderNumbersForLog(srpgApparelCenter.getWorkOrderNumbersForLog() + (srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ") + rs.getLong(25));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            trans.stopCaching(cache);
            DbUtils.close(rs, stmt);
        }
        return srgList;
    }

    @Override
    public QualityGrade getSRGQuality(Transaction trans, long srgID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        QualityGrade qg = new QualityGrade();
        try {
            String sqlStatement = "SELECT Q.QUALITYGRADE_ID, Q.NEWGARMENT, Q.STOCKVALUATIONMETHOD, Q.CODE "
                    + "FROM STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE Q "
                    + "WHERE SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID "
                    + "AND SRG.STOCKRESERVATIONPERGRADE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, srgID);
            rs = stmt.executeQuery();
            // The result of next is not checked; when the ID has no grade, reading the columns
            // throws, the handler is called, and the empty QualityGrade created above is returned.
            rs.next();
            qg = new QualityGrade(rs.getLong(1));
            // Only "Y" marks a new garment; a null column throws here.
            qg.setNewGarment((rs.getString(2).equals("Y")));
            qg.setStockValuationMethod(rs.getInt(3));
            qg.setCode(rs.getString(4));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qg;
    }

}
