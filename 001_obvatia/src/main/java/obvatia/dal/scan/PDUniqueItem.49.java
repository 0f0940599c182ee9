package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStay;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    
    private IPDStay pdStay;
    
    @Override
    public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(Transaction trans, String IDCode, long packingNoteId, boolean forORPack) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        DTOUniqueItemForUndoOutScan dto = null;
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The select list and the WHERE clause both change with forORPack, so the parameter
            // bindings and column reads below have to change with them.
            String sqlStatement = "select ui.uniqueitem_id,  \n"
                    + "       ui.primaryid,\n"
                    + (forORPack ? "       ui.expirationdate, \n"
                            + "       (select sr.chargenumber from uniqueorpacksterile uorp, sterilizationrun sr where\n"
                            + "             ui.uniqueitem_id=uorp.uniqueitem_id\n"
                            + "             and uorp.sterilizationrun_id=sr.sterilizationrun_id) batchnumber,\n" : "")
                    + "       ui.product_id,\n"
                    + "       p.code, \n"
                    + getCFsDescriptionSubSelect("p.product_id", "product", String.valueOf("?")) + ", "
                    + "       pnl.packingnoteline_id\n"
                    + "  from uniqueitem      ui,\n"
                    + "       product         p,\n"
                    + "       deliveryscan    ds,\n"
                    + "       packingnote     pn,\n"
                    + "       packingnoteline pnl\n"
                    + " where pnl.product_id = p.product_id\n"
                    + "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n"
                    + "   and ds.packingnote_id = pnl.packingnote_id\n"
                    + "   and pnl.packingnote_id = pn.packingnote_id\n"
                    + "   and ds.product_link_id=pnl.product_id\n"
                    + "   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n"
                    + "   and ds.finishingmethod_id=pnl.finishingmethod_id     \n"
                    + "   and p.product_id = ui.product_id     \n"
                    + (forORPack ? "   and ui.poolitem = ? \n" + "    and p.packtype = ? \n" : "   and (ui.poolitem = ? or ui.poolitem = ?) \n" + "   and (p.packtype = ? or p.packtype = ?) \n")
                    + "   and pn.packingnote_id = ? "
                    + "   and ui.primaryid = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, languageID);
            // The bind order must follow the placeholder order in the SQL: language ID for the
            // description sub-select first, then the poolitem and packtype values, then the
            // packing note and primary ID.
            if (forORPack) {
                // For OR packs one poolitem value and one packtype value are bound; otherwise each
                // filter accepts either of two values, so four are bound.
                stmt.setLong(index++, 3L);
                stmt.setLong(index++, 2L);
            } else {
                stmt.setLong(index++, 1);
                stmt.setLong(index++, 2L);
                stmt.setLong(index++, 0);
                stmt.setLong(index++, 3L);
            }
            stmt.setLong(index++, packingNoteId);
            stmt.setString(index++, IDCode);
            rs = stmt.executeQuery();
            // Only the first matching row is used. When nothing matches, dto stays null and null
            // is returned.
            if (rs.next()) {
                // The column reads depend on forORPack just like the select list does; the
                // expiration date and batch number columns sit between primaryid and product_id
                // only when it is true.
                index = 1;
                dto = new DTOUniqueItemForUndoOutScan(rs.getLong(index++));
                dto.setUiPrimaryID(rs.getString(index++));
                if (forORPack) {
                    dto.setExpirationDate(rs.getDate(index++));
                    dto.setBatchNumber(rs.getString(index++));
                }
                dto.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                DTONumber packingNoteLine = new DTONumber(rs.getLong(index++), packingNoteId);
                dto.setPackingNoteLine(packingNoteLine);
            }
        } catch (Exception e) {
            // Errors are passed to the handler; if it does not throw, the method returns whatever
            // dto holds at that point.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dto;
    }

    @Override
    public void updateStayStatus(Transaction trans, long ui_id) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            con = trans.getConnection();
            String sqlStatement = "UPDATE uniqueitem SET prevstay_id = stay_id, stay_id = ?, StayChangeDate = ?, LastScanDate = ? WHERE uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            // The new stay comes from pdStay; the old stay_id moves to prevstay_id in the same
            // statement, so SET evaluates stay_id before it is overwritten.
            stmt.setLong(1, pdStay.getStayID(trans, 1, 30));
            stmt.setTimestamp(2, sysDate);
            stmt.setTimestamp(3, sysDate);
            stmt.setLong(4, ui_id);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // The commit runs in finally, so it happens even when the update failed and the
            // handler returned.
            try {
                DbUtils.close(stmt);
                trans.commit();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean isAtCustomer(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = trans.getConnection();
            String sqlStatement = "select ui.uniqueitem_id\n"
                    + "  from uniqueitem ui, stay s\n"
                    + " where ui.uniqueitem_id = ?\n"
                    + "   and s.stay_id = ui.stay_id\n"
                    + "   and s.staynr = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            stmt.setInt(2, 20); // staynr 20 = at customer
            rs = stmt.executeQuery();
            // Any row at all means the item's current stay has staynr 20.
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public void loadSizeDescription(Transaction trans, UniqueItem ui) throws ServerArchipelException {
        Connection con = trans.getConnection();
        try {
            // The description is loaded for the current session language and locale and added
            // under the key 'X'.
            String description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", ui.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
            ui.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public void updateQtyToBeReturnedReplacementForUniqueItemWearerInventory(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException {

        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;

        try {

            // flagID is final and assigned once; if no auto flag exists, the method returns before
            // touching any inventory.
            final long flagID;

            try {
                // The plant ID falls back to -1 when there is no session, business unit or plant.
                Flag flag = AppServer.getInstance().getAutoFlag(transaction, 4, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1L));

                if (flag == null) {
                    return;
                } else {
                    flagID = flag.getID();
                }

            } catch (Exception exception) {
                // A failure to find the flag is only logged and ends the method without a commit,
                // so the caller's flow continues.
                ExceptionHandlerServer.handleWithLogOnly(exception, "An error has occurred while trying to obtain automatic flag for replacement!");
                return;
            }

            // Only non-pool unique items have a wearer inventory to recount; for any other item
            // the method just commits.
            if (uniqueItem instanceof UniqueItemNonPool) {

                // The stored quantity is compared with the number of flagged unique items plus
                // flagged non-unique items for the same wearer inventory.
                String querySelect = "select wi.qtytobereturnedreplacement, \n"
                        + " (select count(b.startdate)\n"
                        + "          from uniqueitemnonpool a, uniqueitemflag b\n"
                        + "         where a.wearerinventory_id = wi.wearerinventory_id\n"
                        + "           and a.uniqueitem_id = b.uniqueitem_id\n"
                        + "           and b.flag_id = ?),  "
                        + "(select count(a.flagstartdate)\n"
                        + "          from nonuniqueitem a\n"
                        + "         where a.wearerinventory_id = wi.wearerinventory_id\n"
                        + "           and a.flag_id = ?),\n "
                        + "wi.wearerinventory_id\n "
                        + "from uniqueitemnonpool uinp, wearerinventory wi\n "
                        + "where wi.wearerinventory_id = uinp.wearerinventory_id\n "
                        + "and uinp.uniqueitem_id = ?";

                selectStatement = transaction.getConnection().prepareStatement(querySelect);
                selectStatement.setLong(1, flagID);
                selectStatement.setLong(2, flagID);
                selectStatement.setLong(3, uniqueItem.getID());

                ResultSet rs = selectStatement.executeQuery();

                if (rs.next()) {

                    int qtyToBeReturnedReplacement = rs.getInt(1);
                    int count1 = rs.getInt(2);
                    int count2 = rs.getInt(3);
                    long wearerInventoryId = rs.getLong(4);

                    // The inventory is written only when the stored count differs. For example,
                    // stored 3 with 2 flagged unique and 0 flagged non-unique items becomes 2.
                    if (qtyToBeReturnedReplacement != (count1 + count2)) {

                        String queryUpdate = "update wearerinventory wi\n"
                                + " set wi.qtytobereturnedreplacement = ?\n"
                                + " where wi.wearerinventory_id = ?";

                        updateStatement = transaction.getConnection().prepareStatement(queryUpdate);
                        updateStatement.setInt(1, (count1 + count2));
                        updateStatement.setLong(2, wearerInventoryId);
                        updateStatement.executeUpdate();

                        updateStatement.close();
                        updateStatement = null;
                    }
                }
            }

            if (selectStatement != null) {
                selectStatement.close();
                selectStatement = null;
            }

            // The commit is reached only on the success path; the catch below only closes
            // statements and reports the error.
            transaction.commit();

        } catch (ServerArchipelException | SQLException exception) {
            try {

                if (selectStatement != null && !selectStatement.isClosed()) {
                    selectStatement.close();
                }

                if (updateStatement != null && !updateStatement.isClosed()) {
                    updateStatement.close();
                }

            } catch (Exception exception2) {
                ExceptionHandlerServer.handle(exception2);
            }

            ExceptionHandlerServer.handle(exception);
        }
    }

    @Override
    public boolean isPoolItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = trans.getConnection();
            String sqlStatement = "select ui.poolitem\n"
                    + "  from uniqueitem ui \n"
                    + " where ui.uniqueitem_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only a poolitem value of 1 counts as a pool item; any other value, or a missing
                // row, yields false.
                if (rs.getInt(1) == 1) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    
    @Override
    public boolean isValidForStockTransfer(Transaction trans, long puchaseOrderId, String ui) throws ServerArchipelException {
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            con = trans.getConnection();
            
            // The outer join (+) on SECONDARYUNIQUEITEM keeps items that have no secondary ID, so
            // the code can match on either the primary or the secondary ID.
            String sqlStatement = "SELECT UI.PRIMARYID, SUI.SECONDARYID\n"
                + "  FROM STOCKTRANSFERHEADER     STH,\n"
                + "       STOCKTRANSFERLINE       STL,\n"
                + "       STOCKTRANSFERUNIQUEITEM STUI,\n"
                + "       UNIQUEITEM              UI,\n"
                + "       SECONDARYUNIQUEITEM     SUI,\n"
                + "       PURCHASEORDERHEADER     POH\n"
                + " WHERE STH.STOCKTRANSFERHEADER_ID = STL.STOCKTRANSFERHEADER_ID\n"
                + "   AND STL.STOCKTRANSFERLINE_ID = STUI.STOCKTRANSFERLINE_ID\n"
                + "   AND STUI.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
                + "   AND STH.INTERNALPURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID\n"
                + "   AND SUI.UNIQUEITEM_ID (+)= UI.UNIQUEITEM_ID\n"
                + "   AND POH.PURCHASEORDERHEADER_ID = ?\n"
                + "   AND (UI.PRIMARYID = ? OR SUI.SECONDARYID = ? )";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, puchaseOrderId);
            stmt.setString(2, ui);
            stmt.setString(3, ui);
            rs = stmt.executeQuery();
            
            // Any single matching row is enough to make the item valid.
            if (rs.next()) {
                return true;
            }
            
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    private String getSqlScansOutPool(boolean hasInternalCalc, long processingPlantDepartmentID, long internalPlantDepartmentID, int plantDepartmentSelection) {
        StringBuilder sql = new StringBuilder("");
        // The derived table DS3 combines scans without a packing note or wearer employment with
        // scans whose packing note matches the origin, status and delivery date bound at
        // execution.
        sql.append("  select count(distinct DS3.UNIQUEITEM_LINK_ID)\n"
                + "   from (select *\n"
                + "           from DELIVERYSCAN DS1\n"
                + "          where nvl(DS1.PACKINGNOTE_ID, 0) = 0 AND nvl(DS1.WEAREREMPLOYMENT_LINK_ID, 0) = 0\n"
                + "         union all\n"
                + "         select *\n"
                + "           from DELIVERYSCAN DS2\n"
                + "          where nvl(DS2.WEAREREMPLOYMENT_LINK_ID, 0) = 0 AND nvl(DS2.PACKINGNOTE_ID, 0) in\n"
                + "                (select PN2.PACKINGNOTE_ID\n"
                + "                   from PACKINGNOTE PN2\n"
                + "                  where PN2.ORIGIN = 2\n"
                + "                    and PN2.STATUS_ID = ?\n"
                + "                    and PN2.DELIVERYDATE = ?\n"
                + " )       ) DS3\n");
        StringBuilder sqlWhere = new StringBuilder("");
        // The aliases DELP and DIP must be declared in the FROM clause that the caller appends
        // between the two builders; this WHERE clause only joins to them.
        sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID = DELP.DELIVERYPOINT_ID \n"
                + "    and DS3.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID \n"
                + "    and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");
        sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");
        
        sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n");
        sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");
        // The extra placeholder exists only when hasInternalCalc is true, so the caller must bind
        // one more value in that case.
        if (hasInternalCalc) {
            sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
        }
        sql.append(sqlWhere);
        
        return sql.toString();
    }
    
    @Override
    public String getBusinessUnitInformationForUniqueItem(Transaction trans, String IDCode) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        
        // The query checks both the primary and the secondary ID, so one code can match rows in
        // both tables.
        final String query = " SELECT bu.code, bu.description\n"
                + "   FROM uniqueitem ui, businessunit bu\n"
                + "  WHERE ui.primaryid = ?\n"
                + "    AND bu.businessunit_id = ui.businessunit_id\n"
                + " UNION ALL\n"
                + " SELECT bu.code, bu.description\n"
                + "   FROM secondaryuniqueitem sui, businessunit bu\n"
                + "  WHERE sui.secondaryid = ?\n"
                + "    AND bu.businessunit_id = sui.businessunit_id";
        
        try {
            conn = trans.getConnection();
            // A scrollable result set is needed so that last() and getRow() can count the matching
            // rows.
            stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int index = 1;
            stmt.setString(index++, IDCode);
            stmt.setString(index++, IDCode);
            rs = stmt.executeQuery();
            // With more than one row the result is the localized "multiple" marker. With exactly
            // one row it is "code | description", and with no rows it stays null.
            if (rs.last()) {
                if (rs.getRow() > 1) {
                    result = "<" + getResourceBundle().getString("Multiple").toLowerCase() + ">";
                } else {
                    index = 1;
                    result = rs.getString(index++) + " | " + rs.getString(index++);
                }
            }
        } catch (SQLException sqlException) {
            // SQL errors are only logged, so a failure looks to the caller the same as no match.
            ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    @Override
    public void processScanforHolidayLogisticsPLSQLInscan(Transaction trans, UniqueItemRoute uirFromScan, int transactiontp, UniqueItem ui, boolean scanByRoute, int ssDetermination) throws SQLException {
        Connection conn = trans.getConnection();
        CallableStatement stmt = null;
        
        try {
            // The placeholders must match the procedure's signature one to one: 13 inputs, two
            // VARCHAR outputs, a null date, five route outputs and ssDetermination, 22 in total.
            stmt = conn.prepareCall("{call Pack_Sort_noCommit.processinscan_ReturnUIR(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setInt(idx++, transactiontp);
            stmt.setString(idx++, ui.getPrimaryID());
            stmt.setInt(idx++, ui.getPoolItem());
            stmt.setString(idx++, ui.getSecondaryID());
            stmt.setLong(idx++, ui.getBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, ui.getBusinessUnit().getID());
            stmt.setLong(idx++, ui.getID());
            stmt.setString(idx++, getSession().getWorkstation().getCode());
            stmt.setString(idx++, "I");
            stmt.setString(idx++, scanByRoute ? "Y" : "N");
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setInt(idx++, 0);
            stmt.registerOutParameter(idx++, Types.VARCHAR);
            stmt.registerOutParameter(idx++, Types.VARCHAR);
            stmt.setNull(idx++, Types.DATE);
            // route results are read back from here on
            int paramOut = idx;
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.DATE);
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.DATE);
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.setInt(idx++, ssDetermination);

            stmt.execute();

            // The out parameters are read in the order they were registered, starting at paramOut;
            // adding or moving a parameter before this point shifts every read below.
            uirFromScan.setLastInRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setLastInDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setPlannedOutDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRS(new RouteStop(stmt.getLong(paramOut++)));
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void processScanforHolidayLogisticsPLSQLOutscan(Transaction trans, UniqueItemRoute uirFromScan, int transactiontp, UniqueItem ui, boolean scanByRoute, int ssDetermination) throws SQLException {
        Connection conn = trans.getConnection();
        CallableStatement stmt = null;

        int idx = 1;
        try {
            // The outscan call takes 25 placeholders. Unlike the inscan call it passes no pool
            // item flag, but does pass the workstation ID, an extra NUMERIC output and two more
            // route outputs.
            stmt = conn.prepareCall("{call Pack_Sort_noCommit.processoutscan_ReturnUIR(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,? , ? )}");
            stmt.setInt(idx++, transactiontp);
            stmt.setString(idx++, ui.getPrimaryID());
            stmt.setString(idx++, ui.getSecondaryID());
            stmt.setLong(idx++, ui.getBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, ui.getBusinessUnit().getID());
            stmt.setLong(idx++, ui.getID());
            stmt.setLong(idx++, getSession().getWorkstation().getID());
            stmt.setString(idx++, getSession().getWorkstation().getCode());
            stmt.setString(idx++, "I");
            stmt.setString(idx++, scanByRoute ? "Y" : "N");
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setInt(idx++, 0);
            stmt.registerOutParameter(idx++, Types.VARCHAR);
            stmt.registerOutParameter(idx++, Types.VARCHAR);
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            // route results are read back from here on
            int paramOut = idx;
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.DATE);
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.DATE);
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.DATE);
            stmt.setInt(idx++, ssDetermination);
            
            stmt.execute();

            // The first five reads mirror the inscan variant; the last two, for the last out route
            // and date, exist only in the outscan call.
            uirFromScan.setLastInRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setLastInDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setPlannedOutDate(stmt.getDate(paramOut++));
            uirFromScan.setPlannedOutRS(new RouteStop(stmt.getLong(paramOut++)));

            uirFromScan.setLastOutRoute(new Route(stmt.getLong(paramOut++)));
            uirFromScan.setLastOutDate(stmt.getDate(paramOut++));

        } finally {
            DbUtils.close(stmt);
        }
    }

}
