package obvatia.dal.garment;
import obvatia.bl.garment.SrpgApparelCenter;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {

    private IPDSupplier pdSupplier;


    @Override
    public ArrayList getStockReservationPerGradeForApparelCenter(Transaction trans, ArrayList IDlist, int originWO) throws ServerArchipelException
    {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList srgList = new ArrayList();

        try
        {
            // with originWO 4 the IDs are work order line IDs, otherwise work order IDs
            String sqlStatement= " SELECT distinct STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID,  STOCKDEFINITIONPERITEM.MINQTYNEW," +
                                   (isStoreNonUniquePerLocation() ?
                                    /*qtyphysicalonstock*/                   " (SELECT SUM (SQ.QTYUNIQUE + SQ.QTYNONUNIQUE) FROM STOCKQUANTITY SQ WHERE SQ.STOCKRESERVATIONPERGRADE_ID = STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID),"
                                    /*qtyphysicalonstock*/                 : " STOCKRESERVATIONPERGRADE.QTYNONUNIQUE + (SELECT SUM (SQ.QTYUNIQUE ) FROM STOCKQUANTITY SQ WHERE SQ.STOCKRESERVATIONPERGRADE_ID = STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID),") +
                                    /*qtyreserved*/
                                   " STOCKRESERVATIONPERGRADE.QTYUNIQUERESERVED, STOCKRESERVATIONPERGRADE.QTYNONUNIQUERESERVED," +
                                    /* qtyordered*/
                                   " STOCKRESERVATIONPERGRADE.QTYUNIQUEORDERED, STOCKRESERVATIONPERGRADE.QTYNONUNIQUEORDERED, " +
                                   /* qtyordereddirectissue*/
                                   " STOCKRESERVATIONPERGRADE.QTYUNIQUEORDEREDDIRECTISSUE, STOCKRESERVATIONPERGRADE.QTYNONUNIQUEORDEREDDIRECTISSUE," +
                                   /* sum POL*/
                                   " (SELECT SUM( POL.QUANTITYORDERED - POL.QUANTITYORDEREDDIRECTISSUE )  FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER PO " +
                                   " WHERE POL.PRODUCT_LINK_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID" +
                                   " AND POL.SIZEDEFINITION_LINK_ID = STOCKDEFINITIONPERITEM.SIZEDEFINITION_ID" +
                                   " AND PO.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID" +
                                   " AND nvl(PO.CUSTOMER_LINK_ID, 0) = 0" +
                                   " AND PO.STATUS_ID = (SELECT S.STATUS_ID FROM STATUS S WHERE S.STATUSTYPE='PO' AND S.CODE='05')" +
                                   " )"+
                                   /* SUPPLIER ID*/
                                   (originWO == 4 ?
                                   " ,(SELECT SDI.DEFAULTSUPPLIER_ID FROM STOCKDEFINITIONPERITEM SDI WHERE SDI.STOCKROOM_ID =  ( SELECT SBU.STOCKROOM_ID FROM  STOCKROOMSSERVICINGBU SBU " +
                                    /* using the businessunit_id param */
                                    "  WHERE SBU.BUSINESSUNIT_ID=? " +
                                    " AND SBU.PRIORITY = ( SELECT MIN(PRIORITY) FROM STOCKROOMSSERVICINGBU SBU2 " +
                                    " WHERE SBU2.BUSINESSUNIT_ID=? ) ) AND SDI.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND SDI.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND SDI.CUSTOMEROWNED = 'N' AND nvl(SDI.CUSTOMER_ID, 0) = 0 ) SUPP," :
                                   " , STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID SUPP,  ") +
                                   /* STOCKROOM_ID */
                                   (originWO == 4 ?
                                   "( SELECT SBU.STOCKROOM_ID FROM  STOCKROOMSSERVICINGBU SBU " +
                                    /* using the businessunit_id param */
                                    "  WHERE SBU.BUSINESSUNIT_ID=? " +
                                    " AND SBU.PRIORITY = ( SELECT MIN(PRIORITY) FROM STOCKROOMSSERVICINGBU SBU2 " +
                                    " WHERE SBU2.BUSINESSUNIT_ID=? ) ) SR" :
                                   "COALESCE (WORKORDER.PROCESSINGSTOCKROOM_ID, STOCKDEFINITIONPERITEM.STOCKROOM_ID ) SR")+
                                   /* wo_id, wo needed date, wol_id, product_link_id, sizedefinition_id */
                                   " , WORKORDER.WORKORDER_ID, WORKORDER.NEEDEDDATE, WORKORDERLINE.WORKORDERLINE_ID, " +
                                   " WORKORDERLINE.PRODUCT_LINK_ID, WORKORDERLINE.SIZEDEFINITION_LINK_ID "+
                                    /* sum WOL */
                                   " ,(SELECT SUM (WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED) " +
                                   "                 FROM WORKORDERLINE WOL2 " +
                                   "                 WHERE WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                                   "                 AND WOL2.SIZEDEFINITION_LINK_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                                   "                AND PR.FULFILLMENTGROUP = 4 " +
                                   "                AND NOT EXISTS (SELECT 0 FROM WORKORDERLINEEMBLEM WOLE_DIRECT_EMBROIDERY " +
                                   "                                WHERE WOLE_DIRECT_EMBROIDERY.WORKORDERLINE_ID = WOL2.WORKORDERLINE_ID " +
                                   "                                AND WOLE_DIRECT_EMBROIDERY.ATTACHMENTBY = 2 " +
                                   "                                ) " +
                                   ") " +
                                   ", PR.CODE, SD.CODE, PR.RECORDPASSIVESTOCK " +
                                    /* sum of the open requirements of the WOLs from the same WO with the same product & size */
                                   (originWO == 4 ? ", -999" : " ," +
                                   "( SELECT SUM ( WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED - GREATEST( WOL2.QUANTITYPICKED, WOL2.QUANTITYFILLED ) )                  " +
                                   "FROM WORKORDERLINE WOL2, WORKORDER WO2                  " +
                                   "WHERE WO2.WORKORDER_ID=WOL2.WORKORDER_ID "+
                                   "\t\t\t\t\t\t\t\t\tAND WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID                  " +
                                   "AND WOL2.SIZEDEFINITION_LINK_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID  "+
                                   "\t\t\t\t\t\t\t\tAND WOL2.WORKORDER_ID  = WORKORDER.WORKORDER_ID ) ") +
                                    " , WORKORDER.DELIVERFROM "+
                                    " , WORKORDER.WORKORDERNUMBER "+
                                   " FROM " +
                                   " STOCKRESERVATIONPERGRADE," +
                                   " WORKORDERLINE,"+
                                   (originWO == 4 ? " WORKORDERLINERESERVATION," : "") +
                                   " STOCKDEFINITIONPERITEM," +
                                   " QUALITYGRADE," +
                                   " WORKORDER, " +
                                   " PRODUCT PR," +
                                   " SIZEDEFINITION SD "+
                                   " WHERE " +
                                    /* WOLs must belong to their WO */
                                   " WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID "+
                                    /* must be from the same SDI */
                                   " AND STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID = STOCKRESERVATIONPERGRADE.STOCKDEFINITIONPERITEM_ID"+
                                    /* product and size codes */
                                    " AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID "+
                                   " AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID "+
                                   " AND WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID" +
                                   (originWO == 4 ?
                                    " AND " + ABSUtil.prepareConditionsForOptimizedSqlIn("WORKORDERLINE.WORKORDERLINE_ID", IDlist):
                                   " AND " + ABSUtil.prepareConditionsForOptimizedSqlIn("WORKORDER.WORKORDER_ID", IDlist)) +
                                   " AND STOCKRESERVATIONPERGRADE.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID"+
                                   " AND ( STOCKDEFINITIONPERITEM.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND STOCKDEFINITIONPERITEM.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID)"+
                                   (originWO == 4 ?
                                    " AND STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID = WORKORDERLINERESERVATION.STOCKRESERVATIONPERGRADE_ID AND WORKORDERLINE.WORKORDERLINE_ID = WORKORDERLINERESERVATION.WORKORDERLINE_ID":
                                   "AND STOCKDEFINITIONPERITEM.STOCKROOM_ID =  COALESCE (WORKORDER.PROCESSINGSTOCKROOM_ID, ( SELECT SBU.STOCKROOM_ID FROM  STOCKROOMSSERVICINGBU SBU " +
                                                                "  WHERE SBU.BUSINESSUNIT_ID=? " +
                                                                " AND SBU.PRIORITY = ( SELECT MIN(PRIORITY) FROM STOCKROOMSSERVICINGBU SBU2 " +
                                                                " WHERE SBU2.BUSINESSUNIT_ID=? ) ) ) "+
                                   " AND STOCKDEFINITIONPERITEM.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND STOCKDEFINITIONPERITEM.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND STOCKDEFINITIONPERITEM.CUSTOMEROWNED = 'N' AND nvl(STOCKDEFINITIONPERITEM.CUSTOMER_ID, 0) = 0")+
                                    /* results are ordered by supplier and stockroom */
                                   " ORDER BY SUPP, SR, STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID, STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID  ";

            stmt = con.prepareStatement(sqlStatement);

            /* business unit parameters */
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());

            // Only in line mode does the select list use the business unit placeholders, four of
            // them: SUPP uses two and SR uses two. The WHERE clause then has none. In work order
            // mode the only two placeholders sit in the stockroom condition of the WHERE clause.
            // Either way the first two parameters always exist, so positions 1 and 2 are set
            // unconditionally.
            if (originWO == 4) {
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            long crtSDI = -1;
            long prevSDI = -1;
            long crtSRG = -1;
            long prevSRG = -1;
            SrpgApparelCenter srpgApparelCenter = null;


            // Column positions are fixed by the select list, which has the same count in both
            // modes. Column 12 is SUPP, 13 is SR, 23 is the open requirement or -999, 24 is
            // DELIVERFROM and 25 is WORKORDERNUMBER. Adding a column means renumbering everything
            // after it.
            while (rs.next()) {
                crtSDI = rs.getLong(2);
                crtSRG = rs.getLong(1);

                // Rows are grouped by item. The ORDER BY puts SUPP and SR before
                // STOCKDEFINITIONPERITEM_ID, so rows of one item are only adjacent while supplier
                // and stockroom stay equal for it. A new item ID always starts a new
                // SrpgApparelCenter, and an item seen again later gets a second entry in the list.
                if (crtSDI != prevSDI) {
                    srpgApparelCenter = new SrpgApparelCenter();

                    // The grade object is built only from the first row of the item. Later rows
                    // can change the center's quantities, but they never replace this grade.
                    StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(1));

                    StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(2));
                    sdi.setMinQtyNew(rs.getLong(3));
                    srpgApparelCenter.setStockDefinitionPerItem(sdi);

                    // With the non-unique-per-location setting, column 4 sums both quantities from
                    // STOCKQUANTITY. Otherwise the non-unique part comes from the reservation
                    // grade row itself. If no STOCKQUANTITY row exists, the SUM is NULL and the
                    // value reads as 0.
                    srpgApparelCenter.setQtyPhysicalOnStock(rs.getLong(4));
                    srpgApparelCenter.setQtyReserved(rs.getLong(5) + rs.getLong(6));

                    srg.setQtyUniqueOrdered(rs.getLong(7));
                    srg.setQtyNonUniqueOrdered(rs.getLong(8));
                    srg.setQtyUniqueOrderedDirectIssue(rs.getLong(9));
                    srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(10));

                    // When no purchase order line matches, SUM yields NULL. getLong then returns
                    // 0, so sumPOL adds nothing in the formula below. wasNull is what tells "no
                    // lines" apart from a real total of zero.
                    long sumPOL = rs.getLong(11);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setExistPurchaseOrderLine(false);
                    } else {
                        srpgApparelCenter.setExistPurchaseOrderLine(true);
                    }

                    //supplier
                    long id = rs.getLong(12);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setSupplier(null);
                    } else {
                        srpgApparelCenter.setSupplier(new Supplier(id));
                        // One extra load per new item that has a supplier. The supplier details
                        // are filled inside the same transaction.
                        pdSupplier.loadInfo(trans, srpgApparelCenter.getSupplier());
                    }

                    //stockRoom
                    id = rs.getLong(13);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setStockRoom(null);
                    } else {
                        srpgApparelCenter.setStockRoom(new StockRoom(id));
                    }

                    srpgApparelCenter.setStockReservationPerGrade(srg);
                    srpgApparelCenter.setWorkOrder(new WorkOrder(rs.getLong(14)));

                    Date nd = rs.getDate(15);
                    if (!rs.wasNull()) {
                        srpgApparelCenter.getWorkOrder().setNeededDate(nd);
                    }

                    // The center was just created here, so this check only guards against a
                    // constructor that already sets a list.
                    if (srpgApparelCenter.getWorkOrderLines() == null) {
                        srpgApparelCenter.setWorkOrderLines(new ArrayList());
                    }

                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    // RECORDPASSIVESTOCK is treated as true only for exactly "Y". NULL or any
                    // other value reads as false.
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));

                    srpgApparelCenter.getWorkOrderLines().add(wol);

                    srpgApparelCenter.setProduct(new Product(rs.getLong(17)));
                    srpgApparelCenter.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
                    srpgApparelCenter.setSumWolOrdered(rs.getLong(19));
                    srpgApparelCenter.getProduct().setCode(rs.getString(20));
                    srpgApparelCenter.getSizeDefinition().setCode(rs.getString(21));
                    srpgApparelCenter.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));

                    // The buyer code is looked up only when both supplier and stockroom are known.
                    // This costs one extra query per item entry.
                    if ((srpgApparelCenter.getSupplier() != null) && (srpgApparelCenter.getStockRoom() != null)) {
                        String sql = " SELECT SRS.BUYERCODE FROM STOCKROOMSUPPLIER SRS WHERE 0 = 0 ";
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("SRS.SUPPLIER_ID", 1, Long.valueOf(srpgApparelCenter.getSupplier().getID()), 9);
                        sc.addCondition("SRS.STOCKROOM_ID", 1, Long.valueOf(srpgApparelCenter.getStockRoom().getID()), 9);
                        String s = (String) selectOneColumnGeneric(trans.getConnection(), sql, sc);
                        srpgApparelCenter.setBuyerCode(s);
                    }

                    // With origin 4 the ordered quantity is worked out from the reservation grade:
                    // ordered minus direct-issue ordered, plus the open purchase order sum.
                    // Example: 5 + 3 - 1 - 0 + 4 = 11. In that mode column 23 holds the -999
                    // placeholder, so it must not be read. In work order mode column 23 is the
                    // open requirement of all lines of this work order with the same product and
                    // size.
                    if (originWO == 4) {
                        srpgApparelCenter.setQtyOrdererd(srg.getQtyUniqueOrdered()
                                + srg.getQtyNonUniqueOrdered()
                                - srg.getQtyUniqueOrderedDirectIssue()
                                - srg.getQtyNonUniqueOrderedDirectIssue()
                                + sumPOL);
                    } else {
                        srpgApparelCenter.setQtyOrdererd(rs.getLong(23));
                    }

                    srpgApparelCenter.getWorkOrder().setDeliverFrom(rs.getLong(24));
                    srpgApparelCenter.getWorkOrder().setWorkOrderNumber(rs.getLong(25));
                    // Starts the work order list for this item. Within this branch the getter is
                    // checked for null only to choose the separator.
                    srpgApparelCenter.setWorkOrderNumbersForLog(
                            (srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ")
                                    + srpgApparelCenter.getWorkOrder().getWorkOrderNumber());

                    prevSDI = crtSDI;
                    srgList.add(srpgApparelCenter);


                    logger.info("Adding srpgApparelCenter. qtyPhysicalOnStock = " + srpgApparelCenter.getQtyPhysicalOnStock()
                            + ", qtyReserved=" + srpgApparelCenter.getQtyReserved()
                            + ", qtyOrdererd=" + srpgApparelCenter.getQtyOrdererd()
                            + ", WO=" + srpgApparelCenter.getWorkOrder().getWorkOrderNumber()
                            + ", SRG=" + srpgApparelCenter.getStockReservationPerGrade());
                } else {
                    // same SDI: add the line and update the reserved and ordered quantities

                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));

                    srpgApparelCenter.getWorkOrderLines().add(wol);
                    // Adds each further work order number once. The check is a substring test, so
                    // a number contained in one already listed is skipped too.
                    if ((srpgApparelCenter.getWorkOrderNumbersForLog() != null)
                            && (!srpgApparelCenter.getWorkOrderNumbersForLog().contains(String.valueOf(rs.getLong(25))))) {
                        srpgApparelCenter.setWorkOrderNumbersForLog(
                                srpgApparelCenter.getWorkOrderNumbersForLog() +
                                        (srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ") + rs.getLong(25));
                    }
                    logger.info("1. updating srpgApparelCenter... "
                            + "PhysicalOnStock=  " + rs.getLong(4)
                            + ", QtyReserved = " + (rs.getLong(5) + rs.getLong(6))
                            + ", QtyUniqueOrdered = " + rs.getLong(7)
                            + ", QtyNonUniqueOrdered = " + rs.getLong(8)
                            + ", QtyUniqueOrderedDirectIssue = " + rs.getLong(9)
                            + ", QtyNonUniqueOrderedDirectIssue = " + rs.getLong(10)
                            + ", SRG="+ srpgApparelCenter.getStockReservationPerGrade());

                    // Only the first row of each new reservation grade within an item is checked.
                    // Column 4 minus reserved (5, 6), plus ordered (7, 8), minus direct-issue
                    // ordered (9, 10) gives the free quantity. If that falls below the item's
                    // MINQTYNEW (column 3), this grade's quantities replace the stored ones.
                    // Example: 10 on stock, 6 reserved, 4 ordered, 1 direct issue gives 7, so with
                    // a minimum of 8 the grade is taken.
                    if ((prevSRG != crtSRG)
                            && (rs.getLong(4) - rs.getLong(5) - rs.getLong(6) + rs.getLong(7) + rs.getLong(8) - rs.getLong(9) - rs.getLong(10) < rs.getLong(3))) {
                        srpgApparelCenter.setQtyPhysicalOnStock(rs.getLong(4));
                        srpgApparelCenter.setQtyReserved(rs.getLong(5) + rs.getLong(6));
                        srpgApparelCenter.setQtyOrdererd(rs.getLong(7) + rs.getLong(8) - rs.getLong(9) - rs.getLong(10));
                    }

                }
                // Set on every row, both new-item rows and repeated ones. This is what keeps the
                // check at line 290 from running again for later rows of the same grade.
                prevSRG = crtSRG;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Errors are passed to the handler and do not propagate. The caller gets whatever
            // entries were built before the failure, possibly an empty list.
            return srgList;
        }
        finally
        {
            // Closes the result set and statement on every path, including the early return in the
            // catch. The connection belongs to the transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return srgList;
    }

    /**
     * Returns the value of this setting safely: returns false if it fails to retrieve the setting from DB
     *
     * @return the value of the boolean setting STORENONUNIQUEPERLOCATION
     */
    private boolean isStoreNonUniquePerLocation() {
        // The default of false is kept when the setting cannot be read. The error is only logged,
        // so the query falls back to the per-grade non-unique quantity.
        boolean ret = false;

        try {
            ret = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        return ret;
    }


    @Override
    public int getProductPercentageForSRPG(Transaction trans, long srgID) throws ServerArchipelException {
        String sqlStatement = " SELECT  PR.PERCENTAGEFIRSTDELIVERY FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT PR WHERE SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND SDI.PRODUCT_ID = PR.PRODUCT_ID ";
        SelectionCriteria sc = new SelectionCriteria();

        // The condition on the grade ID is appended to the fixed joins. Without it the query would
        // span all grades.
        sc.addCondition("SRG.STOCKRESERVATIONPERGRADE_ID"
                , 1
                , Long.valueOf(srgID)
                , 9);

        // If no row is found, or the value cannot be converted, 0 is returned.
        int ret = ABSUtil.toInt(selectOneColumnGeneric(trans, sqlStatement, sc), 0);
        return ret;
    }
}
