package obvatia.dal.scan;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.session.AppServer;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {




    @Override
    public void storeAllModificationsUpdateStock(Transaction trans, UniqueItem uniqueitem, ArrayList allModifications, long noOfExistingModifications) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtAdjustSQ = null;
        // The subquery is closed only at line 47, after the customer filter is appended, so the
        // placeholder count varies: ten with a related customer, nine without.
        String STOCK_QUANTITY = "update stockquantity set qtyunique = qtyunique + ?,  qtyuniquewithmodifications = qtyuniquewithmodifications + ?, systemuser_id = ?, timestamp = ?  where stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n" +
                "  from stockreservationpergrade srpg, stockdefinitionperitem sdi\n" +
                " where srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n" +
                "   and sdi.product_id = ?\n" +
                "   and sdi.sizedefinition_id = ?\n" +
                "   and sdi.stockroom_id = ?\n" +
                "   and sdi.customerowned = ?\n" +
                "   and srpg.qualitygrade_id = ? ";

            try {
            // This branch must match the bind at line 73/95/115; adding or removing the customer
            // placeholder in one place without the other shifts every later parameter index.
            if (uniqueitem.getRelatedCustomer() != null){
                STOCK_QUANTITY += " AND SDI.CUSTOMER_ID = ? ";
            }else {
                // Items with no related customer match stock definitions whose customer is null or
                // 0, both treated as "no customer".
                STOCK_QUANTITY += " and nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            STOCK_QUANTITY += ") and stockroomlocation_id = ? ";
            stmtAdjustSQ = con.prepareStatement(STOCK_QUANTITY);
            // Existing modification rows mean the item is currently counted in
            // qtyuniquewithmodifications rather than qtyunique.
            boolean qtyReflectedOnWithModifications = noOfExistingModifications > 0 ? true : false;
            boolean qtyShoulReflectOnWithModifications = false;
            if (allModifications != null) {
                for (Object modification : allModifications) {
                    // One modification that is not stock with standard size is enough to move the
                    // item to the with-modifications quantity; standard-size ones alone keep it in
                    // the normal quantity.
                    if (!((UniqueItemModification)modification).isStockWithStandardSize()) {
                        qtyShoulReflectOnWithModifications = true;
                        break;
                    }
                }                
            }
            // With no modifications left, the item can only belong to the normal quantity, so the
            // sole possible move is from with-modifications back to normal.
            if(allModifications == null || allModifications.size() < 1) {//only normal
                //if qty was reflected on modifications then remove from modifications and add to normal
                if (qtyReflectedOnWithModifications) {
                    // Without a stock room location or quality grade there is no stock quantity
                    // row to address, so the counters are left unchanged rather than failing.
                    if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null && uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        int index = 1;
                        // The two deltas always sum to zero: one unit moves between counters and
                        // the total stock for the row stays the same.
                        stmtAdjustSQ.setLong(index++, 1); //add to normal
                        stmtAdjustSQ.setLong(index++, -1); //remove from modifications
                        // The user comes from the session here, whereas storeAllModifications
                        // takes it from the transaction.
                        stmtAdjustSQ.setLong(index++, this.getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                        stmtAdjustSQ.setLong(index++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(index++, uniqueitem.getRelatedCustomer().getID());
                        }
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
                        stmtAdjustSQ.executeUpdate();
                    }
                }
            } else { //only modifications, both, none --> these all need to have -1 , +1 with modifications

                //if stock should reflect modifications AND did not reflect then add to modifications and remove from normal
                if (qtyShoulReflectOnWithModifications && !qtyReflectedOnWithModifications) {
                    if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null && uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        int index = 1;
                        stmtAdjustSQ.setLong(index++, -1); //to normal
                        stmtAdjustSQ.setLong(index++, 1); //to modifications
                        stmtAdjustSQ.setLong(index++, this.getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                        stmtAdjustSQ.setLong(index++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(index++, uniqueitem.getRelatedCustomer().getID());
                        }
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
                        stmtAdjustSQ.executeUpdate();
                    }
                }
                //if stock should NOT reflect modifications AND did reflect then add to normal and remove from modifications
                if (!qtyShoulReflectOnWithModifications && qtyReflectedOnWithModifications) {
                    if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null && uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null) {
                        int index = 1;
                        stmtAdjustSQ.setLong(index++, 1); //to normal
                        stmtAdjustSQ.setLong(index++, -1); //to modifications
                        stmtAdjustSQ.setLong(index++, this.getSession().getSysUserProfile().getID());
                        stmtAdjustSQ.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                        stmtAdjustSQ.setLong(index++, uniqueitem.getProduct().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getSizeDefinition().getID());
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
                        stmtAdjustSQ.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
                        if (uniqueitem.getRelatedCustomer() != null) {
                            stmtAdjustSQ.setLong(index++, uniqueitem.getRelatedCustomer().getID());
                        }
                        stmtAdjustSQ.setLong(index++, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
                        stmtAdjustSQ.executeUpdate();
                    }
                }
                //if stock should reflect modifications and did reflect then don't touch anything
                //if stock should NOT reflect modifications and did NOT reflect then don't touch anything
            }
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
            finally {
                // Close errors are swallowed so they cannot hide the original exception.
                try  { if (stmtAdjustSQ != null) stmtAdjustSQ.close(); }  catch (Exception e) { }
            }
    }

    /**
     * Replaces the item's whole modification set: all existing rows are deleted first, then the
     * given list is inserted, so an empty or null list leaves the item with no modifications.
     */
    private void storeAllModifications(Transaction trans, UniqueItem uniqueitem, ArrayList allModifications) throws ServerArchipelException {
        // One timestamp is shared by every inserted row so the set is stamped as a single change.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = trans.getConnection();
        long sysUserID = trans.getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;

        try {

            stmtCreate = con.prepareStatement("insert into UNIQUEITEMMODIFICATION (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
            stmtRemove = con.prepareStatement("delete from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?");
            stmtRemove.setLong(1, uniqueitem.getID());
            stmtRemove.executeUpdate();
            if (allModifications != null && allModifications.size() >= 1) {
                Iterator it = allModifications.iterator();
                while (it.hasNext()) {
                    UniqueItemModification uim = (UniqueItemModification) it.next();
                    // Null entries and modifications with ID -1 are skipped, so they are dropped
                    // from the stored set by the preceding delete.
                    if (uim == null || uim.getID() == -1) {
                        continue;
                    }
                    int index = 1;
                    stmtCreate.setLong(index++, uniqueitem.getID());
                    stmtCreate.setLong(index++, uim.getID());
                    // Sequence numbers are stored as given; no check is made here for duplicates
                    // within the list.
                    stmtCreate.setShort(index++, uim.getSequenceNumber());
                    stmtCreate.setLong(index++, sysUserID);
                    stmtCreate.setTimestamp(index++, sysDate);
                    stmtCreate.executeUpdate();
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        }
        finally {
            try  { if (stmtCreate != null) stmtCreate.close();
                if (stmtRemove != null) stmtRemove.close();
            }  catch (Exception e) { }
        }
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException {
        return getUniqueItemByIDCode(trans, businessUnitID, IDCode, false);
    }

    @Override
    public long getUniqueItemBUByIDCode(Transaction trans, String IDCode) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // DISTINCT collapses the case where the same code and business unit appear in both tables,
        // so that still counts as a single match.
        String strSQL = "SELECT DISTINCT K.A, K.B FROM \n" +
                "(\n" +
                "SELECT t1.primaryid as A, t1.businessunit_id as B\n" +
                "FROM uniqueitem t1\n" +
                "WHERE t1.primaryid=?\n" +
                "\n" +
                "UNION ALL\n" +
                "\n" +
                "SELECT t2.secondaryid as A, t2.businessunit_id as B\n" +
                "FROM secondaryuniqueitem t2\n" +
                "WHERE t2.secondaryid=?\n" +
                ") K";


        try {
            conn = trans.getConnection();

            stmt = conn.prepareStatement(strSQL);
            stmt.setString(1, IDCode);
            stmt.setString(2, IDCode);

            rs = stmt.executeQuery();

            // Only the first two rows are read; a second row is enough to report the code as
            // ambiguous.
            if (!rs.next()) {
                return -1;
            } else {
                long buID = rs.getLong(2);
                if (rs.next()) {
                    //mutliple rows found with provided ID code
                    return 0;
                }
                return buID;
            }
        } catch (SQLException e) {
            // The SQL error is only logged, so callers see -1 exactly as for a code that is not
            // found.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, false);
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return getUniqueItemByIDCode(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false);
    }

    @Override
    public UniqueItem getUniqueItemByIDCode(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, false);
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU, -1);
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID) throws ServerArchipelException {
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU, pnCustomerID, false, null);
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plantProcessForIndaut) throws ServerArchipelException {
        // The internal processing business unit is the current one only when the current plant is
        // set up for internal processing; otherwise -1 is passed on.
        String currentPlant = this.getSession().getCurrentBusinessUnit().getPlant().getCode();
        long internalBusinessUnitID = AppServer.getInstance().checkForInternalProcessingBU(currentPlant)? this.getSession().getCurrentBusinessUnit().getID():-1;
        boolean hasCentralStock = false;
        try {
            // A failure reading the module configuration is logged and treated as no central
            // stock, so lookup still proceeds.
            hasCentralStock = AppServer.getInstance().hasModule(this.getSession().getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } catch (Exception ex) {
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        boolean checkForCurrentBU = true;
        // With an overall unique garment ID or central stock, the item may belong to another
        // business unit, so the lookup is not restricted to the current one.
        if (isOverAllUniqueGarmentID || hasCentralStock) {
            checkForCurrentBU = false;
        }
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut, internalBusinessUnitID, hasCentralStock, checkForCurrentBU);
    }

    @Override
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction trans, long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plantProcessForIndaut, long internalBusinessUnitID, boolean hasCentralStock, boolean checkForCurrentBU) throws ServerArchipelException {
        // This overload always passes true for the final flag.
        return getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForORBU, pnCustomerID, fromIndautProcess, plantProcessForIndaut, internalBusinessUnitID, hasCentralStock, checkForCurrentBU, true);
    }

}
