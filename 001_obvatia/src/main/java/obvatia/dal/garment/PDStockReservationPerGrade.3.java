package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/*
 * Persistence logic for stock reservations per quality grade: loading their data,
 * creating and storing them, and querying them by stock room, product, size and customer.
 */
@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {

    private IPDProductSize pdProductSize;
    private IPDQualityGrade pdQualityGrade;

    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, StockReservationPerGrade po) throws Exception {
        int index = 1;
        ResultSet rs = null;
        StockReservationPerGrade stockreservationpergrade = po;
        // Parameter 1 is the id; result columns start at 2, so the select is expected to return
        // the id first.
        stmt.setLong(1, stockreservationpergrade.getID());
        index++;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                stockreservationpergrade.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(index++)));
                stockreservationpergrade.setQualityGrade(new QualityGrade(rs.getLong(index++)));
                stockreservationpergrade.setQtyUniqueReserved(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUniqueReserved(rs.getLong(index++));
                stockreservationpergrade.setQtyUniqueWithModifReserved(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUnique(rs.getLong(index++));
                stockreservationpergrade.setQtyUniqueOrdered(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUniqueOrdered(rs.getLong(index++));
                stockreservationpergrade.setSystemUserID(rs.getLong(index++));
                stockreservationpergrade.setTimestamp(rs.getTimestamp(index++));
                stockreservationpergrade.setQtyUniqueOrderedDirectIssue(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUniqueOrderedDirectIssue(rs.getLong(index++));
            } else {
                // No row for the id is reported as NO_DATA_FOUND, not as an empty object.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(Transaction trans, StockReservationPerGrade obj) throws ServerArchipelException {
        StockReservationPerGrade srpg = obj;
        // Only the quality grade is loaded in detail; the stock definition keeps just its id.
        if (srpg.getQualityGrade() != null) {
            pdQualityGrade.loadInfo(trans, srpg.getQualityGrade());
        }

    }

    /**
     * Parameter order is shared by insert and update: on create the new id comes first; on update
     * the id is bound last for the where clause. The timestamp is always the current server time,
     * not the object's value.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
            long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        StockReservationPerGrade stockreservationpergrade = (StockReservationPerGrade) po;

        if (createOperation) {
            // The id is taken before the insert and set on the object even if executeUpdate later
            // fails.
            id = getTableNextID(conn, "STOCKRESERVATIONPERGRADE");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        stmt.setLong(index++, stockreservationpergrade.getStockDefinitionPerItem().getID());
        stmt.setLong(index++, stockreservationpergrade.getQualityGrade().getID());
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueReserved());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUniqueReserved());
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueWithModifReserved());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUnique());
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueOrdered());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUniqueOrdered());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueOrderedDirectIssue());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUniqueOrderedDirectIssue());

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update touching no row means the record is gone and is reported as NO_DATA_FOUND; on
        // create the returned id is the new one, on store it is 0.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    @Override
    public PersistentObject getStockReservationPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, long qualityGradeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            // customerID > 0 filters on that customer; otherwise only stock with no customer (null
            // or 0) matches. Only the first matching row is used.
            sqlStatement = "select b.stockreservationpergrade_id " +
                    " from stockdefinitionperitem a, stockreservationpergrade b where a.stockdefinitionperitem_id = b.stockdefinitionperitem_id " +
                    "and a.stockroom_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.customerowned = ? and b.qualitygrade_id = ? ";
            // The sixth placeholder exists only in this branch, so its bind below uses the same
            // test.
            if (customerID > 0) {
                sqlStatement += " and a.customer_id = ? ";
            } else {
                sqlStatement += " and nvl(a.customer_id, 0) = 0 ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setString(4, customerOwned ? "Y" : "N");
            stmt.setLong(5, qualityGradeID);
            if (customerID > 0) {
                stmt.setLong(6, customerID);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(1));
            loadInfo(trans, srg);
            return srg;
        } catch (Exception e) {
            // The handler is expected to throw; if it returns, the method falls through to null,
            // same as not found.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public PersistentObject getStockReservationPerGrade(Transaction trans, long stockDefPerItemID, long qualityGradeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = " select b.stockreservationpergrade_id from stockreservationpergrade b" +
                    " where b.stockdefinitionperitem_id = ? and  b.qualitygrade_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefPerItemID);
            stmt.setLong(2, qualityGradeID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(1));
            loadInfo(trans, srg);
            return srg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public ArrayList getMixedStockReservationsPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID,
            boolean customerOwned, boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        ArrayList result = new ArrayList();
        String sqlStatement;

        long standardSizeID = -1;
        boolean storeNonUniquePerLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");

        try {
            // Only needed for the hasAlternativeSize where-clause; standardSizeID is bound even
            // when the lookup returns null.
            if (hasAlternativeSize) {
                ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
                if (standardSize != null) {
                    standardSizeID = standardSize.getID();
                }
            }

            // Column order of this select is read back positionally below: id, grade id, grade
            // code, non-unique qty, non-unique reserved, user, timestamp, size code, unfinished
            // flag, customer-owned flag, customer id, work-order quantity (or a constant 0),
            // ABSSIZE, custOwnedAndNr, then the per-location columns and PRIORITY. Adding or
            // reordering a column shifts every idx read in the loop.
            sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QUALITYGRADE_ID, "
                    + "QG.CODE, SRG.QTYNONUNIQUE, SRG.QTYNONUNIQUERESERVED, SRG.SYSTEMUSER_ID, SRG.TIMESTAMP, "
                    + "SD.CODE, SD.UNFINISHEDLENGTH, SDI.CUSTOMEROWNED, SDI.CUSTOMER_ID " + (workOrderLineID > -1 ? ", (select sum(WOR.QUANTITY) from WORKORDERLINERESERVATION WOR where WOR.WORKORDERLINE_ID = ? and WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND WOR.STOCKTYPE = "
                    + 1 + ") " : ", 0 ")
                    // retrieve first the reservation for the requested size and then for the alternative size
                    // and finally the reservations for the unfinished length size
                    + " , CASE WHEN SDI.SIZEDEFINITION_ID = ? THEN 1 "
                    + "            WHEN (SDI.SIZEDEFINITION_ID IN  "
                    + "                (SELECT SD1.SIZEDEFINITION_ID "
                    + "                FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1 "
                    + "                WHERE ASD.SIZEDEFINITION_ID = ? "
                    + "                AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID  "
                    + "                ) " + " ) THEN 2 "
                    + ((unfinishedSizeID > -1) ? ("            WHEN SDI.SIZEDEFINITION_ID = ? THEN 3 ") : (""))
                    + "            END ABSSIZE "
                    + " , SDI.CUSTOMEROWNED || to_char(SDI.CUSTOMER_ID) custOwnedAndNr  "; //"custOwnedAndNr" sorts customer-owned reservations apart from the others

            // The setting adds STOCKQUANTITY and location joins, which change both the result
            // columns and the row count.
            if (storeNonUniquePerLocation) {
                sqlStatement += ", SQ.QTYNONUNIQUE, SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE, SRL.AREACODE  ";
            }
            if (storeNonUniquePerLocation) {
                sqlStatement += ", (select SLPP.priority           from StandardLocationPerProduct SLPP          where            SLPP.Product_ID = SDI.Product_ID            and SLPP.StockroomLocation_ID = SQ.StockroomLocation_ID            and SLPP.CustomerOwned = SDI.CustomerOwned            and (SLPP.Customer_ID is null or SLPP.Customer_ID = SDI.Customer_ID)            and SLPP.Active = 'Y'            and ((SLPP.DefinePerSize = 'N') or exists                 (select 1                    from StandardLocationPerSize SLPS                   where SLPS.StandardLocationPerProduct_ID =                         SLPP.StandardLocationPerProduct_ID                     and SLPS.SizeDefinition_ID = SDI.SizeDefinition_ID))) PRIORITY ";
            } else {
                sqlStatement += ", null PRIORITY ";
            }
            // Location tables are listed only with the setting on; their join conditions are
            // appended further down, so the two conditions must stay in step.
            sqlStatement += "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG, "
                    + "SIZEDEFINITION SD "
                    + (storeNonUniquePerLocation ? ", STOCKROOMLOCATION SRL, LOCATIONTYPE LT " : " ");

            if (storeNonUniquePerLocation) {
                sqlStatement += ", STOCKQUANTITY SQ ";
            }

            sqlStatement += "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and "
                    + "SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "SDI.STOCKROOM_ID = ? and "
                    + "SDI.PRODUCT_ID = ? and "
                    + "( SDI.SIZEDEFINITION_ID in (? "
                    + ((unfinishedSizeID > -1) ? (" , ? ") : (""))
                    + ") "
                    + (hasAlternativeSize ? " OR  (  SDI.SIZEDEFINITION_ID IN ( "
                            + " ( SELECT SD1.SIZEDEFINITION_ID "
                            + " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1 "
                            + "WHERE ASD.SIZEDEFINITION_ID = ? "
                            + " AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID "
                            + "  ))  OR SDI.SIZEDEFINITION_ID = ? "
                            + ") "
                            : "")
                    + ") and "
                    + "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and "
                    + "QG.PRIORITY <= ? and (nvl(SDI.CUSTOMER_ID, 0) = 0 ";

            // Customer filter: rows without a customer (null or 0) always qualify; one flag
            // restricts the customer rows to the matching ownership flag, both flags accept any of
            // that customer's rows.
            if (customerOwned && customerRelatedLaundryOwned) {
                sqlStatement += " OR SDI.CUSTOMER_ID = ? ";
            } else if ((customerOwned && !customerRelatedLaundryOwned) || (!customerOwned && customerRelatedLaundryOwned)) {
                sqlStatement += " OR (SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ?) ";
            }

            sqlStatement += ") ";

            if (storeNonUniquePerLocation) {
                sqlStatement += "AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID AND LT.PICKINGLOCATION = 'Y' ";
            }

            if (storeNonUniquePerLocation) {
                sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ";
            }

            // Sort order: customer-owned entries first via custOwnedAndNr desc, then requested
            // size (1) before alternative (2) before unfinished length (3), then location priority
            // with nulls last under Oracle ascending order, then higher grade priority, then
            // largest non-unique stock.
            sqlStatement += "ORDER BY custOwnedAndNr desc, absSize, "
                    + "PRIORITY asc, QG.PRIORITY desc, (SRG.QTYNONUNIQUE "
                    + (storeNonUniquePerLocation ? "+ SQ.QTYNONUNIQUE " : " ") + ") desc  ";

            stmt2 = con.prepareStatement("select srl.STOCKROOMLOCATION_ID, srl.ROWCODE, srl.LOCATIONCODE, srl.AREACODE  from STOCKQUANTITY sq, STOCKROOMLOCATION srl where sq.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID and sq.STOCKRESERVATIONPERGRADE_ID = ? ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            //the first parameter is the work order line for the reserved quantity subquery
            if (workOrderLineID > -1) {
                stmt.setLong(index++, workOrderLineID);
            }

            // First binds the "= ?" of ABSSIZE 1, the second binds the ASD.SIZEDEFINITION_ID of
            // ABSSIZE 2; both are always present in the select.
            stmt.setLong(index++, sizeID);  //for finding the sizeIndex
            stmt.setLong(index++, sizeID);  //for finding the sizeIndex
            if (unfinishedSizeID > -1) {
                stmt.setLong(index++, unfinishedSizeID);
            }

            stmt.setLong(index++, stockRoomID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            if (unfinishedSizeID > -1) {
                stmt.setLong(index++, unfinishedSizeID);
            }

            if (hasAlternativeSize) {
                stmt.setLong(index++, sizeID);
                // Binds "OR SDI.SIZEDEFINITION_ID = ?"; stays -1 when no standard size was found,
                // so that branch then matches no row as long as size ids are never -1.
                stmt.setLong(index++, standardSizeID);
            }
            stmt.setInt(index++, priorityGrade);
            // One customer bind covers both the "OR SDI.CUSTOMER_ID = ?" case and the case with an
            // extra CUSTOMEROWNED flag; when neither flag is set no customer clause was added and
            // nothing is bound.
            if (customerOwned || customerRelatedLaundryOwned) {
                stmt.setLong(index++, customerID);
            }
            // Only when exactly one flag is set was the CUSTOMEROWNED placeholder added;
            // customer-owned stock matches "Y", customer-related laundry-owned stock matches "N".
            if (customerOwned && !customerRelatedLaundryOwned) {
                stmt.setString(index++, "Y");
            } else if (!customerOwned && customerRelatedLaundryOwned) {
                stmt.setString(index++, "N");
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(idx++));
                srg.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                srg.getQualityGrade().setCode(rs.getString(idx++));
                srg.setQtyNonUnique(rs.getLong(idx++));
                srg.setQtyNonUniqueReserved(rs.getLong(idx++));
                srg.setSystemUserID(rs.getLong(idx++));
                srg.setTimestamp(rs.getTimestamp(idx++));
                srg.setStockDefinitionPerItem(new StockDefinitionPerItem());
                srg.getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition());
                srg.getStockDefinitionPerItem().getSizeDefinition().setCode(rs.getString(idx++));
                // Throws if UNFINISHEDLENGTH or CUSTOMEROWNED is null, since equals is called on
                // the read value.
                srg.getStockDefinitionPerItem().getSizeDefinition().setUnfinishedLength(rs.getString(idx++).equals("Y"));
                srg.getStockDefinitionPerItem().setCustomerOwned(rs.getString(idx++).equals("Y"));
                long idCustomer = rs.getLong(idx++);
                if (rs.wasNull()) {
                    srg.getStockDefinitionPerItem().setCustomer(null); //if it is owned by the atelier
                } else {
                    srg.getStockDefinitionPerItem().setCustomer(new Customer(idCustomer));
                }

                // The work-order reserved sum is stored in the item's SystemUserID field. A null
                // sum reads as 0. Without a work order line the constant 0 column is skipped.
                if (workOrderLineID > -1) {
                    srg.getStockDefinitionPerItem().setSystemUserID(rs.getLong(idx++));
                } else {
                    srg.getStockDefinitionPerItem().setSystemUserID(0);
                    idx++;
                }
                // ABSSIZE 2 means the row matched through ALTERNATIVESIZEDEFINITION; 1 and 3 (and
                // null) are not alternative.
                srg.setAlternativeSize(rs.getInt(idx++) == 2);
                // Skips custOwnedAndNr, which is only used for sorting.
                idx++;
                StockRoomLocation firstLocation = null;
                // Without per-location storage the location is looked up separately; a second row
                // replaces codes with a "<Multiple>" marker and clears the row code, so callers
                // see one display value.
                if (!storeNonUniquePerLocation) {
                    stmt2.setLong(1, srg.getID());
                    rs2 = stmt2.executeQuery();
                    if (rs2.next()) {
                        firstLocation = new StockRoomLocation(rs2.getLong(1));
                        firstLocation.setRowCode(rs2.getString(2));
                        firstLocation.setLocationCode(rs2.getString(3));
                        firstLocation.setAreaCode(rs2.getString(4));
                    }
                    if (firstLocation != null && rs2.next()) {
                        firstLocation.setRowCode("");
                        firstLocation.setLocationCode("<" + getResourceBundle().getString("Multiple") + ">");
                        firstLocation.setAreaCode("<" + getResourceBundle().getString("Multiple") + ">");
                    }
                    srg.setFirstLocation(firstLocation);
                } else {
                    // With per-location storage each result row is one STOCKQUANTITY location, so
                    // the same reservation can appear once per picking location, and QtyNonUnique
                    // is overwritten with that location's quantity.
                    srg.setQtyNonUnique(rs.getLong(idx++));
                    firstLocation = new StockRoomLocation(rs.getLong(idx++));
                    firstLocation.setRowCode(rs.getString(idx++));
                    firstLocation.setLocationCode(rs.getString(idx++));
                    firstLocation.setAreaCode(rs.getString(idx++));
                    srg.setFirstLocation(firstLocation);
                }
                int priority = rs.getInt(idx++);
                if (rs.wasNull()) {
                    // No matching standard location, or the setting is off, gets 1000 so such
                    // entries rank after defined priorities.
                    priority = 1000;
                }
                srg.setPriority(priority);
                result.add(srg);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // rs2 is reused per row and only the last result set is closed here; earlier ones are
            // released when stmt2 re-executes.
            try {
                DbUtils.close(rs, stmt);
                if (rs2 != null) {
                    rs2.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return null;
    }
}
