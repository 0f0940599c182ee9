package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This class is a connection layer between the business logic and the database
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
    private IPDWorkOrderLine   pdWorkOrderLine; 
    private IPDNonBusinessDay  pdNonBusinessDay;
    private IPDBusinessUnit    pdBusinessUnit;
    private IPDOrderPriority   pdOrderPriority;
    private IPDReasonCode pdReasonCode;
    /**
     * This method loads the total discount in emblem from the associated sales orders
     *
     * @param trans transaction
     * @return double the emblem total discount
     */
    @Override
    public double getSalesOrderLinesEmblemTotalDiscount(final Transaction trans, long woID, long plantID)
        throws ServerArchipelException {

        CallableStatement stmt    = null;
        Connection        conn    = null;
        double            result  = 0;

        try {
            conn = trans.getConnection();
            // The function takes the work order id and a plant id; the plant comes from the
            // session's current business unit, not from the plantID argument.
            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotDisc(?, ?)}");
            int i = 1;
            stmt.registerOutParameter(i++, java.sql.Types.DOUBLE);
            stmt.setLong(i++, woID);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.execute();
            result = stmt.getDouble(1);
        } 
        catch (SQLException se) {
            // NO DATA Found
            if (se.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        } 
        catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }
    @Override
    public WorkOrder checkPushOrder(final Transaction trans, 
                                    final long        uiID) 
        throws ServerArchipelException {
        // The row is restricted to transfer headers with accepted = 'N', so a unique item only
        // counts as pushed while its transfer is still open.
        final String sqlStatement = 
                        "select wo.workorder_id, wo.workordernumber\n"
                        + ", wo.status_id " 
                        + "  from stocktransferheader     sth,\n"
                        + "       workorder               wo,\n"
                        + "       stocktransferline       stl,\n"
                        + "       stocktransferuniqueitem stu,\n"
                        + "       uniqueitem              ui,\n"
                        + "       stockroom               s\n"
                        + " where sth.stockdeliveryworkorder_id = wo.workorder_id\n"
                        + "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n"
                        + "   and stu.stocktransferline_id = stl.stocktransferline_id\n"
                        + "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n "
                        + "\tand s.stockroom_id=wo.processingstockroom_id "
                        + "   and ui.uniqueitem_id = ? "
                        + "\tand sth.accepted = 'N' ";

        
        Connection       con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uiID);

            rs = stmt.executeQuery();
            // No matching unique item on a stock transfer that is not yet accepted means there is
            // no pushed order, and null is returned.
            if (!rs.next()) return null;
            WorkOrder wo =  new WorkOrder(rs.getLong(1));
            wo.setWorkOrderNumber(rs.getLong(2));
            wo.setStatus(new Status(rs.getLong(3)));
            
            return wo;
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    @Override
    public WorkOrder getReplenishmentWorkOrderNew(final Transaction trans, 
                                                  final long        stockRoomID, 
                                                  final long        customerID, 
                                                  final boolean     customerOwned)
        throws ServerArchipelException {
        final Connection  con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        WorkOrder         wo   = null;
        
        try {
            // Only work orders in the status registered as "WO"/"10" for the session locale are
            // matched, the same status createWOReplenishment assigns to a new order.
            long statusIDNew = AppServer.getInstance().getStatusID("WO", 
                                                                   "10", 
                                                                  getSession().getLocale());
            final String sqlStatement = 
                            new StringBuilder()
                             .append("SELECT WO.WORKORDER_ID, WO.REASONCODE_ID, WO.PROCESSINGSTOCKROOM_ID \n")
                             .append("  FROM WORKORDER WO, STOCKROOM SR\n")
                             .append(" WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n")
                             .append("   AND WO.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID\n")
                             .append("\t\tAND WO.CUSTOMEROWNED = ?\n")
                             .append((customerID > 0 ?
                                            "\t\tAND WO.CUSTOMER_LINK_ID = ?\n" :
                                            "\t\tAND WO.CUSTOMER_LINK_ID is null\n"))
                             .append("   AND WO.ORIGIN = ?\n")
                             .append("   AND WO.DELIVERFROM = ?\n")
                             .append("   AND WO.STATUS_ID = ?\n")
                             .append("\t\tAND SR.STOCKROOM_ID = ?\n")
                             .toString();
            stmt = con.prepareStatement(sqlStatement);
            
            // Parameter positions shift with customerID: when it is positive the customer id takes
            // position 2 and the rest move up by one; when it is zero or negative the SQL tests
            // for a null customer link and binds no customer parameter.
            int index = 1;
            stmt.setString(index++, 
                           customerOwned ? "Y" : 
                                           "N");
            if (customerID > 0)
                stmt.setLong(index++, customerID);

            // Origin 12 and deliver-from 3 must match the values createWOReplenishment writes,
            // otherwise this lookup never finds the replenishment work orders that method creates.
            stmt.setInt(index++,  12);
            stmt.setLong(index++, 3L);
            stmt.setLong(index++, statusIDNew);
            stmt.setLong(index++, stockRoomID);

            rs = stmt.executeQuery();
            // Only the first matching row is used; if several open work orders match, which one is
            // returned depends on the row order the database gives back. Returns null when nothing
            // matches or when the query fails and the handler does not rethrow.
            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
            } 
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }
    /*
     * Implementation of the DB functions to find work order lines for a PO
     */
    @Override
    public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(final Transaction trans, 
                                                                             final long        polID) 
        throws ServerArchipelException {
        
        final Connection         con        = trans.getConnection();
        PreparedStatement        stmtLoad   = null;
        ResultSet                rs         = null;
        ArrayList<WorkOrderLine> workorderlines = null;
        // The UNION merges work order lines reached through the garment back-order chain with
        // those reached through the emblem back-order chain, and drops pairs found by both. Both
        // halves filter on the same purchase order line, so polID is bound twice.
        final String             sqlStatement = 
                        "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n" 
                                        + "  FROM PURCHASEORDERLINEDETAIL   POLD,\r\n" 
                                        + "       PURCHASEORDERLINE         POL,\r\n" 
                                        + "       BACKORDERPURCHASEORDERWOL BOPO,\r\n" 
                                        + "       BACKORDEREXECUTIONWOL     BOE,\r\n" 
                                        + "       BACKORDERWOL              BOL,\r\n" 
                                        + "       WORKORDERLINE             WOL,\r\n" 
                                        + "       WORKORDER                 WO\r\n" 
                                        + " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n" 
                                        + "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\r\n" 
                                        + "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" 
                                        + "   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID\r\n" 
                                        + "   AND BOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" 
                                        + "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" 
                                        + "   AND POL.PURCHASEORDERLINE_ID = ?\r\n\r\n" 
                                        + "UNION\r\n\r\n" 
                                        + "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n" 
                                        + "  FROM PURCHASEORDERLINEDETAIL    POLD,\r\n" 
                                        + "       PURCHASEORDERLINE          POL,\r\n" 
                                        + "       BACKORDERPURCHASEORDERWOLE BOPOE,\r\n" 
                                        + "       BACKORDEREXECUTIONWOLE     BOEE,\r\n" 
                                        + "       BACKORDERWOLE              BOLE,\r\n" 
                                        + "       WORKORDERLINE              WOL,\r\n" 
                                        + "       WORKORDERLINEEMBLEM        WOLE,\r\n" 
                                        + "       WORKORDER                  WO\r\n" 
                                        + " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n" 
                                        + "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPOE.PURCHASEORDERLINEDETAIL_ID\r\n" 
                                        + "   AND BOPOE.BACKORDEREXECUTIONWOLE_ID = BOEE.BACKORDEREXECUTIONWOLE_ID\r\n" 
                                        + "   AND BOEE.BACKORDERWOLE_ID = BOLE.BACKORDERWOLE_ID\r\n" 
                                        + "   AND BOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID\r\n" 
                                        + "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" 
                                        + "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" 
                                        + "   AND POL.PURCHASEORDERLINE_ID = ?";
        int i = 1;
            
        try {
            stmtLoad  = con.prepareStatement(sqlStatement);
            stmtLoad.setLong(i++, polID);
            stmtLoad.setLong(i++, polID);
            rs        = stmtLoad.executeQuery();
            // The list is created only after the query runs, so an exception before this point
            // leaves the method returning null instead of an empty list.
            workorderlines = new ArrayList<WorkOrderLine>();
            
            while (rs.next())  {
                int idx = 1;
                // 1. Load Workorder information  
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));
                // Each row loads its work order again. A work order with several lines on this
                // purchase order line is loaded once per line, and each line gets its own
                // WorkOrder instance.
                load(trans, wo);
                // This fills in fields on the work order that load filled, so it must run after
                // load. It relies on the loaded work order already having its customer and
                // wearer-employment objects.
                wo = getCustomerNumberAndWENumberForWO(trans, wo);
                
                // 2. Load Workorder line information
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                pdWorkOrderLine.load(trans, wol);

                wol.setWorkOrder(wo);
                workorderlines.add(wol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            }
        finally  {
            try {
                if (rs        != null) rs.close();
                if (stmtLoad  != null) stmtLoad.close();

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return workorderlines;
    }
    private WorkOrder getCustomerNumberAndWENumberForWO(final Transaction trans, WorkOrder workOrder) 
        throws ServerArchipelException {

        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        
        try {
                final String sqlStatement = 
                            " SELECT C.CUSTOMERNUMBER, W.WEARER_ID, W.FIRSTNAME, W.WEARERNUMBER\r\n" 
                                            + "  FROM WORKORDER WO, CUSTOMER C, WEAREREMPLOYMENT WE, WEARER W\r\n" 
                                            + " WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" 
                                            + "   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" 
                                            + "   AND WE.WEARER_ID = W.WEARER_ID\r\n" 
                                            + "   AND WO.WORKORDER_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, workOrder.getID());
                rs = stmt.executeQuery();
                // Inner joins leave no row when the work order has no customer or wearer
                // employment, and the work order is then returned unchanged.
                if (rs.next()) {
                    int idx = 1;
                    workOrder.getCustomer().setNumber(rs.getLong(idx++));
                    workOrder.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    workOrder.getWearerEmployment().getWearer().setFirstName(rs.getString(idx++));
                    workOrder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                }
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return workOrder;
    }
    @Override
    public WorkOrder createWOReplenishment(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        // Each reference value is fetched before any field on wo is set, so a failing lookup
        // leaves the caller's work order untouched.
        long      reasonCodeID       = pdReasonCode.getReasonCodeIDForStockReplenishment(trans);
        long      statusNew          = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
        Date      currentDate        = new Date(System.currentTimeMillis());
        // The needed date and the expected completion date are both the first business day for the
        // processing stockroom, starting from today. The work order must already have a processing
        // stockroom.
        Date      firstBusinessDate  = pdNonBusinessDay.getFirstBusinessDateForStockroom(trans, 
                                                                             wo.getProcessingStockRoom().getID(), 
                                                                                         currentDate);
        OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(trans, 
                                                                         OrderPriority.OrderType.WORKORDER, 
                                                                         false);
        
        wo.setReasonCode(new ReasonCode(reasonCodeID));
        wo.setStatus( new Status(statusNew));
        wo.setOrigin(12);
        wo.setDeliverFrom(3L);
        wo.setAllowPhasedDelivery(true);
        wo.setRequestDate(currentDate);
        wo.setEntryDate(currentDate);
        wo.setNeededDate(firstBusinessDate); 
        wo.setExpectedCompleteDate(firstBusinessDate);
        wo.setOrderPriority(orderPriority);
        // -999 is stored as the work order number here, unlike createWOForInternalPO, which takes
        // the next value of the business unit's sequence.
        wo.setWorkOrderNumber(-999L);
        
        // The id returned by create is copied onto wo, so callers get the same object back with
        // its id set.
        long woID = this.create(trans, wo);
        wo.setID(woID);
        
        return wo;
   }

    @Override
    public WorkOrder createWOForInternalPO(Connection con,
                                            Transaction trans, final Date requestedDate, final long purchaseOrder, 
                                                             final long stockRoomID, final long reasonCodeID, final long statusID, 
                                                             final long buID,        final long idCust,       final String remark,
                                                             final int  supplierDefaultDeliveryDays, Date exportDate, long priorityID,
                                                             int shipTo, long shipToStockroomID, long deliveryPointLinkID) 
                                                                                                            throws ServerArchipelException, SQLException {

        WorkOrder wo = new WorkOrder();

        Date      today      = new Date(System.currentTimeMillis());
        
        wo.setStatus(new Status (statusID));
        BusinessUnit bu =  new BusinessUnit(buID);
        pdBusinessUnit.loadInfo(trans, bu);
        // The sequence name is built from the business unit code, so the business unit must be
        // loaded first; for example, a unit with code "AB" uses SEQ_WORKORDER_AB.
        wo.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" +
                                                              bu.getCode()));
        wo.setOrigin(8);
        wo.setDeliverFrom(2L);
        wo.setRequestDate(exportDate);
        wo.setEntryDate(today);

        // The needed date is the latest of the requested date, the export date plus the supplier
        // delivery days, and today plus the same days; null inputs are accepted. For example, with
        // 5 days, an export date of the 1st, today the 3rd and a request for the 6th, the result
        // is the 8th.
        Date neededDate = ABSUtil.getMaxDateAcceptNull(requestedDate, 
                                                       ABSUtil.getMaxDateAcceptNull(ABSUtil.getDatePlusDays(exportDate, 
                                                                                                            supplierDefaultDeliveryDays),
                                                                                    ABSUtil.getDatePlusDays(today,
                                                                                                            supplierDefaultDeliveryDays)));
        long orderuserId = -1;
        String sqlString = " SELECT POH.ORDERUSER_ID FROM PURCHASEORDERHEADER POH WHERE 1 = 1 ";
        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("POH.PURCHASEORDERNUMBER", 1, Long.valueOf(purchaseOrder), 9);

        // The ORDERUSER_ID of the purchase order header with this purchase order number is read as
        // an int, and -1 is used when none is found.
        orderuserId = (ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1));
        
        wo.setNeededDate(neededDate);
        // max date as default value
        wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
        wo.setCompletionDate(ABSUtil.getABSMaxDate());
        wo.setOrigin(8);
        wo.setBusinessUnit(new BusinessUnit(buID));
        wo.setReferenceNumber(String.valueOf(purchaseOrder));
        wo.setCustomerOwned(false);
        wo.setBillToCustomerRelated(false);
        wo.setDeliverFrom(2L);
        // Without an order user, the creation user falls back to the transaction's system user.
        wo.setCreationUserID(orderuserId > -1 ? orderuserId : trans.getSysUserID());
        wo.setReplacement(false);
        wo.setWorkOrderPrinted(false);
        wo.setActivateReplacementFlag(0);
        // -1 means "not given" for the customer, stockroom and reason code, and those links are
        // left unset. The ship-to stockroom and delivery point are set only when positive.
        if (idCust != -1) wo.setCustomer(new Customer(idCust));
        if (stockRoomID != -1) wo.setProcessingStockRoom(new StockRoom(stockRoomID));
        if (reasonCodeID != -1) wo.setReasonCode(new ReasonCode(reasonCodeID));
        wo.setRemark(remark);
        wo.setOrderPriority(new OrderPriority(priorityID));
        wo.setShipTo(shipTo);
        if (shipToStockroomID > 0) { wo.setShipToStockroom(new StockRoom(shipToStockroomID)); }
        if (deliveryPointLinkID > 0)    { wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID)); }
        // Unlike createWOReplenishment, the id returned by create is not copied onto wo here.
        create(trans, wo);

        return wo;
    }
    

  }
