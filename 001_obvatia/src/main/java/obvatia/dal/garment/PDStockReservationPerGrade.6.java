package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.DTOStockReservationPerGradeForProductsInStock;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Class contains methods for retrieving, creating, modifying and deleting records
 * of StockReservationPerGrades.
 */
@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements
        IPDStockReservationPerGrade {

    /**
     * Builds the in-stock grid rows for each stock reservation per grade, with quantities and the
     * most recent out-of-service record. The caller's criteria object is changed: the plant and
     * stockroom-list conditions are removed from it. Returns null if an exception is handled
     * before the list is created.
     */
    @Override
    public ArrayList getProductsInStockForGrid(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ABSArrayList al = null;
        DTOStockReservationPerGradeForProductsInStock dtoSRG = null;
        // Plant conditions go into the user's business-unit sub-select rather than the main WHERE,
        // so they are kept in their own criteria.
        SelectionCriteria scPlant = new SelectionCriteria();
        // "-1" is the default and adds no stockroom restriction. A value taken from the criteria
        // replaces it.
        String internalSupplyChainStockroomIDList = "-1";
        try {

            // split sc
            SelectionCriteria.ConditionObject co;
            co = sc.getConditionForField("PLCODE");
            if (co != null) {
                scPlant.addCondition(co);
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("PLCODE");
            if (co != null) {
                scPlant.addCondition(co);
                sc.removeCondition(co);
            }

            //for Internal Supply chain screen
            co = sc.getConditionForField("INTERNALSUPPLYCHAINSTOCKROOMS");
            if (co != null) {
                // After this step the condition is removed from sc, so getSQLWhere(sc) does not
                // turn it into an ordinary column filter.
                internalSupplyChainStockroomIDList = co.value.toString();
                sc.removeCondition(co);
            }

            String sqlStatement;
            long languageID = getSession().getCurrentLanguage().getID();
            String sqlWhere = getSQLWhere(sc);
            String sqlWherePlant = getSQLWhere(scPlant);
            String sqlWhereInternalSupplyChainStockrooms = null;
            // for the internal supply chain screen an empty selection yields no rows,
            // while -1 means no restriction on the stockrooms
            if (internalSupplyChainStockroomIDList.isEmpty()) {
                sqlWhereInternalSupplyChainStockrooms =  " s.stockroom_id = -1 ";
            } else if (!"-1".equals(internalSupplyChainStockroomIDList)) {
                // only a plain list of numeric ids is put into the statement
                if (internalSupplyChainStockroomIDList.matches("[-0-9,\\s]+")) {
                    // Example: "12, 15,-3" gives " s.stockroom_id in (12, 15,-3) ". A value with
                    // any other character falls back to the no-rows filter below.
                    sqlWhereInternalSupplyChainStockrooms = " s.stockroom_id in (" + internalSupplyChainStockroomIDList + ") ";
                } else {
                    sqlWhereInternalSupplyChainStockrooms = " s.stockroom_id = -1 ";
                }
            }

            // Column order in this select is the order the read loop relies on. Adding, removing
            // or moving a column means the loop's index steps must change too. Each sum is wrapped
            // in nvl(...,0) so a reservation with no stock quantity rows reads as 0 instead of
            // NULL.
            sqlStatement = "select distinct MAIN_PROD_STOCK.*,  OOS_RECENT.outofserviceproduct_id,\n" +
                    " OOS_RECENT.outofservicedate,\n" +
                    " OOS_RECENT.sequencenumber,\n" +
                    " OOS_RECENT.status,\n" +
                    " OOS_RECENT.remark,\n" +
                    " OOS_RECENT.systemuser_id, \n" +
                    " OOS_RECENT.timestamp " +
                    " from \n" +
                    " (" +
                    "    SELECT SRG.STOCKRESERVATIONPERGRADE_ID," +
                    "           SDI.STOCKDEFINITIONPERITEM_ID," +
                    "           P.PRODUCT_ID," +
                    "           SD.SIZEDEFINITION_ID," +
                    "           PG.PRODUCTGROUP_ID," +
                    "           QG.QUALITYGRADE_ID," +
                    "           S.STOCKROOM_ID," +
                    "           S.MANAGEDBYBU_ID," +
                    "           PL.PLANT_ID," +
                    "           C.CUSTOMER_ID," +
                    "           P.CODE prodcode, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + " proddesc, " +
                    "         SD.CODE sizecode, " + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + "sizedesc, " +
                    "         PG.CODE pgcode, " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + "pgdesc, " +
                    "         QG.CODE qgcode, " +
                    "         PL.CODE plcode, " +
                    "         PL.NAME plname, " +
                    "         S.CODE scode, " +
                    "         S.NAME sname, " +
                    "         SDI.CUSTOMEROWNED, " +
                    "         C.CUSTOMERNUMBER, " +
                    "         C.NAME, " +
                    "         nvl(( " +
                    "                select sum(sq.qtyunique + sq.qtyuniquewithmodifications + sq.qtynonunique) " +
                    "                from stockquantity sq " +
                    "                where sq.stockreservationpergrade_id = SRG.STOCKRESERVATIONPERGRADE_ID " +
                    "             ), 0) M_QTY_ON_STOCK," +
                    "\t\t\t\t\t(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED) M_RESERVED," +
                    "\t\t\t\t\tnvl((select sum(sq.qtyunique + sq.qtyuniquewithmodifications +" +
                    "                      sq.qtynonunique)" +
                    "             from stockquantity sq, STOCKROOMLOCATION SRL, locationtype lt" +
                    "            where sq.stockreservationpergrade_id =" +
                    "                  SRG.STOCKRESERVATIONPERGRADE_ID" +
                    "                  and sq.stockroomlocation_id=srl.stockroomlocation_id" +
                    "                  and srl.locationtype_id=lt.locationtype_id" +
                    "                  and lt.locationtype_id= ?  " +
                    "                   )," +
                    "         \t\t\t  0) M_BLOCKED," +
                    " nvl((select sum(sq.qtyunique + sq.qtyuniquewithmodifications +" +
                    "                      sq.qtynonunique)" +
                    "             from stockquantity sq, STOCKROOMLOCATION SRL, locationtype lt" +
                    "            where sq.stockreservationpergrade_id =" +
                    "                  SRG.STOCKRESERVATIONPERGRADE_ID" +
                    "                  and sq.stockroomlocation_id=srl.stockroomlocation_id" +
                    "                  and srl.locationtype_id=lt.locationtype_id" +
                    "                  and lt.locationtype_id = ?   " +
                    "                                    )," +
                    " \t\t\t\t         0) M_TRUCK, " +

                    // nonunique
                    "               NVL((SELECT SUM(SQ.QTYNONUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY SQ\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID),\r\n" +
                    "                   0) M_QTYSTOCK_NU,\r\n" +
                    "               SRG.QTYNONUNIQUERESERVED M_RESERVED_NU,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYNONUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_BLOCKED_NU,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYNONUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_TRUCK_NU,\r\n" +

                    // unique
                    "               NVL((SELECT SUM(SQ.QTYUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY SQ\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID),\r\n" +
                    "                   0) M_QTYSTOCK_U,\r\n" +
                    "               SRG.QTYUNIQUERESERVED M_RESERVED_U,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_BLOCKED_U,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_TRUCK_U  " +

                    "      FROM STOCKRESERVATIONPERGRADE SRG,\n" +
                            "       QUALITYGRADE             QG,\n" +
                            "       STOCKDEFINITIONPERITEM   SDI,\n" +
                            "       PRODUCT                  P,\n" +
                            "       STOCKROOM                S,\n" +
                            "       Businessunit             bum,\n" +
                            "       PLANT                    PL,\n" +
                            "       stockroomsservicingbu SBU,\n" +
                    "       SIZEDEFINITION        SD," +
                    "       sizegroupingcode SGC,\n" +
                            "       CUSTOMER              C,\n" +

                            "       PRODUCTGROUP PG\n" +
                            " WHERE SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n" +
                            "   AND SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" +
                            "   AND SDI.PRODUCT_ID = P.PRODUCT_ID\n" +
                            "   AND SDI.STOCKROOM_ID = S.STOCKROOM_ID\n" +
                            "   and s.stockroom_id = sbu.stockroom_id\n" +
                            "   and s.managedbybu_id=bum.businessunit_id\n" +
                            "   and bum.plant_id=pl.plant_id";

            // The caller's remaining conditions are appended before the business-unit sub-select.
            // Their placeholders therefore come before the plant placeholders, which is the order
            // they are bound in below.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Rows are limited to stockrooms that service a business unit in the current user's
            // user group. The plant and stockroom filters apply inside this sub-select.
            sqlStatement =
                    sqlStatement + "   and sbu.businessunit_id in\n" + "       (select bt.businessunit_id\n" + "          from businessunitsperusergroup bt,\n" + "               businessunit              but join plant plm on but.plant_id = plm.plant_id,\n" + "               usergroup                 ut,\n" + "               systemuser                st\n" + "         where bt.usergroup_id = st.usergroup_id\n" + "           and st.usergroup_id = ut.usergroup_id\n" + "           and but.businessunit_id = bt.businessunit_id\n" + "           and st.systemuser_id = \n" + getSession().getSysUserProfile().getID() + "           and but.plant_id = plm.plant_id" + " " + (sqlWherePlant != null ? " AND " + sqlWherePlant : " ") + " " + (sqlWhereInternalSupplyChainStockrooms != null ? " AND " + sqlWhereInternalSupplyChainStockrooms : " ") + " )\n" + "   AND SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + "   AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID(+)\n" + "   AND SDI.CUSTOMER_ID = C.CUSTOMER_ID(+)" + " \tAND sd.sizegroupingcode_id = SGC.sizegroupingcode_id(+) \n";

            // ROW_NUMBER over sequencenumber DESC keeps one out-of-service row per reservation,
            // the one with the highest sequence number. The left outer join keeps reservations
            // that have none, with NULL OOS columns.
            sqlStatement = sqlStatement.concat("" +
                    "  )          MAIN_PROD_STOCK\n\n" +
                    "left outer join  " +
                    "\n(\n" +
                    "WITH TT AS\n" +
                    " (SELECT outofserviceproduct_id,\n" +
                    "         outofservicedate,\n" +
                    "         sequencenumber,\n" +
                    "         oosp.stockreservationpergrade_id,\n" +
                    "         status,\n" +
                    "         oosp.remark,\n" +
                    "         oosp.systemuser_id,  " +
                    "\t\t\t\toosp.timestamp, \n" +
                    "         ROW_NUMBER() \n" +
                    "         OVER(PARTITION BY oosp.stockreservationpergrade_id ORDER BY oosp.sequencenumber DESC) AS N\n" +
                    "    FROM outofserviceproduct oosp\n" +
                    "    )\n" +
                    "SELECT tt.*\n" +
                    "  FROM TT \n" +
                    " WHERE N = 1\n" +
                    "\n) OOS_RECENT\n" +
                    "\n" +
                    "on MAIN_PROD_STOCK.STOCKRESERVATIONPERGRADE_ID=OOS_RECENT.stockreservationpergrade_id\n");

            // Bind order must follow placeholder order in the text: three language ids, then the
            // blocked/truck pairs, then sc, then scPlant.
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // The first three placeholders belong to the product, size and product group
            // description sub-selects. Those appear before the quantity columns.
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);

            // location types: 11 = blocked, 8 = truck
            stmt.setLong(i++, 11L);
            stmt.setLong(i++, 8L);

            // These pairs repeat 11/8 for the non-unique and the unique blocked/truck sums, in
            // that order.
            stmt.setLong(i++, 11L);
            stmt.setLong(i++, 8L);
            stmt.setLong(i++, 11L);
            stmt.setLong(i++, 8L);

            // The plant placeholders start after all of sc's placeholders. The offset is therefore
            // the number of conditions left in sc.
            int j = sc.getNoConditions();

            // Binding the main query
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }
            i = i + j;
            // Binding the plant query
            if (sqlWherePlant != null) {
                doBindVariables(i, stmt, scPlant);
            }


            rs = stmt.executeQuery();
            // The fetch size is passed to the list. Its add result decides whether reading
            // continues.
            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
            int index;
            while (rs.next()) {
                index = 1;
                dtoSRG = new DTOStockReservationPerGradeForProductsInStock(rs.getLong(index++));
                dtoSRG.setStockDefinitionPerItemId(rs.getLong(index++));
                // Columns that are selected but not put on the DTO are skipped by advancing the
                // index, so later reads keep the same positions.
                index++;
                dtoSRG.setSizeID(rs.getLong(index++));
                // PRODUCTGROUP_ID is read only to test for NULL. The product group is
                // outer-joined, so it can be absent.
                rs.getLong(index++);
                boolean existsPG = !rs.wasNull();

                index++;
                index++;
                index++;
                index++;

                // CUSTOMER_ID is read only to test for NULL, because the customer is outer-joined.
                rs.getLong(index++);
                boolean existsCustomer = !rs.wasNull();

                dtoSRG.setProductCode(rs.getString(index++));
                dtoSRG.setProductDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                dtoSRG.setSizeCode(rs.getString(index++));
                dtoSRG.setSizeDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                // When there is no product group, its code and description columns are skipped
                // together. This keeps the index aligned.
                if (!existsPG) {
                    index = index + 2;
                } else {
                    dtoSRG.setProductGroupCode(rs.getString(index++));
                    dtoSRG.setProductGroupDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                }

                dtoSRG.setQualityGradeCode(rs.getString(index++));

                dtoSRG.setPlantCode(rs.getString(index++));
                dtoSRG.setPlantName(rs.getString(index++));

                dtoSRG.setStockRoomCode(rs.getString(index++));
                dtoSRG.setStockRoomName(rs.getString(index++));

                dtoSRG.setCustomerOwned(rs.getString(index++).equals("Y"));
                // When there is no customer, the customer number and name columns are skipped
                // together.
                if (!existsCustomer) {
                    index = index + 2;
                } else {
                    dtoSRG.setCustomerNumber(rs.getLong(index++));
                    dtoSRG.setCustomerName(rs.getString(index++));
                }

                dtoSRG.setQtyOnStock(rs.getLong(index++));


                // Available equals on stock minus (reserved + blocked + truck). Example: 100 - (20
                // + 5 + 3) = 72. Java evaluates the operands left to right, so the columns are
                // read in select order.
                dtoSRG.setQtyAvailableOnStock(dtoSRG.getQtyOnStock() -
                        (rs.getLong(index++) + rs.getLong(index++) + rs.getLong(index++)));

                // Same formula for the non-unique columns, then for the unique ones. Each reads
                // stock, reserved, blocked and truck in that order.
                dtoSRG.setQtyAvailableNonUnique(
                        rs.getLong(index++) - (rs.getLong(index++) + rs.getLong(index++) + rs.getLong(index++)));
                dtoSRG.setQtyAvailableUnique(rs.getLong(index++) -
                        (rs.getLong(index++) + rs.getLong(index++) + rs.getLong(index++)));


                // Unique-with-modifications has no columns of its own. It is the remainder of the
                // total. Example: 72 - 30 - 40 = 2.
                dtoSRG.setQtyAvailableUniqueWithModifications(
                        dtoSRG.getQtyAvailableOnStock() - dtoSRG.getQtyAvailableNonUnique() -
                                dtoSRG.getQtyAvailableUnique());


                // Out Of Service info

                long idOOS = rs.getLong(index++);
                // A NULL id means the outer join found no out-of-service row for this reservation.
                boolean existsOOS = !rs.wasNull();

                if (!existsOOS) {
                    // Without an out-of-service row, its six remaining columns (date, sequence,
                    // status, remark, user, timestamp) are skipped.
                    index = index + 6;
                } else {
                    dtoSRG.setOutOfServiceProduct(new OutOfServiceProduct(idOOS));

                    dtoSRG.getOutOfServiceProduct().setOutOfServiceDate(rs.getDate(index++));
                    dtoSRG.getOutOfServiceProduct().setSequencenumber(rs.getInt(index++));
                    dtoSRG.getOutOfServiceProduct().setStatus(rs.getInt(index++));
                    // The previous status starts out equal to the loaded status, so a later change
                    // can be detected by comparing the two.
                    dtoSRG.getOutOfServiceProduct().setStatusPrev(dtoSRG.getOutOfServiceProduct().getStatus());
                    dtoSRG.getOutOfServiceProduct().setRemark(rs.getString(index++));

                    dtoSRG.getOutOfServiceProduct().setSystemUserID(rs.getLong(index++));
                    dtoSRG.getOutOfServiceProduct().setTimestamp(rs.getTimestamp(index++));
                }


                // Reading stops as soon as the list refuses an element. Rows read up to that point
                // are returned.
                if (!(al.add(dtoSRG))) {
                    break;
                }
            }

        } catch (Exception e) {
            // Exceptions are passed to the server handler rather than rethrown here. What reaches
            // the caller depends on that handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and is left open.
            DbUtils.close(rs, stmt);
        }

        return al;
    }
}
