package obvatia.dal.garment;

import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

    /**
     * Determines the average value of the given products according to their stock valuation method
     * @param trans (Transaction)
     * @param prodList
     * @param defaultSupplierID
     * @param determineValuationMethod
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public StockValueDTO getProductValue(Transaction trans, ArrayList prodList, long defaultSupplierID, boolean determineValuationMethod) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductSizeQuality psq;
        Iterator it;
        StockValueDTO valueDTO = new StockValueDTO();
        double value = 0;
        double valueTotal = 0;
        String sqlStatement;
        int valMethod = 0;
        long qualityGrade_ID = 0L;
        long sdi_ID = 0L;

        try {

            if (prodList.size() > 0) {

                it = prodList.iterator();

                while (it.hasNext()) {

                    psq = (ProductSizeQuality) it.next();

                    qualityGrade_ID = psq.getQualityGradeId();

                    // When the method is not determined here, the value stored on each product is
                    // used. The last product's method is what the DTO reports.
                    if (determineValuationMethod) { //valuation method must be determined otherwise it is determined earlier

                        sqlStatement = " SELECT QG.STOCKVALUATIONMETHOD, QG.QUALITYGRADE_ID "
                                + " FROM STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG "
                                + " WHERE SRG.QUALITYGRADE_ID=QG.QUALITYGRADE_ID "
                                + " AND SRG.STOCKRESERVATIONPERGRADE_ID = ? ";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, psq.getStockReservationPerGrade_ID());
                        rs = stmt.executeQuery();
                        // If the reservation has no row, valMethod keeps the previous product's
                        // method, or 0 (purchase price) for the first product.
                        if (rs.next()) {
                            valMethod = rs.getInt(1);
                        }
                        rs.close();
                        stmt.close();

                    } else {
                        valMethod = psq.getValuationMethod();
                    }

                    // The query below also replaces qualityGrade_ID, so the grade from the
                    // reservation row wins over the one carried by the product when no definition
                    // id is set.
                    if (psq.getStockDefinitionPerItem_ID() == 0) { //not filled in

                        sqlStatement = " SELECT STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID "
                                + "  FROM STOCKRESERVATIONPERGRADE "
                                + " WHERE STOCKRESERVATIONPERGRADE_ID = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, psq.getStockReservationPerGrade_ID());
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            sdi_ID = rs.getLong(1);
                            qualityGrade_ID = rs.getLong(2);
                        }
                        rs.close();
                        stmt.close();
                    } else {
                        sdi_ID = psq.getStockDefinitionPerItem_ID();
                    }

                    // Once looked up, defaultSupplierID is no longer negative, so the first
                    // product's default supplier is reused for every later product in the list.
                    if (defaultSupplierID < 0) { // look up the default supplier only when none was given
                        sqlStatement = " SELECT DEFAULTSUPPLIER_ID "
                                + " FROM STOCKDEFINITIONPERITEM "
                                + " WHERE STOCKDEFINITIONPERITEM_ID = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, sdi_ID);
                        rs = stmt.executeQuery();
                        // The result of next() is ignored, so a missing STOCKDEFINITIONPERITEM row
                        // makes getLong throw, and the remaining products are skipped.
                        rs.next();
                        defaultSupplierID = rs.getLong(1);
                        rs.close();
                        stmt.close();
                    }

                    switch (valMethod) {
                        // The supplier goes to the purchase-price function, so a negative supplier
                        // argument never reaches here; it is replaced by the default supplier
                        // above.
                        case 0: // Purchase price
                            sqlStatement = " SELECT F_PURCHASEPRICE(?, SDI.PRODUCT_ID,SDI.SIZEDEFINITION_ID,SYSDATE) "
                                    + " FROM STOCKDEFINITIONPERITEM SDI "
                                    + " WHERE SDI.STOCKDEFINITIONPERITEM_ID = ? ";
                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, defaultSupplierID);
                            stmt.setLong(2, sdi_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            break;
                        case 1: // FIFO

                            // Quantity-weighted average of the FIFO piece values; DECODE returns 0
                            // when total stock is 0 to avoid dividing by zero. E.g. 2 pieces at 5
                            // and 3 at 10 give 40 / 5 = 8.
                            sqlStatement = " SELECT DECODE (SUM(SF.QTYACTUALSTOCK), 0 , 0, SUM(SF.QTYACTUALSTOCK * SF.PIECEVALUE)"
                                    + " / SUM(SF.QTYACTUALSTOCK)) "
                                    + " FROM STOCKVALUEFIFO SF,STOCKRESERVATIONPERGRADE SRG "
                                    + " WHERE SF.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                                    + " AND SRG.STOCKDEFINITIONPERITEM_ID = ? "
                                    + " AND SRG.QUALITYGRADE_ID = ?";

                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, sdi_ID);
                            stmt.setLong(2, qualityGrade_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            break;
                        case 2: // Average
                            sqlStatement = " SELECT  F_GETAVGPURCHASEPRICE(SRG.STOCKRESERVATIONPERGRADE_ID) "
                                    + " FROM STOCKRESERVATIONPERGRADE SRG "
                                    + " WHERE SRG.STOCKDEFINITIONPERITEM_ID = ? "
                                    + " AND SRG.QUALITYGRADE_ID = ?";

                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, sdi_ID);
                            stmt.setLong(2, qualityGrade_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            break;
                        case 3: // Fixed-Settle
                            sqlStatement = " SELECT  F_GetFixedSettlePrice(srg.StockReservationPerGrade_ID) "
                                    + " FROM StockReservationPerGrade srg "
                                    + " WHERE srg.StockDefinitionPerItem_ID = ? "
                                    + " AND srg.QualityGrade_ID = ?";

                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, sdi_ID);
                            stmt.setLong(2, qualityGrade_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            value += 0d;
                            break;
                    }

                    // Closes the statement from the switch branch. If no case ran, the ones closed
                    // earlier are closed again.
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();

                    }
                    // value is not reset per product, so when a query returns no row, or valMethod
                    // matches no case, the previous product's price is added again.
                    valueTotal += value;

                } //end while products

                // The result is the plain mean of per-product prices, not weighted by quantity;
                // e.g. prices 10, 20 and 30 give 20. Products whose lookups found no row still
                // count in the divisor.
                valueTotal = (valueTotal / prodList.size());
            } //end if prodList.size>0

            valueDTO.setStockValuationMethod(valMethod);
            valueDTO.setCalculationPrice(valueTotal);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            valueDTO.setCalculationPrice(valueTotal);
            // Returning from finally discards any exception still in flight, so this method always
            // yields a DTO; on a failure after some products were summed, the calculation price is
            // the partial, undivided total.
            return valueDTO;
        }
    }

    /**
     * Returns the quantity picked but not yet issued or cancelled, summed over matching pick list
     * lines and never below 0.
     */
    @Override
    public long getPicked(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        int i;
        long result = 0;

        try {

            // Per line, the origin rows count the larger of issued and picked, plus cancelled. A
            // line without origin rows makes the subtraction null, so it drops out of the SUM.
            sqlStatement = " SELECT greatest( SUM(PLL.QTYPICKED -"
                    + " (SELECT SUM(greatest(PLO.QTYISSUED, plo.qtypicked) + PLO.QTYCANCELLED)"
                    + " FROM PICKLISTLINEORIGIN PLO WHERE PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID)), 0 ) "
                    + " FROM PICKLISTLINE PLL, QUALITYGRADE QG, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
                    + " WHERE PLL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                    + " AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                    + " AND SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";

            // unique 2 selects stock types 2 and 3, unique 0 selects type 1, and any other value
            // applies no stock-type filter.
            if (unique == 2) {
                sqlStatement += " AND PLL.STOCKTYPE IN (2,3) ";
            }
            if (unique == 0) { 
                sqlStatement += " AND PLL.STOCKTYPE = 1 ";
            }

            sqlStatement += " AND SDI.STOCKROOM_ID = ? ";

            // A customer id of 0 or less matches only stock with no customer, not stock of every
            // customer.
            if (customerRelatedID > 0) {
                sqlStatement += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                sqlStatement += " AND nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            if (sizeID > 0) {
                sqlStatement += " AND SDI.SIZEDEFINITION_ID = ? ";
            }
            sqlStatement += " AND SDI.PRODUCT_ID = ? ";
            if (qualityGradeID > 0) {
                sqlStatement += " AND SRG.QUALITYGRADE_ID = ? ";
            }
            sqlStatement += " AND QG.NEWGARMENT = ? AND QG.DEFECTITEM = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the same order the optional conditions were appended; adding
            // a condition above means adding its bind here in the same position.
            i = 1;

            stmt.setLong(i++, stockRoomID);
            if (customerRelatedID > 0) {
                stmt.setLong(i++, customerRelatedID);
            }
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, productID);
            if (qualityGradeID > 0) {
                stmt.setLong(i++, qualityGradeID);
            }
            // The quality-grade flags are stored as Y/N.
            stmt.setString(i++, (newItem ? "Y" : "N"));
            stmt.setString(i++, (defectItem ? "Y" : "N"));

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns back-order allocations from both allocation tables for the matching reservations.
     * Unlike getPicked, unique is a boolean: true means stock types 2 and 3, false means type 1.
     */
    @Override
    public long getAllocations(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique, boolean defectItem) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        int i;
        long result = 0;

        try {
            // Each NVL makes a table without allocations add 0 instead of turning the sum null.
            // One row comes back per reservation, and only the first row is read.
            sqlStatement = " SELECT NVL((SELECT SUM(BOAWOL.QUANTITYALLOCATED) "
                    + "           FROM BACKORDERALLOCATIONWOL BOAWOL "
                    + "          WHERE BOAWOL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID"
                    + (unique ? " AND BOAWOL.STOCKTYPE IN (2,3) " : " AND BOAWOL.STOCKTYPE = 1 ")
                    + "), 0) "
                    + " + "
                    + "        NVL((SELECT SUM(BOAWOLE.QUANTITYALLOCATED) "
                    + "           FROM BACKORDERALLOCATIONWOLE BOAWOLE "
                    + "          WHERE BOAWOLE.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID"
                    + (unique ? " AND BOAWOLE.STOCKTYPE IN (2,3) " : " AND BOAWOLE.STOCKTYPE = 1 ")
                    + "), 0) "
                    + " FROM QUALITYGRADE QG, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
                    + " WHERE SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                    + " AND SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";

            sqlStatement += " AND SDI.STOCKROOM_ID = ? ";
            if (customerRelatedID > 0) {
                sqlStatement += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                sqlStatement += " AND nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            if (sizeID > 0) {
                sqlStatement += " AND SDI.SIZEDEFINITION_ID = ? ";
            }
            sqlStatement += " AND SDI.PRODUCT_ID = ? ";
            if (qualityGradeID > 0) {
                sqlStatement += " AND SRG.QUALITYGRADE_ID = ? ";
            }
            sqlStatement += " AND QG.NEWGARMENT = ? AND QG.DEFECTITEM = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The bind order must follow the order of the optional conditions appended above.
            i = 1;
            stmt.setLong(i++, stockRoomID);
            if (customerRelatedID > 0) {
                stmt.setLong(i++, customerRelatedID);
            }
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, productID);
            if (qualityGradeID > 0) {
                stmt.setLong(i++, qualityGradeID);
            }
            stmt.setString(i++, (newItem ? "Y" : "N"));
            stmt.setString(i++, (defectItem ? "Y" : "N"));

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * checks whether given stockroom is managed by given businessunit
     *
     * @param trans
     * @param stockRoomID
     * @param buID
     * @return
     * @throws ServerArchipelException
     */
    public boolean isBUManagedByStockroom(Transaction trans, long stockRoomID, long buID) throws ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();
        String sql = " select count (*) from stockroom a "
                + "    where 1 = 1 "; //for readability
        sc.addCondition("A.MANAGEDBYBU_ID", 1, buID, 9);
        sc.addCondition("A.STOCKROOM_ID", 1, stockRoomID, 9);

        int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);

        return (count > 0);

    }

    /**
     * get password of stockroom
     *
     * @param trans
     * @param stockRoomID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public String getStockroomPassword(Transaction trans, long stockRoomID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";

        try {
            sqlStatement = "SELECT  S.PASSWORDAPPROVEWO FROM STOCKROOM S WHERE S.STOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getString(1);
            } else {
                return "";
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return "";
    }

    @Override
    public ArrayList getAllStockRoomsTOM(Transaction trans, int typeOfMerchandise, long plantID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stockrooms;
        try {
            stockrooms = new ArrayList();

            String sqlStatement = "select s.stockroom_id,s.code,s.name\n"
                    + "                from stockroom s\n"
                    + "                where s.managedbybu_id in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)\n";

            switch (typeOfMerchandise) {
                case 0://nongarment
                    break;
                case 1:// servicenongarment = 'Y'
                    sqlStatement += "and s.servicenongarment = ? ";
                    break;
                case 2:// servicegarment ='Y'
                    sqlStatement += "and s.servicegarment = ? ";
                    break;
                case 3:// servicenongarment = 'Y' OR servicegarment = 'Y'
                    sqlStatement += "and (s.servicenongarment = ? or s.servicegarment = ?)";
                    break;
                case 4: // serviceemblem = 'Y'
                    sqlStatement += "and s.serviceemblem = ? ";
                    break;
                default:
                    break;
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            // only the service filters above carry a second parameter
            if (typeOfMerchandise >= 1 && typeOfMerchandise <= 4) {
                stmt.setString(2, "Y");
            }
            if (typeOfMerchandise == 3) {
                stmt.setString(3, "Y");
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                StockRoom sr = new StockRoom(rs.getLong(1));
                sr.setCode(rs.getString(2));
                sr.setName(rs.getString(3));
                stockrooms.add(sr);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockrooms;
    }

    @Override
    public StockRoom getDefaultStockroomForPLPC(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkAlsoPLPC) throws ServerArchipelException {
        return getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkAlsoPLPC, -1L);
    }

}
