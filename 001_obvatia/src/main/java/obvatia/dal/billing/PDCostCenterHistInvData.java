/*
 * Persists per-cost-center invoice data in COSTCENTERHISTINVDATA: a start date, a day count per
 * period and an origin. Each row also carries optional links to a cost center, delivery scheme,
 * distribution point, finishing method, invoice header, product and size definition. create and
 * store bind the same twelve columns through bindFields, in the shared order of CREATE and STORE,
 * and loadInfo reads them back in the order of LOAD. Every link is stored as the referenced id or
 * a null, and is loaded as an object holding only that id.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCostCenterHistInvData
 */
@Repository
public final class PDCostCenterHistInvData extends PersistenceDelegate<CostCenterHistInvData> implements IPDCostCenterHistInvData {

    public PDCostCenterHistInvData() {
        TABLE_FIELDS = "costcenterhistinvdata_id, costcenter_id, daysinperiod, deliveryscheme_id, distributionpoint_id, finishingmethod_id, invoiceheader_id, origin, product_id, sizedefinition_id, startdate, systemuser_id, timestamp";
        CREATE = "insert into COSTCENTERHISTINVDATA (COSTCENTERHISTINVDATA_ID, COSTCENTER_ID, DAYSINPERIOD, DELIVERYSCHEME_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, INVOICEHEADER_ID, ORIGIN, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update COSTCENTERHISTINVDATA set COSTCENTER_ID = ?, DAYSINPERIOD = ?, DELIVERYSCHEME_ID = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, INVOICEHEADER_ID = ?, ORIGIN = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTERHISTINVDATA_ID = ?";
        LOAD = "select COSTCENTERHISTINVDATA_ID, COSTCENTER_ID, DAYSINPERIOD, DELIVERYSCHEME_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, INVOICEHEADER_ID, ORIGIN, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from COSTCENTERHISTINVDATA where COSTCENTERHISTINVDATA_ID = ?";
        REMOVE = "delete from COSTCENTERHISTINVDATA where COSTCENTERHISTINVDATA_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CostCenterHistInvData obj, long sysUserID) throws Exception {
        // The new key goes on the object and into parameter 1; the twelve other columns take 2 to
        // 13.
        long id = getTableNextID(conn, "COSTCENTERHISTINVDATA");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CostCenterHistInvData obj, long sysUserID) throws Exception {
        // The fields take 1 to 12 and the key takes 13, matching the where clause at the end of
        // STORE. Zero updated rows means a missing key and raises NO_DATA_FOUND.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CostCenterHistInvData obj, int idx, long sysUserID) throws SQLException {
        // Each of the seven links is bound as a NUMERIC null when absent, which loadInfo maps back
        // to a null reference.
        if (obj.getCostCenter() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCostCenter().getID());
        }
        // Days in period and origin are plain ints, so they are never bound as null; 0 is written
        // as 0.
        stmt.setInt(idx++, obj.getDaysInPeriod());
        if (obj.getDeliveryScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliveryScheme().getID());
        }
        if (obj.getDistributionPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDistributionPoint().getID());
        }
        if (obj.getFinishingMethod() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getFinishingMethod().getID());
        }
        if (obj.getInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        stmt.setInt(idx++, obj.getOrigin());
        if (obj.getProduct() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProduct().getID());
        }
        if (obj.getSizedefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSizedefinition().getID());
        }
        stmt.setDate(idx++, obj.getStartdate());
        // The audit columns take sysUserID and the current time, not the object's fields.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CostCenterHistInvData obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 of LOAD is the key already on the object.
            int idx = 2;
            // getLong returns 0 for a null column, so wasNull right after each read tells a
            // missing link from an id of 0.
            long costCenterID = rs.getLong(idx++);
            obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
            // getInt also gives 0 for a null column, so a null day count or origin loads as 0.
            obj.setDaysInPeriod(rs.getInt(idx++));
            long deliverySchemeID = rs.getLong(idx++);
            obj.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(deliverySchemeID));
            long distributionPointID = rs.getLong(idx++);
            obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
            long finishingMethodID = rs.getLong(idx++);
            obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
            long invoiceHeaderID = rs.getLong(idx++);
            obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
            obj.setOrigin(rs.getInt(idx++));
            long productID = rs.getLong(idx++);
            obj.setProduct(rs.wasNull() ? null : new Product(productID));
            long sizedefinitionID = rs.getLong(idx++);
            obj.setSizedefinition(rs.wasNull() ? null : new SizeDefinition(sizedefinitionID));
            obj.setStartdate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            // The result set is closed whether or not the row was found; the statement, which was
            // passed in, is left open.
            DbUtils.close(rs);
        }
    }
}
