/*
 * Reads and writes single rows of INVOICELINEDETAIL. Each row has twenty columns besides its key:
 * nine optional references stored as IDs, two int codes, four doubles, a quantity, two dates, and
 * the user and timestamp of the last write. The constructor holds the SQL. create takes a new key
 * from getTableNextID, assigns it to the object and inserts the row. store updates by the object's
 * key and fails on a missing row, and loadInfo fills the object from the selected row. bindFields
 * serves both writes and must follow the column order of CREATE and STORE, which loadInfo mirrors
 * when reading.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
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
 * @see obvatia.dal.billing.IPDInvoiceLineDetail
 */
@Repository
public final class PDInvoiceLineDetail extends PersistenceDelegate<InvoiceLineDetail> implements IPDInvoiceLineDetail {

    public PDInvoiceLineDetail() {
        TABLE_FIELDS = "invoicelinedetail_id, correctiontype_id, costcenter_id, deliveryscheme_id, detaillinetype, distributionpoint_id, enddate, finishingmethod_id, invcalcamount, invcalcprice, invperioddiscount, invperiodprice, invqty, invoiceheader_id, invoiceline_id, product_id, rentperiodpricetype, sizedefinition_id, startdate, systemuser_id, timestamp";
        // Twenty-one placeholders: the key plus twenty columns; STORE lists the same twenty and
        // then the key in its where clause.
        CREATE = "insert into INVOICELINEDETAIL (INVOICELINEDETAIL_ID, CORRECTIONTYPE_ID, COSTCENTER_ID, DELIVERYSCHEME_ID, DETAILLINETYPE, DISTRIBUTIONPOINT_ID, ENDDATE, FINISHINGMETHOD_ID, INVCALCAMOUNT, INVCALCPRICE, INVPERIODDISCOUNT, INVPERIODPRICE, INVQTY, INVOICEHEADER_ID, INVOICELINE_ID, PRODUCT_ID, RENTPERIODPRICETYPE, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICELINEDETAIL set CORRECTIONTYPE_ID = ?, COSTCENTER_ID = ?, DELIVERYSCHEME_ID = ?, DETAILLINETYPE = ?, DISTRIBUTIONPOINT_ID = ?, ENDDATE = ?, FINISHINGMETHOD_ID = ?, INVCALCAMOUNT = ?, INVCALCPRICE = ?, INVPERIODDISCOUNT = ?, INVPERIODPRICE = ?, INVQTY = ?, INVOICEHEADER_ID = ?, INVOICELINE_ID = ?, PRODUCT_ID = ?, RENTPERIODPRICETYPE = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINEDETAIL_ID = ?";
        LOAD = "select INVOICELINEDETAIL_ID, CORRECTIONTYPE_ID, COSTCENTER_ID, DELIVERYSCHEME_ID, DETAILLINETYPE, DISTRIBUTIONPOINT_ID, ENDDATE, FINISHINGMETHOD_ID, INVCALCAMOUNT, INVCALCPRICE, INVPERIODDISCOUNT, INVPERIODPRICE, INVQTY, INVOICEHEADER_ID, INVOICELINE_ID, PRODUCT_ID, RENTPERIODPRICETYPE, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from INVOICELINEDETAIL where INVOICELINEDETAIL_ID = ?";
        REMOVE = "delete from INVOICELINEDETAIL where INVOICELINEDETAIL_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceLineDetail obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID and is written to the object before the insert, so the
        // caller can read it from the object as well as from the return value.
        long id = getTableNextID(conn, "INVOICELINEDETAIL");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceLineDetail obj, long sysUserID) throws Exception {
        // Binding from 1 uses placeholders 1 to 20 and returns 21, the key position in STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the ID is unknown, and that is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceLineDetail obj, int idx, long sysUserID) throws SQLException {
        // Each optional reference is written as its ID or, when absent, as SQL NULL; nine columns
        // follow this pattern.
        if (obj.getCorrectionType() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCorrectionType().getID());
        }
        if (obj.getCostCenter() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCostCenter().getID());
        }
        if (obj.getDeliveryScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliveryScheme().getID());
        }
        // The detail line type is a plain int with no null case, so whatever int the object holds
        // is stored.
        stmt.setInt(idx++, obj.getDetailLineType());
        if (obj.getDistributionPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDistributionPoint().getID());
        }
        // Dates and doubles are bound as given; only the reference columns get explicit NULL
        // handling.
        stmt.setDate(idx++, obj.getEnddate());
        if (obj.getFinishingMethod() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getFinishingMethod().getID());
        }
        stmt.setDouble(idx++, obj.getInvCalcAmount());
        stmt.setDouble(idx++, obj.getInvCalcPrice());
        stmt.setDouble(idx++, obj.getInvPeriodDiscount());
        stmt.setDouble(idx++, obj.getInvPeriodPrice());
        stmt.setLong(idx++, obj.getInvQty());
        if (obj.getInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        if (obj.getInvoiceLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceLine().getID());
        }
        if (obj.getProduct() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProduct().getID());
        }
        // Like the detail line type, the rent period price type is an int code written as is.
        stmt.setInt(idx++, obj.getRentPeriodPriceType());
        if (obj.getSizedefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSizedefinition().getID());
        }
        stmt.setDate(idx++, obj.getStartdate());
        stmt.setLong(idx++, sysUserID);
        // The row timestamp is the clock at bind time, so create and store both refresh it.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceLineDetail obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 2 because column 1 is the key the object already holds.
            int idx = 2;
            long correctionTypeID = rs.getLong(idx++);
            // getLong returns 0 for NULL, so wasNull decides whether a reference exists; existing
            // ones become objects that carry only their ID.
            obj.setCorrectionType(rs.wasNull() ? null : new InvoiceCorrectionType(correctionTypeID));
            long costCenterID = rs.getLong(idx++);
            obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
            long deliverySchemeID = rs.getLong(idx++);
            obj.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(deliverySchemeID));
            // Numeric columns read without a wasNull check, such as this one and the amounts and
            // quantity below, come back as 0 when NULL.
            obj.setDetailLineType(rs.getInt(idx++));
            long distributionPointID = rs.getLong(idx++);
            obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
            // getDate returns null for a NULL column, so missing dates stay null on the object.
            obj.setEnddate(rs.getDate(idx++));
            long finishingMethodID = rs.getLong(idx++);
            obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
            obj.setInvCalcAmount(rs.getDouble(idx++));
            obj.setInvCalcPrice(rs.getDouble(idx++));
            obj.setInvPeriodDiscount(rs.getDouble(idx++));
            obj.setInvPeriodPrice(rs.getDouble(idx++));
            obj.setInvQty(rs.getLong(idx++));
            long invoiceHeaderID = rs.getLong(idx++);
            obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
            long invoiceLineID = rs.getLong(idx++);
            obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
            long productID = rs.getLong(idx++);
            obj.setProduct(rs.wasNull() ? null : new Product(productID));
            obj.setRentPeriodPriceType(rs.getInt(idx++));
            long sizedefinitionID = rs.getLong(idx++);
            obj.setSizedefinition(rs.wasNull() ? null : new SizeDefinition(sizedefinitionID));
            obj.setStartdate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            // Closes only the result set, because the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }
}
