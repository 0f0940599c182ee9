package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader {

    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        PurchaseOrderHeader purchaseorderheader = (PurchaseOrderHeader) po;

        if (createOperation) {
            id = getSequenceNextVal(conn, "SEQ_PURCHASEORDERHEADER");
            purchaseorderheader.setID(id);
            stmt.setLong(index++, purchaseorderheader.getID());
        }

        final int nullSqlType = java.sql.Types.NUMERIC;

        stmt.setLong(index++, purchaseorderheader.getPurchaseOrderNumber());

        if (purchaseorderheader.getSupplier() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getSupplier().getID());
        }

        index++;
        if (purchaseorderheader.getBusinessUnit() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getBusinessUnit().getID());
        }

        index++;
        if (purchaseorderheader.getStockRoom() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getStockRoom().getID());
        }

        index++;
        stmt.setDate(index++, purchaseorderheader.getOrderDate());

        stmt.setDate(index++, purchaseorderheader.getRequestedDate());

        if (purchaseorderheader.getStatus() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getStatus().getID());
        }

        index++;
        stmt.setInt(index++, purchaseorderheader.getOrdertype());

        stmt.setDate(index++, purchaseorderheader.getExportDate());

        // -999 marks an unset value and is stored as NULL
        if (purchaseorderheader.getExportBatchnumber() == -999) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setInt(index++, purchaseorderheader.getExportBatchnumber());
        }

        stmt.setDate(index++, purchaseorderheader.getConfirmDate() != null ? purchaseorderheader.getConfirmDate() : ABSUtil.getABSMaxDate());

        if (purchaseorderheader.getCustomer() == null || purchaseorderheader.getCustomer().getID() <= 0) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getCustomer().getID());
        }

        index++;
        stmt.setDate(index++, purchaseorderheader.getApprovalDate());

        if (purchaseorderheader.getApprovalUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getApprovalUser_id());
        }

        if (purchaseorderheader.getExportUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getExportUser_id());
        }

        if (purchaseorderheader.getConfirmedUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getConfirmedUser_id());
        }

        stmt.setDate(index++, purchaseorderheader.getFirstReceivingDate());
        stmt.setDate(index++, purchaseorderheader.getLastReceivingDate());

        if (purchaseorderheader.getCurrency() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getCurrency().getID());
        }

        index++;
        stmt.setInt(index++, purchaseorderheader.getOrigin());

        stmt.setDate(index++, purchaseorderheader.getCancelDate());

        if (purchaseorderheader.getCancelUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getCancelUser_id());
        }

        stmt.setDouble(index++, purchaseorderheader.getOrderAmount());

        if (purchaseorderheader.getOrderUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getOrderUser_id());
        }

        if (purchaseorderheader.getRemark() != null) {
            stmt.setString(index++, purchaseorderheader.getRemark());
        } else {
            stmt.setString(index++, purchaseorderheader.getSupplier().getOrderFormRemark());
        }

        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        if (purchaseorderheader.getPlantCompany() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getPlantCompany().getID());
        }

        stmt.setDate(index++, purchaseorderheader.getFinExpDate());
        stmt.setInt(index++, purchaseorderheader.getPurchaseorderType());

        StockRoom supplyingStockroom = purchaseorderheader.getSupplyingStockroom();
        if (supplyingStockroom == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, supplyingStockroom.getID());
        }

        stmt.setString(index++, (purchaseorderheader.isProcessedToWorkOrder() ? "Y" : "N"));
        stmt.setInt(index++, purchaseorderheader.getPriority());

        if (purchaseorderheader.getShipmentType() != null) {
            stmt.setLong(index++, purchaseorderheader.getShipmentType().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        stmt.setLong(index++, purchaseorderheader.getPoSplitAdditionalInfo());

        if (purchaseorderheader.getOrderPriority() != null && purchaseorderheader.getOrderPriority().getID() != 0L) {
            stmt.setLong(index++, purchaseorderheader.getOrderPriority().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        if (purchaseorderheader.getReasonCode() != null && purchaseorderheader.getReasonCode().getID() != 0L) {
            stmt.setLong(index++, purchaseorderheader.getReasonCode().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        if (purchaseorderheader.getAllowPhasedDelivery() == null) {
            stmt.setString(index++, "N");
        } else {
            stmt.setString(index++, purchaseorderheader.getAllowPhasedDelivery());
        }

        if (purchaseorderheader.getExecutedBy() == 0) {
            stmt.setInt(index++, 1);
        } else {
            stmt.setInt(index++, purchaseorderheader.getExecutedBy());
        }

        if (purchaseorderheader.getCreationBusinessUnit() == null || (purchaseorderheader.getCreationBusinessUnit() != null && purchaseorderheader.getCreationBusinessUnit().getID() <= 0)) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getCreationBusinessUnit().getID());
        }

        if (purchaseorderheader.isErpExport()) {
            stmt.setString(index++, "Y");
        } else {
            stmt.setString(index++, "N");
        }

        stmt.setInt(index++, purchaseorderheader.getShipTo());
        StockRoom shipToStockroom = purchaseorderheader.getShipToStockroom();
        if (shipToStockroom == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, shipToStockroom.getID());
        }

        stmt.setInt(index++, purchaseorderheader.getBillToCompany());
        LegalEntity legalEntity = purchaseorderheader.getLegalEntity();
        if (legalEntity == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalEntity.getID());
        }

        Employee approvalEmployee = purchaseorderheader.getApprovalEmployee();
        if (approvalEmployee == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, approvalEmployee.getID());
        }

        stmt.setString(index++, (purchaseorderheader.isCustomerOwned() ? "Y" : "N"));
        stmt.setString(index++, purchaseorderheader.getInternalRemark());
        DeliveryPoint deliveryPoint = purchaseorderheader.getDeliveryPointLinkId();
        if (deliveryPoint == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, deliveryPoint.getID());
        }

        if (!createOperation) {
            stmt.setLong(index++, purchaseorderheader.getID());
        }

        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        }

        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception {
        return (createOrStore(conn, stmt, po, sysUserID, true));
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    private static String getSQLSelectOneRecord() {
        return "select poh.PURCHASEORDERHEADER_ID, poh.PURCHASEORDERNUMBER, poh.SUPPLIER_ID, poh.BUSINESSUNIT_ID, poh.STOCKROOM_ID, poh.ORDERDATE, poh.REQUESTEDDATE, poh.STATUS_ID, poh.ORDERTYPE, poh.EXPORTDATE, poh.EXPORTBATCHNUMBER, poh.CONFIRMEDDATE, poh.CUSTOMER_LINK_ID, poh.APPROVALDATE, poh.APPROVALUSER_ID, poh.EXPORTUSER_ID, poh.CONFIRMEDUSER_ID, poh.FIRSTRECEIVINGDATE, poh.LASTRECEIVINGDATE, poh.CURRENCY_ID, poh.ORIGIN, poh.CANCELDATE, poh.CANCELUSER_ID, poh.ORDERAMOUNT, poh.ORDERUSER_ID, poh.REMARK, poh.SYSTEMUSER_ID, poh.TIMESTAMP,  poh.PLANTCOMPANY_ID, poh.FINEXPDATE, poh.PURCHASEORDERTYPE, poh.SUPLYINGSTOCKROOM_ID, poh.PROCESSEDTOWORKORDER, poh.PRIORITY,  SHIPMENTTYPE_ID,  "
                + "(select PURCHASEORDERHEADER_ID from PURCHASEORDERADDRESSINFO A where poh.PURCHASEORDERHEADER_ID = A.PURCHASEORDERHEADER_ID), "
                + " poh.POSPLITADDITIONALINFO, poh.ORDERPRIORITY_ID, op.SEQUENCENUMBER, op.PRIORITYCODE, op.PRIORITYCOLOR, op.PURCHASECATEGORY,  opd.DESCRIPTION, poh.REQUESTEDDELIVERYDATE, poh.CREATIONBUSINESSUNIT_ID, poh.SPLITCUSTOMER_LINK_ID, poh.EXECUTEDBY,  poh.REASONCODE_ID, rc.CODE, rcd.DESCRIPTION, poh.ALLOWPHASEDDELIVERY, poh.ERPEXPORT, "
                + " poh.SHIPTO, poh.SHIPTOSTOCKROOM_ID, poh.BILLTOCOMPANY, poh.LEGALENTITY_ID, poh.APPROVALEMPLOYEE_ID, poh.CUSTOMEROWNED, poh.INTERNALREMARK, poh.DELIVERYPOINT_LINK_ID "
                + " from PURCHASEORDERHEADER poh "
                + " left outer join ORDERPRIORITY op "
                + " on op.orderpriority_id = poh.orderpriority_id "
                + " left outer join ORDERPRIORITY_DESC opd "
                + " on op.orderpriority_id = opd.orderpriority_id and opd.language_id = ? "
                + " left outer join reasoncode rc "
                + " on poh.reasoncode_id = rc.reasoncode_id "
                + " left outer join reasoncode_desc rcd "
                + " on rc.reasoncode_id = rcd.reasoncode_id and rcd.language_id = ? "
                + " where PURCHASEORDERHEADER_ID = ?";
    }

    private static String getSQLInsert() {
        return "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIER_ID, BUSINESSUNIT_ID, STOCKROOM_ID, ORDERDATE, REQUESTEDDATE, STATUS_ID, ORDERTYPE, EXPORTDATE, EXPORTBATCHNUMBER, CONFIRMEDDATE, CUSTOMER_LINK_ID, APPROVALDATE, APPROVALUSER_ID, EXPORTUSER_ID, CONFIRMEDUSER_ID, FIRSTRECEIVINGDATE, LASTRECEIVINGDATE, CURRENCY_ID, ORIGIN, CANCELDATE, CANCELUSER_ID, ORDERAMOUNT, ORDERUSER_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, PLANTCOMPANY_ID, FINEXPDATE, PURCHASEORDERTYPE, SUPLYINGSTOCKROOM_ID, PROCESSEDTOWORKORDER, PRIORITY,  SHIPMENTTYPE_ID,  POSPLITADDITIONALINFO, ORDERPRIORITY_ID, REASONCODE_ID, ALLOWPHASEDDELIVERY, EXECUTEDBY, CREATIONBUSINESSUNIT_ID,  ERPEXPORT,  "
                + "SHIPTO, SHIPTOSTOCKROOM_ID, BILLTOCOMPANY, LEGALENTITY_ID, APPROVALEMPLOYEE_ID, CUSTOMEROWNED, INTERNALREMARK, DELIVERYPOINT_LINK_ID )"
                + "  values ( " + getParams(50) + " )";
    }

    private static String getSQLUpdate() {
        return "update PURCHASEORDERHEADER set PURCHASEORDERNUMBER = ?, SUPPLIER_ID = ?, BUSINESSUNIT_ID = ?, STOCKROOM_ID = ?, ORDERDATE = ?, REQUESTEDDATE = ?, STATUS_ID = ?, ORDERTYPE = ?, EXPORTDATE = ?, EXPORTBATCHNUMBER = ?, CONFIRMEDDATE = ?, CUSTOMER_LINK_ID = ?, APPROVALDATE = ?, APPROVALUSER_ID = ?, EXPORTUSER_ID = ?, CONFIRMEDUSER_ID = ?, FIRSTRECEIVINGDATE = ?, LASTRECEIVINGDATE = ?, CURRENCY_ID = ?, ORIGIN = ?, CANCELDATE = ?, CANCELUSER_ID = ?, ORDERAMOUNT = ?, ORDERUSER_ID = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PLANTCOMPANY_ID = ?, FINEXPDATE = ?,  PURCHASEORDERTYPE = ?, SUPLYINGSTOCKROOM_ID = ?, PROCESSEDTOWORKORDER = ?, PRIORITY = ?,  SHIPMENTTYPE_ID = ?,  POSPLITADDITIONALINFO = ?, ORDERPRIORITY_ID = ?, REASONCODE_ID = ?, ALLOWPHASEDDELIVERY = ?, EXECUTEDBY = ?, CREATIONBUSINESSUNIT_ID = ?,  ERPEXPORT = ?,   "
                + "SHIPTO = ?, SHIPTOSTOCKROOM_ID = ?, BILLTOCOMPANY = ?, LEGALENTITY_ID = ?, APPROVALEMPLOYEE_ID = ?, CUSTOMEROWNED = ?, INTERNALREMARK = ?, DELIVERYPOINT_LINK_ID = ? "
                + " where PURCHASEORDERHEADER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER with (holdlock,rowlock) where PURCHASEORDERHEADER_ID = ? ";
        }
    }

    @Override
    public long getUnique(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
        PurchaseOrderHeader purchaseOrderHeader = po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER where SUPPLIER_ID = ? and STATUS_ID = ?  ";

            if (purchaseOrderHeader.getCustomer() == null) {
                sqlStatement += "and nvl(CUSTOMER_LINK_ID, 0) = 0 ";
            } else {
                sqlStatement += "and CUSTOMER_LINK_ID = ? ";
            }
            if (purchaseOrderHeader.getStockRoom() == null) {
                sqlStatement += "and nvl(STOCKROOM_ID, 0) = 0 ";
            } else {
                sqlStatement += "and STOCKROOM_ID = ? ";
            }
            sqlStatement += "and PRIORITY = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, purchaseOrderHeader.getSupplier().getID());
            stmt.setLong(i++, purchaseOrderHeader.getStatus().getID());
            if (purchaseOrderHeader.getCustomer() != null) {
                stmt.setLong(i++, purchaseOrderHeader.getCustomer().getID());
            }
            if (purchaseOrderHeader.getStockRoom() != null) {
                stmt.setLong(i++, purchaseOrderHeader.getStockRoom().getID());
            }
            stmt.setInt(i++, purchaseOrderHeader.getPriority());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;

    }

    @Override
    public long findUniqueByNumberAndBusinessUnit(Transaction trans, long poNr, long businessUnitID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select t.purchaseorderheader_id from purchaseorderheader t "
                    + " where t.purchaseordernumber = ? and t.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, poNr);
            stmt.setLong(i++, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

}
