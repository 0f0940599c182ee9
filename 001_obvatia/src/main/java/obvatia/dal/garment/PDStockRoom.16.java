package obvatia.dal.garment;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Repository;

/*
 * Database operations for stock rooms, their printing-sticker settings,
 * pick-list lookups and purchase-requisition locking.
 */
@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

    private IPDDialogs pdDialogs;

    @Override
    public void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtPrintingReceptionStickers = null;
        ResultSet rs = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            String sqlStockroomPrintingStickers = "INSERT INTO STOCKROOMPRINTINGSTICKERS"
                                                + "(PRINTINGRECEPTIONSTICKERS_ID, STOCKROOM_ID, AUTOPRINT, SYSTEMUSER_ID, TIMESTAMP)"
                                                + " VALUES(?, ?, 'N', ?, ?)";
            String sqlPRS = "SELECT PRS.PRINTINGRECEPTIONSTICKERS_ID\n"
                          + "  FROM PRINTINGRECEPTIONSTICKERS PRS\n"
                          + " WHERE PRS.NEW = ?";
            stmtPrintingReceptionStickers = con.prepareStatement(sqlPRS);
            stmtPrintingReceptionStickers.setString(1, (isNew) ? "Y" : "N");
            rs = stmtPrintingReceptionStickers.executeQuery();
            ArrayList printingReceptionStickers = new ArrayList();
            while (rs.next()) {
                printingReceptionStickers.add(Long.valueOf(rs.getLong(1)));
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (stmtPrintingReceptionStickers != null) {
                stmtPrintingReceptionStickers.close();
                stmtPrintingReceptionStickers = null;
            }
            stmt = con.prepareStatement(sqlStockroomPrintingStickers);
            for (int i = 0; i < printingReceptionStickers.size(); ++i) {
                stmt.setLong(1, ((Long)printingReceptionStickers.get(i)).longValue());
                stmt.setLong(2, stockRoomID);
                stmt.setLong(3, trans.getSysUserID());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                try {
                    stmt.execute();
                    // Each insert is committed on its own, so a duplicate on one sticker rolls
                    // back only that row. The rows already committed and the remaining stickers
                    // still go in.
                    trans.commit();
                } catch (SQLException sqle) {
                    // A duplicate means the stockroom already has this sticker setting, so calling
                    // this again for the same stockroom is harmless. Any other SQL error aborts
                    // the loop.
                    if (sqle.getErrorCode() ==
                        ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                        sqle.getErrorCode() ==
                        ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                        trans.rollback();
                        // ignore
                    } else {
                        throw sqle;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtPrintingReceptionStickers != null)
                    stmtPrintingReceptionStickers.close();
                TransactionManager.getInstance().releaseTransaction(trans);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


    //Updates the rows inserted by fillTable(...)
    @Override
    public void updateStockLabels(ArrayList stockLabels) throws ServerArchipelException {
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            String sqlStockroomPrintingStickers = "update stockroomprintingstickers spr\n"
                                                + "   set spr.autoprint = ?, systemuser_id = ?, timestamp = ?\n"
                                                + " where spr.printingreceptionstickers_id =\n"
                                                + "       (select prs.printingreceptionstickers_id\n"
                                                + "          from printingreceptionstickers prs\n"
                                                + "         where prs.dialog_id = ?\n"
                                                + "           and prs.new = ?\n"
                                                + "           and prs.typeofmerchandise = ?)\n"
                                                + " and spr.stockroom_id = ?";
            stmt = con.prepareStatement(sqlStockroomPrintingStickers);
            for (Iterator it = stockLabels.iterator(); it.hasNext();) {
                StockLabels stockLabel = (StockLabels) it.next();
                // Each StockLabels entry becomes four updates, one per type of merchandise 1 to 4.
                // Here 3 takes the sales flag and 4 takes the emblems flag.
                // getAutoPrintPerStockroom reads 3 as emblems and 4 as sales, so the two mappings
                // must be kept in step.
                for (int i = 1; i <= 4; ++i) {
                    switch (i) {
                    case 1:
                        stmt.setString(1, (stockLabel.isGeneral()) ? "Y" : "N");
                        stmt.setInt(6, 1);
                        break;
                    case 2:
                        stmt.setString(1, (stockLabel.isGarments()) ? "Y" : "N");
                        stmt.setInt(6, 2);
                        break;
                    case 3:
                        stmt.setString(1, (stockLabel.isSales()) ? "Y" : "N");
                        stmt.setInt(6, 3);
                        break;
                    case 4:
                        stmt.setString(1, (stockLabel.isEmblems()) ? "Y" : "N");
                        stmt.setInt(6, 4);
                        break;
                    }
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(
                        System.currentTimeMillis()));
                    // The label's ID is bound as the dialog_id of the subquery. The subquery must
                    // return at most one sticker row, or the update fails.
                    stmt.setLong(4, stockLabel.getID());
                    stmt.setString(5, (stockLabel.isNew()) ? "Y" : "N");
                    stmt.setLong(7, stockLabel.getStockRoomID());
                    stmt.execute();
                }
            }
            // All updates for all labels are committed together, so on failure none of them apply.
            try {
                trans.commit();
            } catch (Exception ex) {
                trans.rollback();
                throw ex;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
                TransactionManager.getInstance().releaseTransaction(trans);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public boolean isAutoPrintStockReceptionSticker(
        Transaction trans, long stockRoomID, String dialogCode,
        int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n"
                                + "  from printingreceptionstickers prs, stockroomprintingstickers sps\n"
                                + " where prs.printingreceptionstickers_id = sps.printingreceptionstickers_id\n"
                                + "   and sps.stockroom_id = ?\n"
                                + "   and prs.dialog_id = ?\n"
                                + "   and prs.typeofmerchandise = ?\n"
                                + "   and prs.new = ?\n"
                                + "   and sps.autoprint = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stockRoomID);
            long dialogID = pdDialogs.getDialogID(trans, dialogCode);
            stmt.setLong(idx++, dialogID);
            stmt.setInt(idx++, typeOfMerchandise);
            stmt.setString(idx++, (isGradeNew) ? "Y" : "N");
            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public long getPlantForStockroom(Transaction trans, long stockroomID) throws ServerArchipelException {
        long plantID = -1L;
        String sqlString = " SELECT BU.PLANT_ID FROM STOCKROOM S, BUSINESSUNIT BU WHERE S.MANAGEDBYBU_ID=BU.BUSINESSUNIT_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("S.STOCKROOM_ID", 1, Long.valueOf(stockroomID), 9);
        // Returns -1 when the stockroom has no plant or is not found.
        plantID = ABSUtil.toInt(this.selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
        return plantID;
    }

    //Only the supplier and the product are checked, not the packing method.
    @Override
    public boolean supplierProductDefined(Transaction trans, long supplierID, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select 1"
                +" from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE  "
                +" SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
                +"      and SUPPLIERPRODUCT.ACTIVE = 'Y' "
                +"\t\t\t\t\t    and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? "
                +"  and SUPPLIERPRODUCT.SUPPLIER_ID = ?          ");
            stmt.setLong(1, productID);
            stmt.setLong(2, supplierID);
            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public ArrayList<StockLabels> getAutoPrintPerStockroom(
        Transaction trans, long stockRoomID, String dialogCode) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select prs.TYPEOFMERCHANDISE, sps.autoprint, prs.NEW"
                                + "   from printingreceptionstickers prs, stockroomprintingstickers sps"
                                + "   where prs.printingreceptionstickers_id = sps.printingreceptionstickers_id"
                                + "   and sps.stockroom_id = ?"
                                + "   and prs.dialog_id = ?"
                                + "   order by prs.NEW DESC ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stockRoomID);
            long dialogID = pdDialogs.getDialogID(trans, dialogCode);
            stmt.setLong(idx++, dialogID);
            rs = stmt.executeQuery();
            al = new ArrayList(2);
            StockLabels stockLabels = new StockLabels();
            while (rs.next()) {
                //If the first row is new "N", then just add a new empty list
                //row since we want add a row for new "Y" and one for new "N"
                if (al.size() == 0 && !rs.getString(3).equals("Y")) {
                    al.add(stockLabels);
                    stockLabels = new StockLabels();
                }
                boolean autoPrint = rs.getString(2).equals("Y");
                switch (rs.getInt(1)) {
                case 1:
                    stockLabels.setGeneral(autoPrint);
                    break;
                case 2:
                    stockLabels.setGarments(autoPrint);
                    break;
                case 3:
                    stockLabels.setEmblems(autoPrint);
                    break;
                case 4:
                    stockLabels.setSales(autoPrint);
                    break;
                }
                // All rows are gathered into one StockLabels object. If both 'Y' and 'N' rows
                // exist, a single entry ends up holding both flags, and its new flag is whatever
                // the last row sets.
                stockLabels.setNew(rs.getString(3).equals("Y"));
            }
            // With no rows, the list holds one empty StockLabels. If an error occurs before the
            // list is created, null is returned.
            al.add(stockLabels);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getStockRoomAreaCodes(Transaction trans, long stockRoomID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList areas = new ArrayList();
        try {
            String sqlStatement = "select distinct srl.areacode"
                                + " from stockroomlocation srl"
                                + " where srl.stockroom_id = ?"
                                + " order by srl.areacode";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String code = rs.getString(1);
                // Null area codes are left out, so the list holds only real codes, in sorted
                // order.
                if (code != null)
                    areas.add(code);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return areas;
    }

    public long getDefaultStockRoomIDForPickListForPlant(Transaction trans, long plantID, long mobileDeviceID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtWork = null;
        PreparedStatement stmtStock = null;
        ResultSet rsWork = null;
        ResultSet rsStock = null;
        try {
            String sqlStatement = "select ws.stockroom_id\n"
                                + "  from mobiledevice md, workstation ws\n"
                                + " where ws.plant_id = md.plant_id\n"
                                + "   and ws.workstation_id = md.packingassistantworkstation_id\n"
                                + "   and md.plant_id = ?\n"
                                + "   and md.mobiledevice_id = ?\n"
                                + "  and ws.stockroom_id is not null";
            stmtWork = con.prepareStatement(sqlStatement);
            stmtWork.setLong(1, plantID);
            stmtWork.setLong(2, mobileDeviceID);
            rsWork = stmtWork.executeQuery();
            // A stockroom on the mobile device's packing-assistant workstation takes priority. The
            // plant-wide default is only used when there is none.
            if (rsWork.next()) {
                return rsWork.getLong(1);
            } else {
                // The fallback picks the business unit with the lowest code among those in the
                // plant whose stockrooms register picking from stock. From it, the servicing
                // stockroom with the lowest priority is taken. Ties return an arbitrary first row.
                sqlStatement = "select ssb.stockroom_id\n"
                             + "  from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + " where s.managedbybu_id = b.businessunit_id\n"
                             + "   and ssb.businessunit_id = b.businessunit_id\n"
                             + "   and ssb.stockroom_id = s.stockroom_id\n"
                             + "   and s.registerpickingfromstock = 'Y'\n"
                             + "   and b.plant_id = ?\n"
                             + "   and b.code =\n"
                             + "       (select min(b.code)\n"
                             + "          from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + "         where s.managedbybu_id = b.businessunit_id\n"
                             + "           and ssb.businessunit_id = b.businessunit_id\n"
                             + "           and ssb.stockroom_id = s.stockroom_id\n"
                             + "           and s.registerpickingfromstock = 'Y'\n"
                             + "           and b.plant_id = ?)\n"
                             + "   and ssb.priority =\n"
                             + "       (select min(ssb.priority)\n"
                             + "          from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + "         where s.managedbybu_id = b.businessunit_id\n"
                             + "           and ssb.businessunit_id = b.businessunit_id\n"
                             + "           and ssb.stockroom_id = s.stockroom_id\n"
                             + "           and s.registerpickingfromstock = 'Y'\n"
                             + "           and b.plant_id = ?\n"
                             + "           and b.code =\n"
                             + "               (select min(b.code)\n"
                             + "                  from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + "                 where s.managedbybu_id = b.businessunit_id\n"
                             + "                   and ssb.businessunit_id = b.businessunit_id\n"
                             + "                   and ssb.stockroom_id = s.stockroom_id\n"
                             + "                   and s.registerpickingfromstock = 'Y'\n"
                             + "                   and b.plant_id = ?))";
                stmtStock = con.prepareStatement(sqlStatement);
                stmtStock.setLong(1, plantID);
                stmtStock.setLong(2, plantID);
                stmtStock.setLong(3, plantID);
                stmtStock.setLong(4, plantID);
                rsStock = stmtStock.executeQuery();
                if (rsStock.next())
                    return rsStock.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsWork != null)
                    rsWork.close();
                if (stmtWork != null)
                    stmtWork.close();
                if (rsStock != null)
                    rsStock.close();
                if (stmtStock != null)
                    stmtStock.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // -1 means no stockroom was found, or an error was handled without being rethrown.
        return -1L;
    }

    public ArrayList getStockRoomsForPickListForPlant(Transaction trans, long plantID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stocks = new ArrayList();
        try {
            String sqlStatement = " select s.stockroom_id, s.code, s.name, s.createpicklistperarea\n"
                                + "   from businessunit b, stockroom s\n"
                                + "  where s.managedbybu_id = b.businessunit_id\n"
                                + "    and s.registerpickingfromstock = 'Y'\n"
                                + "    and b.plant_id = ?\n"
                                + "  order by s.code";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            int index = 1;
            StockRoom stock = null;
            while (rs.next()) {
                index = 1;
                stock = new StockRoom(rs.getLong(index++));
                stock.setCode(rs.getString(index++));
                stock.setName(rs.getString(index++));
                // The createpicklistperarea column is read as an int, not as a Y/N flag.
                stock.setCreatePickListPerArea(rs.getInt(index++));
                stocks.add(stock);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stocks;
    }

    @Override
    public Workstation getPRGenLockingWorkstation(Transaction trans, long stockRoomID, long workstationId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdateStockroom = null;
        ResultSet rs = null;
        // Stays 0 if no attempt finds the stockroom row.
        long lockingWsId = 0L;
        // This timer is never cancelled here. Its thread stays alive after the method returns
        // until the scheduled task has run.
        java.util.Timer timer = new java.util.Timer();
        final AtomicBoolean attemptLocking = new AtomicBoolean(true);
        try {
            int pReqLockingDelay = AppServer.getIntSettingValue("PREQLOCKINGDELAY");
            String sqlStatement = "select s.lockedforpurchreqgeneration_id from stockroom s where s.stockroom_id = ? for update";
            stmt = con.prepareStatement(sqlStatement);
            String sqlStatementUpdateStockroom = "update stockroom s set s.lockedforpurchreqgeneration_id = ? where s.stockroom_id = ?";
            stmtUpdateStockroom = con.prepareStatement(sqlStatementUpdateStockroom);
            stmt.setLong(1, stockRoomID);
            // stop retrying once the configured delay (in seconds) has passed
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                    attemptLocking.set(false);
                }
            }, pReqLockingDelay * 1000);
            // Retries until a lock is obtained or the timer clears the flag. If the select returns
            // no row, the loop only ends when the timer fires. When the time runs out while
            // another workstation holds the lock, the result is that other workstation's id, so
            // callers must compare it with their own.
            while (attemptLocking.get()) {
                rs = stmt.executeQuery();
                if (rs.next()) {
                    lockingWsId = rs.getLong(1);
                    // The stockroom is taken when the lock column is null or already holds this
                    // workstation, so a repeat call by the same workstation succeeds again.
                    // wasNull must be read right after getLong, because a null column reads back
                    // as 0.
                    if (rs.wasNull() || (lockingWsId == workstationId)) {
                        attemptLocking.set(false);
                        stmtUpdateStockroom.setLong(1, workstationId);
                        stmtUpdateStockroom.setLong(2, stockRoomID);
                        stmtUpdateStockroom.execute();
                        trans.commit();
                        lockingWsId = workstationId;
                    } else {
                        rs.close();
                        // Rolling back releases the row lock from "for update" so the holding
                        // workstation can clear its lock. Without it, the next pass would block on
                        // our own lock instead of seeing any change.
                        trans.rollback();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpdateStockroom);
        }
        return new Workstation(lockingWsId);
    }
}
