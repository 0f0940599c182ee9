package obvatia.dal.garment;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for stock reservations per quality grade. It finds stock definitions per
 * item that need a purchase requisition, and makes sure each one has a reservation row for the
 * first new and the first used grade.
 */
@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {

    private StockRoomService stockRoomService;
    private IPDQualityGrade pdQualityGrade;

    /**
     * Returns the ids of stock definitions per item in the stock room whose available quantity is
     * below the minimum. purchaseType 0 limits them to default suppliers that serve this stock
     * room and deliver the product and size. purchaseType 1 requires another internal supplying
     * stock room that stocks the same product, size and customer ownership. With slowMovers set,
     * that other stock room's item must also have consumption ranking 1.
     */
    @Override
    public ArrayList getSDIListForPurchasingExternal(Transaction trans,
                                                     int supplierType,
                                                     long stockRoomID,
                                                     int genPurchaseReqForGrades,
                                                     int purchaseType,    //purchase type: 0 = external purchase, 1 = internal purchase
                                                     boolean slowMovers,
                                                     SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the transaction, so only the statement and result set are
        // closed here.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList sdiList = new ArrayList();
        long productID = -1;
        // productID stays -1 when there is no filter. The condition value must be a Long, or the
        // cast fails.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("filterProductID");
        if (co != null) {
            productID = ((Long) co.value).longValue();
        }

        // Both grade ids are read before the query, because the result loop needs them as
        // fallbacks for every row. The first call passes true and the second false, matching the
        // new and used fallbacks.
        try {
            // Get id first item qualiy grade
            long firstQgIDNew =
                    pdQualityGrade.getQualityGradeForHighPriority(trans, true, false, false).getID();
            long firstQgIDUsed = pdQualityGrade.getQualityGradeForHighPriority(trans, false, false, false).getID();


            // Columns 2 and 3 hold the lowest grade id reserved for the item among new and used
            // grades. Each is null when that minimum quantity is not positive, or when no
            // reservation exists for that kind of grade. Both depend only on SDI_ID, so DISTINCT
            // collapses the new and used groups of the inner query into one row per item.
            String sqlStatement =
                    " SELECT DISTINCT SDI_ID," + //1
                    "                 case" +
                    "                   when MINQTYNEW > 0 Then" +
                    "                    (select min(minsrgnew.qualitygrade_id)" +
                    "                       from STOCKRESERVATIONPERGRADE minsrgnew," +
                    "                            qualitygrade             minqgnew" +
                    "                      where minsrgnew.stockdefinitionperitem_id = SDI_ID" +
                    "                        and minqgnew.newgarment = 'Y'" +
                    "                        and minsrgnew.qualitygrade_id =" +
                    "                            minqgnew.qualitygrade_id)" +
                    "                   else" +
                    "                    null" +
                    "                 end if,  " +
                    "\t\t\t\t\t\t\t case" +
                    "                   when MINQTYUSED > 0 Then" +
                    "                                       (select min(minsrgnew.qualitygrade_id)" +
                    "                       from STOCKRESERVATIONPERGRADE minsrgnew," +
                    "                            qualitygrade             minqgnew" +
                    "                      where minsrgnew.stockdefinitionperitem_id = SDI_ID" +
                    "                        and minqgnew.newgarment = 'N'" +
                    "                        and minsrgnew.qualitygrade_id =" +
                    "                            minqgnew.qualitygrade_id)" +
                    "                   else" +
                    "                    null" +
                    "                 end if  ";
            sqlStatement += " FROM (";
            // The inner query groups per item and per NEWGARMENT, so an item can give two rows.
            // Physical stock only counts locations whose type has USEFORPURCHREQCALCULATION = 1.
            // Open purchase order quantity excludes the direct-issue part and orders linked to a
            // customer.
            sqlStatement +=
                    "                    SELECT           P.CODE                         PCODE," +
                    "           SD.CODE                        SDCODE," +
                    "           SDPI.STOCKDEFINITIONPERITEM_ID SDI_ID," +
                    "           SDPI.STOCKROOM_ID," +
                    "           SDPI.DEFAULTSUPPLIER_ID," +
                    "           SDPI.MINQTYNEW , SDPI.MINQTYUSED,"
                    + "           SDPI.CUSTOMER_ID," +
                    "           SDPI.PRODUCT_ID," +
                    "           SDPI.SIZEDEFINITION_ID," +
                    "           QG.NEWGARMENT," +
                    "                      MIN(QG.QUALITYGRADE_ID)," +
                    "                      SUM(SRPG.QTYUNIQUERESERVED) SRG_QTYUNIQUERESERVED," +
                    "           SUM(SRPG.QTYNONUNIQUERESERVED) SRG_QTYNONUNIQUERESERVED," +
                    "           SUM(SRPG.QTYUNIQUEWIITHMODIFRESERVED) SRG_QTYUNIQUEMODIFRESERVED," +
                    "           SUM(SRPG.QTYNONUNIQUE) SRG_QTYNONUNIQUE," +
                    "           SUM(SRPG.QTYUNIQUEORDERED) SRG_QTYUNIQUEORDERED," +
                    "           SUM(SRPG.QTYNONUNIQUEORDERED) SRG_QTYNONUNIQUEORDERED," +
                    "           SUM(SRPG.QTYUNIQUEORDEREDDIRECTISSUE) SRG_QTYUNIQUEORDDIRECTISSUE," +
                    "           SUM(SRPG.QTYNONUNIQUEORDEREDDIRECTISSUE) SRG_QTYNUORDERDIRECTISSUE," +
                    "                   NVL( (SELECT SUM(A.QTYUNIQUE) " +
                    "             FROM STOCKQUANTITY            A, " +
                    "                  STOCKRESERVATIONPERGRADE B, " +
                    "                  QUALITYGRADE             QGSQ, " +
                    "                  STOCKROOMLOCATION        SRL, " +
                    "                  LOCATIONTYPE             L " +
                    "            WHERE A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " +
                    "              AND SRL.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID " +
                    "              AND L.USEFORPURCHREQCALCULATION = 1 " +
                    "              AND A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID " +
                    "              AND B.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +

                    "              AND QGSQ.QUALITYGRADE_ID = B.QUALITYGRADE_ID " +
                    "              AND QGSQ.NEWGARMENT = QG.NEWGARMENT), 0) SUM_SQ_UNIQUE," +
                    "                   NVL( (SELECT SUM(A.QTYNONUNIQUE) " +
                    "             FROM STOCKQUANTITY            A, " +
                    "                  STOCKRESERVATIONPERGRADE B, " +
                    "                  QUALITYGRADE             QGSQ, " +
                    "                  STOCKROOMLOCATION        SRL, " +
                    "                  LOCATIONTYPE             L " +
                    "            WHERE A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " +
                    "              AND SRL.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID " +
                    "              AND L.USEFORPURCHREQCALCULATION = 1 " +
                    "              AND A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID " +
                    "              AND B.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
                    "              AND QGSQ.QUALITYGRADE_ID = B.QUALITYGRADE_ID " +
                    "              AND QGSQ.NEWGARMENT = QG.NEWGARMENT), 0) SUM_SQ_NONUNIQUE," +

                    "           NVL((SELECT SUM(A.QUANTITYORDERED - A.QUANTITYORDEREDDIRECTISSUE)" +
                    "                 FROM PURCHASEORDERLINE A, PURCHASEORDERHEADER, STATUS S, STOCKDEFINITIONPERITEM   AA" +
                    "                WHERE A.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID  " +
                    "\t\t\t\t\t\t\tAND AA.STOCKDEFINITIONPERITEM_ID=SDPI.STOCKDEFINITIONPERITEM_ID  " +
                    "\t\t\t\t\t\t\tAND A.PRODUCT_LINK_ID = AA.PRODUCT_ID" +
                    "                AND A.SIZEDEFINITION_LINK_ID = AA.SIZEDEFINITION_ID" +
                    "                AND PURCHASEORDERHEADER.STOCKROOM_ID = AA.STOCKROOM_ID" +
                    "                  AND PURCHASEORDERHEADER.STATUS_ID = S.STATUS_ID" +
                    "                  AND S.STATUSTYPE = 'PO'" +
                    "                  AND S.CODE = '05'" +
                    "                  AND PURCHASEORDERHEADER.PRIORITY < ? " +
                    "                  AND PURCHASEORDERHEADER.CUSTOMER_LINK_ID IS NULL)," +
                    "               0) SUM_POL_ORDERED" +
                    "                    FROM STOCKDEFINITIONPERITEM   SDPI," +
                    "                 STOCKRESERVATIONPERGRADE SRPG," +
                    "                 QUALITYGRADE             QG," +
                    "                 SUPPLIER                 SDPIS," +
                    "                 PRODUCT                  P," +
                    "                 SIZEDEFINITION           SD " +
                   (purchaseType == 0 ? ", STOCKROOMSUPPLIER SRSU":"")    +
                    "         WHERE SDPI.STOCKDEFINITIONPERITEM_ID = " +
                    "               SRPG.STOCKDEFINITIONPERITEM_ID " +
                    "           AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
                    //DEFAULT SUPPLIER
                    "           AND SDPI.DEFAULTSUPPLIER_ID = SDPIS.SUPPLIER_ID " +
                    ((supplierType > -1 || purchaseType == 0)? "           AND SDPIS.SUPPLIERTYPE = ?  " : " ") +

                    "           AND P.PRODUCT_ID = SDPI.PRODUCT_ID " +
                    "           AND SD.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID " +
                    "           AND SDPI.STOCKROOM_ID = ? " +
                (purchaseType == 0 ? " AND SRSU.STOCKROOM_ID = SDPI.STOCKROOM_ID AND SRSU.SUPPLIER_ID = SDPI.DEFAULTSUPPLIER_ID " +
                        "           AND exists (select 1 from SUPPLIERPRODUCT SUPP, PRODUCTSIZEPERSUPPRODUCT PSPSUP where SUPP.SUPPLIER_ID = SDPI.DEFAULTSUPPLIER_ID " +
                        "           AND PSPSUP.SUPPLIERPRODUCT_ID = SUPP.SUPPLIERPRODUCT_ID AND PSPSUP.PRODUCT_ID = SDPI.PRODUCT_ID AND PSPSUP.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID)" :"") +
                    (purchaseType == 1 ? " AND EXISTS (select 1 from stockdefinitionperitem sdi, stockroom sr, supplier su, stockroomsupplier srsu " +
                            " where srsu.stockroom_id = SDPI.STOCKROOM_ID " +
                            " and srsu.supplier_id = su.supplier_id " +
                            " and su.suppliertype = 1 " +
                            " and su.supplyingstockroom_id = sr.stockroom_id " +
                            " and sr.internalsupplier = 'Y' " +
                            " and sdi.stockroom_id = sr.stockroom_id " +
                            " and sdi.product_id = SDPI.PRODUCT_ID " +
                            " and sdi.sizedefinition_id = SDPI.SIZEDEFINITION_ID " +
                            " and sdi.customerowned = SDPI.customerowned " +
                            " and nvl(sdi.customer_id, 0) = nvl(SDPI.customer_id, 0) " +
                            (slowMovers ? " and sdi.productconsumptionranking = 1 " :"") +
                            " and sdi.stockroom_id != SDPI.STOCKROOM_ID)" :"")+
                    (productID > 0 ? "   and p.product_id=? " : " ") +
                    "GROUP BY SDPI.STOCKDEFINITIONPERITEM_ID, " +
                    "                   SDPI.STOCKROOM_ID, " +
                    "                   SDPI.DEFAULTSUPPLIER_ID, " +
                    "                   SDPI.CUSTOMER_ID, " +
                    "                    " +
                    "                   SDPI.PRODUCT_ID, " +
                    "                   SDPI.SIZEDEFINITION_ID, " +
                    "                   P.CODE, " +
                    "                   SD.CODE,  " +
                    "                   SDPI.MINQTYNEW, SDPI.MINQTYUSED, " +
                    "                   QG.NEWGARMENT " +
                    "         ORDER BY SDPI.STOCKROOM_ID, " +
                    "                   SDPI.DEFAULTSUPPLIER_ID, " +
                    "                   SDPI.PRODUCT_ID, " +
                    "                   SDPI.SIZEDEFINITION_ID) " +
                    " " +
                    " WHERE 0 = 0  " +
                    "   AND (SUM_SQ_UNIQUE + SUM_SQ_NONUNIQUE) /* =PHYSICAL */ " +
                    "       - (SRG_QTYUNIQUERESERVED + SRG_QTYNONUNIQUERESERVED) /* = RESERVED */ " +
                    "       + (SRG_QTYUNIQUEORDERED + SRG_QTYNONUNIQUEORDERED - " +
                    "       SRG_QTYUNIQUEORDDIRECTISSUE - SRG_QTYNUORDERDIRECTISSUE + " +
                    "       SUM_POL_ORDERED /* = ORDERED */ " +
                    "       ) <  " +
                    (genPurchaseReqForGrades == 1 ? " decode (NEWGARMENT, 'Y', Minqtynew, 'N', Minqtyused) " : "Minqtynew");


            // The outer WHERE keeps an item when physical minus reserved plus ordered is below the
            // minimum. For example, physical 10, reserved 4 and ordered 2 give 8, which qualifies
            // against a minimum of 10. With genPurchaseReqForGrades = 1, each group is compared
            // with its own new or used minimum. Otherwise MINQTYNEW is used for both.
            stmt = con.prepareStatement(sqlStatement);
            // Parameters must be bound in the order their placeholders appear in the text:
            // priority, supplier type, stock room, then product.
            int idx = 1;


            // This binds the PRIORITY < ? placeholder inside the open purchase order subquery.
            // That subquery comes before the WHERE clause.
            stmt.setLong(idx++, 3);
            // Only bound when supplierType is zero or more, which is one of the two conditions
            // that put the SUPPLIERTYPE placeholder into the SQL.
            if (supplierType > -1) {
                stmt.setInt(idx++, supplierType);
            }
            stmt.setLong(idx++, stockRoomID);
            // The product placeholder only exists for a positive id, so the -1 default adds no
            // filter.
            if (productID > 0) {
                stmt.setLong(idx++, productID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row is one item because of the DISTINCT described above, so the list holds
                // each id once. The list is raw and stores boxed Long values.
                long sdiID = rs.getLong(1);
                sdiList.add(rs.getLong(1));
                // a null grade column means a reservation for the first new / used grade has to be ensured
                rs.getLong(2);
                if(rs.wasNull()){
                    // This reservation is created, or fetched if it already exists, for the first
                    // new grade whenever column 2 is null.
                    stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDNew, true);
                }
                rs.getLong(3);
                if(rs.wasNull()){
                    stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDUsed, true);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on success and on failure, so the result set and statement are released either
            // way.
            DbUtils.close(rs, stmt);
        }
        return sdiList;
    }
}
