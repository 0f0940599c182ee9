package obvatia.dal.garment;

import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

    private IPDProduct pdProduct;

    private IPDProductSize pdProductSize;

    /**
     * Calcula el estoque fisico y fisico reservado de una linea, teniendo en cuenta las alternativas.
     * @param trans
     * @param productID
     * @param sizeDefinitionID
     * @return ArrayList: la posición 0 contiene el estoque fisico, la 1 el estoque fisico reservado
     * @throws ServerArchipelException
     */
     private ArrayList computePhysicalAndReservedStock (
         Transaction trans,
         long customerID,
         boolean customerOwned,
         long productID,
         long sizeDefinitionID,
         int priority,
         boolean addUnique,
         boolean storeNonUnique,
         long stockroomID,
         boolean settingAlternativeSizeReservation,
         boolean checkAlternativeSizes,
         boolean lineHasModification,
         boolean condOnCustId,
         boolean condOnCustOwned,
         boolean hasPSPOOS,
         boolean runningForPhaseInProduct) throws ServerArchipelException{

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long standardSizeID = -1;
        long physicalStock = 0;
        long reservedStock = 0;

        try {

            // Alternative sizes are only searched when both reservation flags are set and the
            // product itself allows alternative size reservation; the same flag gates both the SQL
            // clause and its bind, so they stay in step.
            boolean isAlternativeSizeReservation = settingAlternativeSizeReservation && checkAlternativeSizes && pdProduct.isAlternativeSizeReservation(trans, productID);

            if (settingAlternativeSizeReservation && checkAlternativeSizes) {
                //Obtener el estandar size correspondiente
                ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeDefinitionID);
                if (standardSize != null)
                    standardSizeID = standardSize.getID();
            }

            String sqlStatement = "SELECT sum(srpg.qtynonuniquereserved),sum(SRPG.QTYNONUNIQUE) " + (addUnique ? ",sum(srpg.qtyuniquereserved + srpg.qtyuniquewiithmodifreserved) " : "");
            if (storeNonUnique)
                sqlStatement+=", sum(sq.qtynonunique) ";
            sqlStatement+="FROM STOCKDEFINITIONPERITEM SDPI, QUALITYGRADE QG ";
                         if (stockroomID == -1)
                            sqlStatement+=", STOCKROOMSSERVICINGBU SRBU ";
            sqlStatement+=", STOCKRESERVATIONPERGRADE SRPG ";
                         if (storeNonUnique)
                             sqlStatement+=" left outer join STOCKQUANTITY SQ on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
                                      + " left outer join STOCKROOMLOCATION SL on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID "
                                      + " left outer join LOCATIONTYPE LT on SL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID AND LT.PICKINGLOCATION = 'Y' ";
                        sqlStatement+=" WHERE ";
                        if (stockroomID == -1)
                            sqlStatement+=" SRBU.BUSINESSUNIT_ID = ? AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ";
                        else
                            sqlStatement+=" SDPI.STOCKROOM_ID = ? AND ";
                        sqlStatement+=  " SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND "
                                + "SDPI.PRODUCT_ID = ? AND ((SDPI.SIZEDEFINITION_ID = ?) ";
                        // The unfinished-size match is used unless a standard size was found; when
                        // one exists, the standard size clause takes its place, so exactly one of
                        // these two always adds a size bind.
                        if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                            sqlStatement+=" OR ( SDPI.SIZEDEFINITION_ID = "
                                    + " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
                        if (isAlternativeSizeReservation)
                            sqlStatement+=" OR (SDPI.SIZEDEFINITION_ID IN "
                                    + " (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
                        if (settingAlternativeSizeReservation && standardSizeID > 0)
                            sqlStatement += " OR (SDPI.SIZEDEFINITION_ID = ?) ";    //Garmentes para estandar size
                        sqlStatement += ") ";

                     // With a positive customer and condOnCustId, stock owned by that customer is
                     // included alongside unowned stock that is new and not defective. When
                     // customerID is zero or negative, only unowned stock is counted. A positive
                     // customer without condOnCustId adds no customer filter at all.
                     if (condOnCustId && customerID > 0)
                         sqlStatement+= " AND ((nvl(SDPI.CUSTOMER_ID, 0) = 0 and qg.newgarment = 'Y' and qg.defectitem = 'N') OR SDPI.CUSTOMER_ID = ?)";
                     else if (customerID <= 0 || condOnCustId)
                         sqlStatement+= " AND (nvl(SDPI.CUSTOMER_ID, 0) = 0)";

             sqlStatement+=(condOnCustOwned ? " AND SDPI.CUSTOMEROWNED = ? " : " ")
                     + "AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID AND "
                     + "QG.PRIORITY <= ? ";

            // The out-of-service filter keeps a grade row unless its latest out-of-service entry
            // has the bound status and the stockroom also has the bound restriction for the
            // reserve-items action; both conditions must hold to exclude the row.
            if (hasPSPOOS){
                sqlStatement += " AND (NOT exists\n" +
                    "        (SELECT osp.status\n" +
                    "           FROM outofserviceproduct osp\n" +
                    "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                    "                SRPG.stockreservationpergrade_id\n" +
                    "            AND osp.sequencenumber =\n" +
                    "                (SELECT max(osp.sequencenumber)\n" +
                    "                   FROM outofserviceproduct osp\n" +
                    "                  WHERE osp.stockreservationpergrade_id =\n" +
                    "                        SRPG.stockreservationpergrade_id)) OR not exists\n" +
                    "        (SELECT sa.oosrestriction_id\n" +
                    "           FROM stockroomoosactions sa\n" +
                    "          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
                    "            AND sa.oosaction_id =  ?\n" +
                    "            AND sa.oosrestriction_id = ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Parameter order must mirror the clause order used to build the SQL above: stockroom
            // or business unit, product, size, unfinished-size, alternative-size, standard-size,
            // customer, customer-owned, priority, then the three out-of-service values. Adding a
            // clause to the text without adding its bind here, in the same position, shifts every
            // later parameter.
            int index = 1;
            if (stockroomID == -1)
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            else
                stmt.setLong(index++, stockroomID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);

            if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                stmt.setLong(index++, sizeDefinitionID);
            if (isAlternativeSizeReservation)
                stmt.setLong(index++, sizeDefinitionID);
            if (settingAlternativeSizeReservation && standardSizeID > 0)   //Garmentes por estandard size
                stmt.setLong(index++,  standardSizeID);    //Ponemos el ID

            if(condOnCustId && customerID > 0)
                stmt.setLong(index++, customerID);
            if (condOnCustOwned)
                stmt.setString(index++, customerOwned ? "Y" : "N");
            stmt.setInt(index++, priority);
            if (hasPSPOOS){
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(index++, 2L);
            }

            rs = stmt.executeQuery();
            // An aggregate query always returns one row; sums over no rows come back as SQL NULL,
            // which getLong reads as 0, so an empty match yields zero stock rather than an error.
            if(rs.next()){
                reservedStock = rs.getLong(1);
                physicalStock = rs.getLong(2);
                // Column positions depend on which optional sums were added to the SELECT: with
                // addUnique the unique reserved sum sits at 3 and the stored non-unique sum shifts
                // to 4, otherwise the stored sum is at 3.
                int i=3;
                if(addUnique)
                    reservedStock += rs.getLong(i++);
                if(storeNonUnique)
                    physicalStock += rs.getLong(i);
            }
            // Unique items are counted per stockroom location in a second query; for example 5
            // non-unique units plus 3 unique units at picking locations give a physical stock of
            // 8.
            if(addUnique){

                 // Units carrying modifications are only counted as physical stock when the line
                 // itself has a modification.
                 sqlStatement = "SELECT sum(SQ.QTYUNIQUE " + (lineHasModification ? "+ SQ.QTYUNIQUEWITHMODIFICATIONS) " : ") ")
                 + "FROM STOCKROOMLOCATION SRL ,STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ, QUALITYGRADE QG ";
                         if (stockroomID == -1)
                            sqlStatement+=  " , STOCKROOMSSERVICINGBU SRBU ";
                         if (storeNonUnique)
                             sqlStatement+=  " , LOCATIONTYPE LT ";

                sqlStatement+= "WHERE ";
                         if (stockroomID == -1)
                            sqlStatement+= " SRBU.BUSINESSUNIT_ID = ? AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID ";
                         else
                            sqlStatement+= " SDPI.STOCKROOM_ID = ? ";
                         sqlStatement+= " AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND "
                            + " SDPI.PRODUCT_ID = ? AND ((SDPI.SIZEDEFINITION_ID = ?) ";
                         if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                             sqlStatement+= " OR ( SDPI.SIZEDEFINITION_ID = "
                                     + " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
                         if (isAlternativeSizeReservation)
                             sqlStatement+= " OR (SDPI.SIZEDEFINITION_ID IN "
                                     + " (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
                         if (settingAlternativeSizeReservation && standardSizeID > 0)
                             sqlStatement+= " OR (SDPI.SIZEDEFINITION_ID = ?) ";    //Garmentes para estandar size
                        sqlStatement+= ") "
                         + "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID  ";

                     if (condOnCustId && customerID > 0)
                         sqlStatement+= " AND ((nvl(SDPI.CUSTOMER_ID, 0) = 0 and qg.newgarment = 'Y' and qg.defectitem = 'N') OR SDPI.CUSTOMER_ID = ?)";
                     else if (customerID <= 0 || condOnCustId)
                         sqlStatement+= " AND (nvl(SDPI.CUSTOMER_ID, 0) = 0)";

             sqlStatement+=(condOnCustOwned ? " AND SDPI.CUSTOMEROWNED = ?  " : " ")
                     + " AND QG.PRIORITY <= ? ";

             // When storeNonUnique is set, only unique stock at picking locations is counted,
             // matching the picking-location join used for stored non-unique quantities in the
             // first query.
             if (storeNonUnique)
                            sqlStatement += " AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID "
                                    + " AND LT.PICKINGLOCATION = 'Y' ";
            if (hasPSPOOS){
                    sqlStatement += " AND (NOT exists\n" +
                        "        (SELECT osp.status\n" +
                        "           FROM outofserviceproduct osp\n" +
                        "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                        "                SRPG.stockreservationpergrade_id\n" +
                        "            AND osp.sequencenumber =\n" +
                        "                (SELECT max(osp.sequencenumber)\n" +
                        "                   FROM outofserviceproduct osp\n" +
                        "                  WHERE osp.stockreservationpergrade_id =\n" +
                        "                        SRPG.stockreservationpergrade_id)) OR not exists\n" +
                        "        (SELECT sa.oosrestriction_id\n" +
                        "           FROM stockroomoosactions sa\n" +
                        "          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
                        "            AND sa.oosaction_id =  ?\n" +
                        "            AND sa.oosrestriction_id = ?)) ";
            }
            // The first statement is closed before the variable is reused; its result set is not
            // closed here and is replaced by the next executeQuery.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);
            // The bind sequence repeats the first query's exactly, because the WHERE clauses are
            // built under the same conditions and in the same order.
            index = 1;
            if (stockroomID == -1)
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            else
                stmt.setLong(index++, stockroomID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);

            if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                stmt.setLong(index++, sizeDefinitionID);
            if (isAlternativeSizeReservation)
                stmt.setLong(index++, sizeDefinitionID);
            if (settingAlternativeSizeReservation && standardSizeID > 0)   //Garmentes por estandard size
                stmt.setLong(index++, standardSizeID);    //Ponemos el ID

            if(condOnCustId && customerID > 0)
                stmt.setLong(index++, customerID );
            if (condOnCustOwned)
                stmt.setString(index++,  customerOwned ? "Y" : "N");
            stmt.setInt(index++,  priority);
            if (hasPSPOOS){
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(index++, 2L);
            }
            rs = stmt.executeQuery();
            if(rs.next())
                physicalStock += rs.getLong(1);
            }
        } catch (SQLException e) {
            // SQL errors are passed to the server handler; if it returns, the partial totals
            // gathered so far are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Index 0 holds physical stock and index 1 reserved stock, both zero when nothing matched.
        ArrayList<Long> result = new ArrayList<>();
        result.add(physicalStock);
        result.add(reservedStock);
        return result;
    }

    /**
     * Devuelve "true" si el STOCKROOM"stockRoomID" tiene el serviceEmblems activado
     */
    public boolean isStockRoomServiceEmblems (Transaction trans, long stockRoomID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "SELECT SERVICEEMBLEM FROM STOCKROOM WHERE STOCKROOM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,stockRoomID);
            rs = stmt.executeQuery();
            // Only an exact "Y" counts as enabled; an unknown stockroom returns false.
            if (rs.next())
                return rs.getString(1).equals("Y");
            else
                return false;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public StockRoom getDefaultStockroomForReturnEmblem(Transaction trans, long productID, long sizeID, long qualitygradeID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            // The first branch lists every emblem-service stockroom of the current business unit
            // with quantity 0, so one is returned even without stock of this item. Ordering by
            // quantity descending and then by servicing priority ascending puts the stockroom
            // holding most of this product, size and grade first. Only stock without a customer
            // and not customer-owned counts.
            String sqlStatement = "select 0, b.priority, a.stockroom_id from stockroom a, stockroomsservicingbu b "
                    + "where a.serviceemblem = 'Y' and a.stockroom_id = b.stockroom_id and b.businessunit_id = ? "
                    + "union "
                    + "select c.qtynonunique, b.priority, a.stockroom_id from stockroom a, stockroomsservicingbu b, "
                    + "stockreservationpergrade c, stockdefinitionperitem d "
                    + "where a.serviceemblem = 'Y' and a.stockroom_id = b.stockroom_id and b.businessunit_id = ? "
                    + "and c.stockdefinitionperitem_id = d.stockdefinitionperitem_id and c.qualitygrade_id = ? "
                    + "and d.stockroom_id = a.stockroom_id and d.product_id = ? and d.sizedefinition_id = ? "
                    + "and nvl(d.customer_id, 0) = 0 and d.customerowned = 'N' "
                    + "order by 1 desc ,2 asc ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, qualitygradeID);
            stmt.setLong(4, productID);
            stmt.setLong(5, sizeID);

            rs = stmt.executeQuery();

            // No emblem-service stockroom for the business unit yields null; errors also end in
            // null after being handled.
            if(!rs.next())
                return null;
            return new StockRoom(rs.getLong(3));
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally{
            DbUtils.close(rs, stmt);
        }


    }

    /**
     * Returns free stock across all stockrooms serving the current business unit: non-unique
     * quantity minus non-unique reserved, plus unique quantity minus unique reserved. A size of
     * zero or less sums all sizes of the product. The result is null when no grade row matches
     * either query.
     */
    public Long getTotalAvailableStock (Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException{

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        ArrayList result = new ArrayList();
        Long actualStock = null;

        long stockNU = 0;
        long stockU = 0;
        try {
            String sqlStatement = "SELECT SRPG.QTYNONUNIQUE-srpg.qtynonuniquereserved "
                    + "FROM STOCKROOMSSERVICINGBU SRBU ,STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG " 
                    + "WHERE SRBU.BUSINESSUNIT_ID = ? "
                    + "AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID "
                    + "AND SDPI.PRODUCT_ID = ? "
                    + (sizeDefinitionID > 0 ? " AND SDPI.SIZEDEFINITION_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            int index =1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setLong(index++, productID );
            if (sizeDefinitionID > 0)
                stmt.setLong(index++, sizeDefinitionID);

            rs = stmt.executeQuery();

            while(rs.next()){
                // Negative free quantities are skipped, so an over-reserved grade cannot lower the
                // total; for example rows of 4 and -2 give 4.
                if(rs.getLong(1) > 0)
                    stockNU =  stockNU + rs.getLong(1);
                if(!rs.wasNull())
                    actualStock = stockNU;
               }
            rs.close();
            stmt.close();

            sqlStatement = "SELECT srpg.stockreservationpergrade_id,sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS),srpg.qtyuniquereserved ,srpg.qtyuniquewiithmodifreserved "
                    + "FROM STOCKROOMLOCATION SRL, STOCKROOMSSERVICINGBU SRBU ,STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ "
                    + "WHERE SRBU.BUSINESSUNIT_ID = ? "
                    + "AND SRL.STOCKROOM_ID = SRBU.STOCKROOM_ID AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND "
                    + "   SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND SDPI.PRODUCT_ID = ? "
                    + (sizeDefinitionID > 0 ? " AND SDPI.SIZEDEFINITION_ID = ? " : "")
                    + " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID ";


            DbUtils.close(stmt);

            // Grouping by grade keeps the reserved figures once per grade while summing its
            // quantities over all locations.
            stmt = con.prepareStatement(sqlStatement + " group by srpg.stockreservationpergrade_id,srpg.qtyuniquereserved ,srpg.qtyuniquewiithmodifreserved ");
            index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setLong(index++, productID );

            if (sizeDefinitionID > 0)
                stmt.setLong(index++, sizeDefinitionID);
            rs = stmt.executeQuery();

             long qty = 0;
            while(rs.next()){
                qty = rs.getLong(2);
                if(!rs.wasNull()){
                    // For example 10 units in locations with 3 reserved and 2 reserved with
                    // modifications leave 5 free; results of zero or less add nothing.
                    qty = rs.getLong(2) - rs.getLong(3) - rs.getLong(4);
                    if (qty > 0)
                        stockU = stockU + qty;
                actualStock = stockNU + stockU;
                }
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return actualStock;
    }
}
