package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    private IPDWEBUser pdWEBUser;
    
    @Override
    public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(Transaction trans, long plantID, Timestamp maxCreationTimestamp) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTONumber> data = null;
        try {
            // The 11 placeholders are bound strictly in textual order below, so adding or moving a
            // condition means shifting every later bind.
            String sqlStatement =
                    "SELECT w.workorder_id, w.workordernumber \n" +
                    "FROM workorder w, status s \n" +
                    "WHERE w.status_id = s.status_id \n" +
                    "      AND w.processingstockroom_id IN (SELECT sr.stockroom_id FROM businessunit bu, stockroom sr \n" +
                    "                                       WHERE sr.managedbybu_id = bu.businessunit_id AND bu.plant_id = ?) \n" +
                    "      AND w.origin <> ? AND w.origin <> ? \n" +
                    "      AND s.code IN (?, ?, ?, ?) AND s.statustype = ? \n" +
                    "      AND w.creationtimestamp <= ? \n" +
                    "      AND w.externalprinttimestamp IS NULL \n" +
                    "      AND (w.origin= ? or (? <> COALESCE( (SELECT cr.ranking FROM customer cu, customerranking cr \n" +
                    "                           WHERE cu.customer_id = w.customer_link_id AND cu.customerranking_id = cr.customerranking_id) \n" +
                    "                         , '-')) \n" +
                    "          ) \n" +
                    "ORDER BY w.workordernumber";

            stmt = con.prepareStatement(sqlStatement);
            // The bind order must match the placeholders: plant, the two excluded origins, the
            // four status codes, the status type, the creation cutoff, the origin that bypasses
            // the ranking test, and the ranking value that is excluded.
            int idx = 1;
            stmt.setLong(idx++, plantID);
            stmt.setInt(idx++, 7);
            stmt.setInt(idx++, 11);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "05");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setString(idx++, "WO");
            stmt.setTimestamp(idx++, maxCreationTimestamp);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "ITM");
            rs = stmt.executeQuery();
            data = new ArrayList<>();
            while (rs.next()) {
                idx = 1;
                // The column order is id first, then work order number, matching the SELECT list.
                data.add(new DTONumber(rs.getLong(idx++), rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    @Override
    public ArrayList getPickedLocationsForWorkOrder(Transaction trans, long workOrderID, final int origin) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList locationList = null;
        try {
            String sqlStatement = " SELECT PLLO.STOCKROOMLOCATION_ID  "
                    + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINELOCATION PLLO  "
                    + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID"
                    + " AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID"
                    + " AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'"
                    + " AND PLO.BASELINETYPE = ?"
                    + " AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID"
                    + " AND PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID"
                    + " AND WOL.WORKORDER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            // The origin is matched against the picklist line origin's base line type.
            stmt.setInt(1, origin);
            stmt.setLong(2, workOrderID);
            rs = stmt.executeQuery();

            locationList = new ArrayList();
            while (rs.next()) {
                // The id is read as a string and parsed, so a NULL location id would fail here;
                // the list is not deduplicated.
                locationList.add(Long.valueOf(rs.getString(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return locationList;
    }

    /**
     * Reads from the db the data, that are needed to check whether the
     * WO can be the base for Push Order Process
     *
     * @param trans
     * @param workorderID
     * @return the work order, or null if it is not found
     * @throws ServerArchipelException
     */
    @Override
    public WorkOrder getWorkOrderForPushOrder(Transaction trans, long workorderID) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT WO.WORKORDERNUMBER, WO.BUSINESSUNIT_ID, WO.PROCESSINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.ORDERINGSTOCKROOM_ID, WO.REASONCODE_ID, C.CUSTOMER_ID, WO.STATUS_ID, WO.EXPECTEDCOMPLETEDATE "
                    + "FROM WORKORDER WO, CUSTOMER C "
                    + "WHERE WO.CUSTOMER_LINK_ID=C.CUSTOMER_ID AND WO.WORKORDER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            rs = stmt.executeQuery();
            WorkOrder wo = null;
            if (rs.next()) {
                int idx = 1;
                // The reads below use the column positions of the SELECT, so the list and the
                // getters must change together.
                wo = new WorkOrder(workorderID);
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                long idStock = rs.getLong(idx++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // processing stock room from id 0.
                if (rs.wasNull() == true) {
                    wo.setProcessingStockRoom(null);
                } else {
                    wo.setProcessingStockRoom(new StockRoom(idStock));
                }
                wo.setCustomer(new Customer());
                wo.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

                idStock = rs.getLong(idx++);
                // The customer's ordering stock room is left unset, not set to null, when the
                // column is NULL.
                if (rs.wasNull() == false) {
                    wo.getCustomer().setOrderingStockRoom(new StockRoom(idStock));
                }
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.getCustomer().setID(rs.getLong(idx++));
                wo.setStatus(new Status(rs.getLong(idx++)));
                wo.setExpectedCompleteDate(rs.getDate(idx++));
            }
            // Null is returned when no work order with that id is joined to a customer.
            return wo;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public long getCustomerNumberForWO(Transaction trans, long workOrderID) throws ServerArchipelException {
        long customerNo = -1;
        String sqlString = " SELECT C.CUSTOMERNUMBER FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WO.WORKORDER_ID", 1, workOrderID, 9);
        // -1 is returned when no row is found or the value cannot be converted.
        customerNo = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
        return customerNo;
    }

    public boolean hasInternalCalc() {
        boolean hasInternalCalc = false;
        try {
            // Any failure while checking the module is treated as the module being absent.
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            hasInternalCalc = false;
        }
        return hasInternalCalc;
    }

    @Override
    public boolean pickListCreatedForWorkOrder(Transaction trans, long woID) throws ServerArchipelException {
        long picklistNumber = -1;
        // MAX yields NULL when no picklist line points at a line of this work order with a
        // matching base line type, which becomes -1 below.
        String sqlString = "select (SELECT MAX(PL.PICKLISTNUMBER) "
                + "          FROM PICKLIST           PL, "
                + "                PICKLISTLINE       PLL, "
                + "                PICKLISTLINEORIGIN PLO, "
                + "                WORKORDERLINE      WOL "
                + "          WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
                + "            AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                + "            AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
                + "            AND PLO.BASELINETYPE = A.ORIGIN "
                + "            AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                + "            AND WOL.WORKORDER_ID = A.WORKORDER_ID)    from workorder a   where 1 = 1  ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("A.WORKORDER_ID", 1, woID, 9);
        picklistNumber = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
        // Only a positive picklist number counts as created; no row, NULL or an unconvertible
        // value gives false.
        return (picklistNumber > 0);
    }

    @Override
    public boolean isWOBillToCustomerRelated(final Transaction trans, long woLineID) throws ServerArchipelException {
        String billToCustomerRelated = null;
        String sqlString = " SELECT WO.BILLTOCUSTOMERRELATED FROM WORKORDERLINE WOL, WORKORDER WO "
                + " WHERE WO.WORKORDER_ID=WOL.WORKORDER_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WOL.WORKORDERLINE_ID", 1, woLineID, 9);
        billToCustomerRelated = (String) selectOneColumnGeneric(trans.getConnection(), sqlString, sc);
        // Only the exact value "Y" counts; null, a missing row or any other value gives false.
        return "Y".equals(billToCustomerRelated);
    }

    @Override
    public boolean hasEmblemAttachedAC(final Transaction trans, long workorder_id) throws ServerArchipelException {
        boolean ret = false;
        String sqlStatement = " SELECT count(*) "
                + " FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU "
                + " WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                + "   AND EXISTS (SELECT 1 "
                + "   FROM WORKORDERLINE WOL  "
                + "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "
                + "    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP "
                + "                    FROM PLANTPRODUCTSETTINGS PPS "
                + "                   WHERE PPS.PLANT_ID = BU.PLANT_ID "
                + "                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), "
                + "                  (SELECT P.FULFILLMENTGROUP "
                + "                     FROM PRODUCT P "
                + "                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) )";
        // Both EXISTS conditions must hold: at least one line in fulfillment group 1 or 3, and at
        // least one emblem with attachment type 2.
        sqlStatement += "  AND EXISTS (SELECT 1 "
                + "   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE  "
                + "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "
                + "    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
                + "    AND WOLE.ATTACHMENTBY = 2)";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WO.WORKORDER_ID", 1, workorder_id, 9);
        // Zero, no row or an unconvertible count all give false.
        ret = (ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlStatement, sc), 0) > 0);
        return ret;
    }

    @Override
    public void updateWorkOrderTransportCostAndWeight(final Transaction trans, long woID, double weight, double transportCost) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update WORKORDER set THEORETICALWEIGHT = ?, TRANSPORTCOSTS = ? where WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDouble(idx++, weight);
            stmt.setDouble(idx++, transportCost);
            stmt.setLong(idx++, woID);
            stmt.executeUpdate();

            // This commits the whole transaction, including any earlier work the caller did on it,
            // not only this update.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private boolean hasWEBOrderSupervisorApproval() {
        boolean hasWEBOrderSupervisorApproval = false;
        // A failed module check is only logged and reported as not present.
        try {
            hasWEBOrderSupervisorApproval = AppServer.getInstance().hasModule("WEBORDERSUPERVISORAPPROVAL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasWEBOrderSupervisorApproval;
    }

    @Override
    public void updateApprovedByCustomer(final Transaction trans, ArrayList woIDs, long webUSerID) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String webUserName = null;
        try {
            if (woIDs != null && !woIDs.isEmpty()) {
                // The login name stays null when no positive web user id is given, and it is then
                // written as the approval user.
                if (webUSerID > 0) {
                    WEBUser webUser = new WEBUser(webUSerID);
                    pdWEBUser.loadInfo(trans, webUser);
                    webUserName = webUser.getLoginName();
                }
                StringBuilder woList = new StringBuilder();
                Iterator it = woIDs.iterator();
                while (it.hasNext()) {
                    if (it.next() == null) {
                        continue;
                    }
                    woList.append(" ?, ");
                }
                // Each id adds " ?, ", so cutting the last two characters drops the trailing ", "
                // and leaves a valid IN list.
                String list = woList.substring(0, woList.length() - 2);
                // The module check decides both the SQL text and the binds below, so the two calls
                // must return the same answer or the placeholder count will not match the bound
                // values.
                String sqlStatement = "update workorder w set w.approvedbycustomer = ? "
                        + (this.hasWEBOrderSupervisorApproval() ? ", w.weborderapprovaluser = ?, w.weborderapprovaldate = ? " : "")
                        + " where w.workorder_id in ( " + list + " )";
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // Binds run in the same order as the SET clause: the approval value, then
                // optionally the user and date, then one placeholder per work order id.
                stmt.setInt(idx++, 2);
                if (this.hasWEBOrderSupervisorApproval()) {
                    stmt.setString(idx++, webUserName);
                    stmt.setDate(idx++, new Date(System.currentTimeMillis()));
                }

                for (int i = 0; i < woIDs.size(); i++) {
                    stmt.setInt(idx++, Integer.parseInt(woIDs.get(i).toString()));
                }
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private boolean hasTrade() {
        boolean hasTrade = false;
        try {
            hasTrade = AppServer.getInstance().hasModule("TRADE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasTrade;
    }

    @Override
    public void loadWorkOrderMinimalInfo(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select wo.workordernumber\n"
                    + "from workorder wo\n"
                    + "where wo.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wo.getID());
            rs = stmt.executeQuery();
            // When no row is found, the work order number is left unchanged.
            if (rs.next()) {
                wo.setWorkOrderNumber(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWorkOrdersPickingPool(Transaction trans, SelectionCriteria sc, int addedToPickingPool) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The pool flag picks which audit pair is written: 0 records the removal user and
            // time, any other value records the addition user and time, both bound at positions 2
            // and 3.
            sqlStatement = "update workorder a set a.addedtoitempickingpool = ? "
                    + (addedToPickingPool == 0 ? ", a.delfrompickingpooluser_id = ?, a.delfrompickingpooltimestamp = ? "
                            : ", a.addtopickingpooluser_id = ?, a.addtopickingpooltimestamp = ? ")
                    + "where ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, addedToPickingPool);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            if (sqlWhere != null) {
                // Criteria binds start at position 4, after the flag, user and timestamp.
                doBindVariables(idx, stmt, sc);
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*
     * Returns the open ordered quantity (ordered - cancelled - filled) for the product and size, or for the
     * unique item, in the BU serviced by the given stock room or in the processing stock room.
    */
    @Override
    public long getOrderedQty(Transaction trans, long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long qty = 0;
        try {
            // Open quantity per line is ordered minus cancelled minus filled, for example 10
            // ordered, 2 cancelled and 3 filled leave 5.
            String statement = "select sum(wol.quantityordered - wol.quantitycancelled - wol.quantityfilled)  "
                    + " from workorder     wo, "
                    + "       workorderline wol, "
                    + "       status        s,"
                    + ((uiId > 0) ? " uniqueitem ui, " : "")
                    + "       qualitygrade  qg "
                    + " where wo.workorder_id = wol.workorder_id "
                    + ( (uiId > 0) ?
                            "and wol.product_link_id = ui.product_id and wol.sizedefinition_link_id = ui.sizedefinition_id and ui.uniqueitem_id = ? "
                            : " and wol.product_link_id = ? and wol.sizedefinition_link_id = ? " )
                    + "   and wol.requestedgrade_id = qg.qualitygrade_id "
                    + "   and qg.priority <= ? "
                    + ((uiId > 0) ? "   and wo.processingstockroom_id = ? "
                            : "   and wo.businessunit_id in (select ssbu.businessunit_id from stockroom sr, stockroomsservicingbu ssbu where sr.stockroom_id = ssbu.stockroom_id and sr.managedbybu_id = ?) ")
                    + "   and wo.status_id = s.status_id "
                    + "   and s.code in (?, ?, ?, ?) "
                    + ((uiId > 0) ? "   and (ui.relatedcustomer_id is null or ui.relatedcustomer_id = wo.customer_link_id) " : "")
            ;

            stmt = conn.prepareStatement(statement);
            int idx = 1;
            // Binds follow the placeholder order: item or product and size, grade priority, stock
            // room or BU, then the four status codes.
            if (uiId > 0) {
                stmt.setLong(idx++, uiId);
            } else {
                stmt.setLong(idx++, productId);
                stmt.setLong(idx++, sizeDefinitionId);
            }
            stmt.setInt(idx++, qgPriority);
            stmt.setLong(idx++, srOrBuId);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "15");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");

            rs = stmt.executeQuery();
            if (rs.next()) {
                // SUM over no rows gives NULL, which getLong reads as 0, so no matching lines
                // means a quantity of 0.
                qty = rs.getLong(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qty;
    }
}
