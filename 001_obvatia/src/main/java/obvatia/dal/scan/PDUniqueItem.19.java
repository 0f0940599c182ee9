package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Adds the number of items per product read from the result set to the counters
     * of the given stay; each product keeps one counter per wanted stay.
     */
    protected void countNoOfProductsPerWantedStay(ResultSet rs, Hashtable expectedProducts, int crtStay,
            int numberOfWantedStays) throws SQLException {
        while (rs.next()) {
            Product product = new Product(rs.getLong(1));
            product.setCode(rs.getString(2));
            product.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(3)));
            int nrItems = rs.getInt(4);
            int[] nrsOfItems;
            // Product is the map key, so the same product counts as one entry only if its equals
            // and hashCode match on a fresh instance from the same row data.
            if (expectedProducts.containsKey(product)) {
                nrsOfItems = (int[]) expectedProducts.get(product);
            } else {
                // Java sets new int arrays to zero already, so the loop below does not change the
                // result.
                nrsOfItems = new int[numberOfWantedStays];
                for (int j = 0; j < numberOfWantedStays; j++) {
                    nrsOfItems[j] = 0;
                }
            }
            // The same array is written back, so counts from earlier stays stay in place; crtStay
            // must lie in 0 to numberOfWantedStays - 1. For example, with 3 stays and a product
            // found with 4 items in stay 1 and 2 in stay 2, the array becomes {0, 4, 2}.
            nrsOfItems[crtStay] += nrItems;
            expectedProducts.put(product, nrsOfItems);
        }
    }

    public void loadInfoForPrintQueue(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // UNIQUEITEM is joined to its business unit, plant and fixed info with inner joins, so
            // an item missing any of these returns no row. Secondary ID, non-pool data and quality
            // grade are outer joined and may be null.
            String sqlStatement = "select BU.PLANT_ID, PLANT.CODE, PLANT.NAME, PLANT.LANGUAGE_ID, "
                    + "UI.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, UI.PRIMARYID, SECUI.SECONDARYID, "
                    + "UIFIXEDINFO.FIRSTISSUEDATE, UIFIXEDINFO.LASTISSUEDATE, UIFIXEDINFO.ENDDATEFULLRENT, UINP.GARMENTSEQUENCENUMBER, "
                    + "UIFIXEDINFO.QUALITYGRADE_ID, QG.CODE, "
                    + "UI.CUSTOMEROWNED, UI.POOLITEM, UI.FINISHINGMETHOD_ID "
                    + "from UNIQUEITEM UI " 
                    + "       left outer join SECONDARYUNIQUEITEM SECUI on UI.UNIQUEITEM_ID = SECUI.UNIQUEITEM_ID " 
                    + "        left outer join UNIQUEITEMNONPOOL UINP on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID , "
                    + "BUSINESSUNIT BU, PLANT, UNIQUEITEMFIXEDINFO UIFIXEDINFO " 
                    + "     left outer join QUALITYGRADE QG on UIFIXEDINFO.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " 
                    + "where UI.UNIQUEITEM_ID = ? " 
                    + "and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                    + "and BU.PLANT_ID = PLANT.PLANT_ID " 
                    + "and UI.UNIQUEITEM_ID = UIFIXEDINFO.UNIQUEITEM_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem.getID());
            rs = stmt.executeQuery();
            // No row means the item or one of its inner-joined rows is missing; this is reported
            // as NO_DATA_FOUND through the handler.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            uniqueItem.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
            uniqueItem.getBusinessUnit().setPlant(new Plant(rs.getLong(1)));
            uniqueItem.getBusinessUnit().getPlant().setCode(rs.getString(2));
            uniqueItem.getBusinessUnit().getPlant().setName(rs.getString(3));
            uniqueItem.getBusinessUnit().getPlant().setLanguage(new Language(rs.getLong(4)));
            uniqueItem.getBusinessUnit().setCode(rs.getString(6));
            uniqueItem.getBusinessUnit().setDescription(rs.getString(7));
            uniqueItem.setPrimaryID(rs.getString(8));
            uniqueItem.setSecondaryID(rs.getString(9));
            uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
            uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(10));
            uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(11));
            uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(12));        
            // Column 13 comes from UNIQUEITEMNONPOOL and is read only for non-pool items; for
            // other items it is null because of the outer join.
            if (uniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
                uniqueItemNonPool.setGarmentSequenceNumber(rs.getInt(13));           
            }
            // A null QUALITYGRADE_ID must clear the grade, not build a grade with ID 0.
            long qualityGradeID = rs.getLong(14);
            if (rs.wasNull()) {
                uniqueItem.getUniqueItemFixedInfo().setQualityGrade(null);
            } else {
                uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
                uniqueItem.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(15));
            }
            // Only the exact value "Y" marks the item as customer owned; null or any other value
            // gives false.
            uniqueItem.setCustomerOwned("Y".equals(rs.getString(16)));
            uniqueItem.setPoolItem(rs.getInt(17));
            // A null finishing method clears any value already on the item, so no stale method
            // stays set.
            long fmID = rs.getLong(18);
            if (!rs.wasNull()) {
                uniqueItem.setFinishingMethod(new FinishingMethod(fmID));
            }else{
                uniqueItem.setFinishingMethod(null);
            }
        } 
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets the replacementworkorder to null, for the unique item.
     * Also updates the systemuser.
     * 
     * @param trans
     * @param uniqueItemID unique item for which the replacementworkorder will be cleared (the link between the workorder of which the unique item will be taken out, and the unique item).
     * @return the corresponding workorder ID from which the item was taken off
     * @throws ServerArchipelException
     */
    public long clearReplacementWorkOrder(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long prevWorkOrderID = -1;
        try{
            con = trans.getConnection();
            // The replacement line is read before any update, because the updates below would wipe
            // the value this method returns.
            String sqlStatement = "SELECT REPLACEMENTWORKORDERLINE_ID FROM UNIQUEITEMNONPOOL " + "where UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            // There is nothing to clear when there is no non-pool row or the link is already null;
            // the method returns -1 and changes nothing.
            if (rs.next()) {
                // This value comes from REPLACEMENTWORKORDERLINE_ID, so the returned ID is a work
                // order line ID, not the UNIQUEITEM.REPLACEMENTWORKORDER_ID cleared below.
                prevWorkOrderID = rs.getLong(1);
                if (rs.wasNull()) {
                    return -1;
                }
            } else {
                return -1;
            }
            sqlStatement = "UPDATE UNIQUEITEMNONPOOL SET REPLACEMENTWORKORDERLINE_ID = NULL, " + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
            // The query statement is closed before it is replaced; rs stays open until the finally
            // block closes it with the last statement.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, uniqueItemID);
            stmt.executeUpdate();
            // Both tables are cleared in the same transaction, so the non-pool line link and the
            // item's work order link change together or the caller rolls both back.
            sqlStatement = "UPDATE UNIQUEITEM SET REPLACEMENTWORKORDER_ID = NULL, " + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, uniqueItemID);
            stmt.executeUpdate();
            return prevWorkOrderID;
        } catch (Exception ex){
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only after the handler returns without throwing; -1 then means nothing
        // was cleared.
        return -1;
    }

    /**
     * Clears the Planned Delivery Date
     * @param trans
     * @param uniqueItemID id of unique item
     */
    public void clearPlannedDeliveryDate(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        long prevWorkOrderID = -1;
        try {
            con = trans.getConnection();
            // The system user and timestamp are set with the cleared date so the change is
            // recorded against the current user.
            String sqlStatement = "UPDATE UNIQUEITEM SET planneddeliverydate = NULL, "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public String getStringSequenceNextVal(Transaction trans, String seqName) throws Exception {
        Connection conn = null;
        try {
            conn = trans.getConnection();
            return getStringSequenceNextVal(conn, seqName);
        } catch (SQLException e) {
            // A missing sequence gets a localized message from ServerMessages_Res; other SQL
            // errors go to the generic handler.
            if (e.getErrorCode() == ExceptionHandlerServer.SEQ_NOT_FOUND) {
                ExceptionHandlerServer.handle(e, "",
                        getResourceBundle("ServerMessages_Res").getString("msgError_SEQ_NOT_FOUND"), true, true,
                        getSession(), null);
            } else {
                ExceptionHandlerServer.handle(e);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        // An empty string is returned only when the handler did not throw.
        return "";
    }

    public String getStringSequenceNextVal(Connection conn, String seqName) throws SQLException {
        // The numeric next value is turned into its decimal string, for example 42 becomes "42".
        return super.getSequenceNextVal(conn, seqName) + "";
    }

    public void loadInfoForIssue(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID, QUALITYGRADE.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect(
                            "UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID", "QUALITYGRADE", 
                            getSession().getCurrentLanguage().getID()+"") + ", "
                    + "QUALITYGRADE.PRIORITY, UNIQUEITEMFIXEDINFO.TEMPORARYID, UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID, "
                    + " PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, "
                    + " STOCKROOMLOCATION.STOCKROOM_ID, STOCKROOM.CODE, "
                    + " UNIQUEITEMFIXEDINFO.FIRSTISSUEDATE, "
                    + " UNIQUEITEMFIXEDINFO.LASTISSUEDATE, "
                    + " UNIQUEITEMFIXEDINFO.NUMBEROFISSUES, "
                    + " UNIQUEITEMFIXEDINFO.DAYSINCIRCPREVISSUE, "
                    + " UNIQUEITEMFIXEDINFO.DAYSINSTOCKPREVIOUS, "
                    + " UNIQUEITEMFIXEDINFO.LASTONSTOCKDATE, UNIQUEITEMFIXEDINFO.HISTREPLACEMENTPRICEFIRSTISSUE, UNIQUEITEMFIXEDINFO.HISTREPLACEMENTPRICELASTISSUE "
                    + "from UNIQUEITEMFIXEDINFO " 
                    + " LEFT OUTER JOIN STOCKROOMLOCATION ON (STOCKROOMLOCATION.STOCKROOMLOCATION_ID = UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID) "
                    + " LEFT OUTER JOIN STOCKROOM ON (STOCKROOM.STOCKROOM_ID = STOCKROOMLOCATION.STOCKROOM_ID) "
                    + "     left outer join QUALITYGRADE on UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "
                    + ",  UNIQUEITEM, PRODUCT " 
                    + getCFsDescription("PRODUCT.PRODUCT_ID", "PRODUCT")
                    + "where UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = ? AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID AND "
                    + "UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
           // Only the first placeholder is the language ID, which binds the description
           // sub-select; the item ID is the second placeholder because it comes after that
           // sub-select in the text.
           stmt = con.prepareStatement(sqlStatement);
           // The language ID picks which description the sub-select returns, so quality grade text
           // is in the session's current language.
           stmt.setLong(1, getSession().getCurrentLanguage().getID());
           stmt.setLong(2, uniqueItem.getID());
           rs = stmt.executeQuery();
           if (!rs.next()){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
           } else{
               uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
               // getLong returns 0 for SQL NULL, so wasNull decides whether a quality grade
               // exists; ID 0 must not be taken as a real grade.
               long qualityGradeID = rs.getLong(1);
               QualityGrade qg = null;
               if (!rs.wasNull()) {
                    qg = new QualityGrade(qualityGradeID);
                    qg.setCode(rs.getString(2));
                    qg.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(3)));
                    qg.setPriority(rs.getInt(4));
               }
               uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qg);
               // A null TEMPORARYID throws here, unlike the other nullable columns, which are
               // checked with wasNull; the exception is passed to ExceptionHandlerServer.handle.
               uniqueItem.getUniqueItemFixedInfo().setTemporaryID(rs.getString(5).equals("Y"));
               long stockroomID = rs.getLong(6);
               if (rs.wasNull()) uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
               else uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(stockroomID)); 
               // This fills the product already on the item and does not replace it, so the item
               // must carry a Product before the call.
               uniqueItem.getProduct().setCode(rs.getString(7));
               uniqueItem.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(8)));
               // Stock room columns 9 and 10 are read only when a location exists; without one the
               // outer joins leave them null and a StockRoom with ID 0 would be built.
               if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
                   uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(9)));
                   uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().setCode(rs.getString(10));
               }
               uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(11));
               uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(12));
               uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(rs.getInt(13));
               uniqueItem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(14));
               uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(rs.getInt(15));
               uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(rs.getDate(16));
               uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(rs.getDouble(17));
               uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(rs.getDouble(18));
           }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
