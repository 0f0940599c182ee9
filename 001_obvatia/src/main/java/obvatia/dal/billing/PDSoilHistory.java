/*
 * Maps soil history records to SOILHISTORY rows and back. Each record holds the soil, abused,
 * clean return, heavy soil and loss quantities for a bag tag, customer link, product link, size
 * definition link and receiving date, along with its day, week and year numbers and its invoicing
 * references. create and store bind through bindFields, and loadInfo reads through readFields,
 * both in the column order of the constructor's SQL strings. getUnique finds the record for one
 * combination and can create it when none exists.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * SoilHistory records (SOILHISTORY).
 *
 * @see obvatia.dal.billing.IPDSoilHistory
 */
@Repository
public final class PDSoilHistory extends PersistenceDelegate<SoilHistory> implements IPDSoilHistory {

    public PDSoilHistory() {
        // Every list holds 20 columns in one order: the key, 17 data columns, then SYSTEMUSER_ID
        // and TIMESTAMP. CREATE binds the key first and STORE binds it last. LOAD reads the key
        // first, so readFields begins at column 2.
        TABLENAME = "SOILHISTORY";
        TABLENAME_ID = "SOILHISTORY_ID";
        TABLE_FIELDS = "soilhistory_id, bagtag_id, customerlink_id, daynumber, distributionpoint_id, invoicebusinessunit_id, invoiceheader_id, processbusinessunit_id, productlink_id, quantityabused, quantitycleanreturn, quantityheavysoil, quantityloss, quantitysoil, receivingdate, sizedefinitionlink_id, week, year, systemuser_id, timestamp";
        CREATE = "insert into SOILHISTORY (SOILHISTORY_ID, BAGTAG_ID, CUSTOMERLINK_ID, DAYNUMBER, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, INVOICEHEADER_ID, PROCESSBUSINESSUNIT_ID, PRODUCTLINK_ID, QUANTITYABUSED, QUANTITYCLEANRETURN, QUANTITYHEAVYSOIL, QUANTITYLOSS, QUANTITYSOIL, RECEIVINGDATE, SIZEDEFINITIONLINK_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SOILHISTORY set BAGTAG_ID = ?, CUSTOMERLINK_ID = ?, DAYNUMBER = ?, DISTRIBUTIONPOINT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICEHEADER_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCTLINK_ID = ?, QUANTITYABUSED = ?, QUANTITYCLEANRETURN = ?, QUANTITYHEAVYSOIL = ?, QUANTITYLOSS = ?, QUANTITYSOIL = ?, RECEIVINGDATE = ?, SIZEDEFINITIONLINK_ID = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILHISTORY_ID = ?";
        LOAD = "select SOILHISTORY_ID, BAGTAG_ID, CUSTOMERLINK_ID, DAYNUMBER, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, INVOICEHEADER_ID, PROCESSBUSINESSUNIT_ID, PRODUCTLINK_ID, QUANTITYABUSED, QUANTITYCLEANRETURN, QUANTITYHEAVYSOIL, QUANTITYLOSS, QUANTITYSOIL, RECEIVINGDATE, SIZEDEFINITIONLINK_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from SOILHISTORY where SOILHISTORY_ID = ?";
        REMOVE = "delete from SOILHISTORY where SOILHISTORY_ID = ?";
        // Reads the last user and timestamp while locking the row until the transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILHISTORY where SOILHISTORY_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, SoilHistory obj, long sysUserID) throws Exception {
        // The key from getTableNextID is set on the object before binding, so getUnique can return
        // the created record with its key.
        long id = getTableNextID(conn, "SOILHISTORY");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes index 1; the 19 other columns take indices 2 to 20.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SoilHistory obj, long sysUserID) throws Exception {
        // The 19 columns take indices 1 to 19, and bindFields returns 20, the index of the key
        // placeholder in STORE's where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that touches no row is reported as a NO_DATA_FOUND SQL error.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SoilHistory obj, int idx, long sysUserID) throws SQLException {
        // An absent reference is bound as a NUMERIC null; a present one is bound by its key only.
        if (obj.getBagTag() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBagTag().getID());
        }
        if (obj.getCustomerLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCustomerLink().getID());
        }
        // The day number, quantities, week and year are bound with setInt, so these columns are
        // never null after a save.
        stmt.setInt(idx++, obj.getDayNumber());
        if (obj.getDistributionPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDistributionPoint().getID());
        }
        if (obj.getInvoiceBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceBusinessUnit().getID());
        }
        if (obj.getInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        if (obj.getProcessBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProcessBusinessUnit().getID());
        }
        if (obj.getProductLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProductLink().getID());
        }
        stmt.setInt(idx++, obj.getQuantityAbused());
        stmt.setInt(idx++, obj.getQuantityCleanReturn());
        stmt.setInt(idx++, obj.getQuantityHeavySoil());
        stmt.setInt(idx++, obj.getQuantityLoss());
        stmt.setInt(idx++, obj.getQuantitySoil());
        // The receiving date is bound as given. getUnique compares it by equality, so a later
        // lookup must pass the same value.
        stmt.setDate(idx++, obj.getReceivingDate());
        if (obj.getSizeDefinitionLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSizeDefinitionLink().getID());
        }
        stmt.setInt(idx++, obj.getWeek());
        stmt.setInt(idx++, obj.getYear());
        // The row is stamped with the user passed in and the current time, whatever the object
        // held.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SoilHistory obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing key fails with NO_DATA_FOUND. The result set is closed in finally; the
            // statement is left to the caller.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, SoilHistory obj, int idx) throws SQLException {
        // getLong gives 0 for a null, so wasNull is checked right after each key read to keep an
        // absent reference null.
        long bagTagID = rs.getLong(idx++);
        obj.setBagTag(rs.wasNull() ? null : new BagTag(bagTagID));
        long customerLinkID = rs.getLong(idx++);
        obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
        obj.setDayNumber(rs.getInt(idx++));
        long distributionPointID = rs.getLong(idx++);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
        long invoiceBusinessUnitID = rs.getLong(idx++);
        obj.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoiceBusinessUnitID));
        long invoiceHeaderID = rs.getLong(idx++);
        obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
        long processBusinessUnitID = rs.getLong(idx++);
        obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
        long productLinkID = rs.getLong(idx++);
        obj.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
        // The quantities are read with getInt, so a null in the table would come back as 0.
        obj.setQuantityAbused(rs.getInt(idx++));
        obj.setQuantityCleanReturn(rs.getInt(idx++));
        obj.setQuantityHeavySoil(rs.getInt(idx++));
        obj.setQuantityLoss(rs.getInt(idx++));
        obj.setQuantitySoil(rs.getInt(idx++));
        obj.setReceivingDate(rs.getDate(idx++));
        long sizeDefinitionLinkID = rs.getLong(idx++);
        obj.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
        obj.setWeek(rs.getInt(idx++));
        obj.setYear(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<SoilHistory> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<SoilHistory> list = new java.util.ArrayList<SoilHistory>();
        // Runs one loadInfo per selected key, in the order the query returns them.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            SoilHistory obj = new SoilHistory(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /**
     * The history record of the same bag tag, customer, product, size and receiving date as the one
     * given; with create it is made when there is none.
     */
    public SoilHistory getUnique(Transaction trans, SoilHistory soilHistory, boolean create) throws ServerArchipelException {
        // Only the bag tag goes through nvl, so a record without a bag tag matches rows whose
        // BAGTAG_ID is null via the -1 bound here. The customer link, product link and size
        // definition link must be set, because their keys are read directly.
        java.util.ArrayList<SoilHistory> l = load(trans, "select SOILHISTORY_ID from SOILHISTORY where nvl(BAGTAG_ID, -1) = ? and CUSTOMERLINK_ID = ? "
                + "and PRODUCTLINK_ID = ? and SIZEDEFINITIONLINK_ID = ? and RECEIVINGDATE = ?",
                soilHistory.getBagTag() == null ? -1L : soilHistory.getBagTag().getID(), soilHistory.getCustomerLink().getID(), soilHistory.getProductLink().getID(),
                soilHistory.getSizeDefinitionLink().getID(), soilHistory.getReceivingDate());
        // When several rows match, the first is returned as a freshly loaded record, not as the
        // given object.
        if (!l.isEmpty()) {
            return l.get(0);
        }
        // The given object itself is inserted and receives the new key. With create false, a
        // missing record yields null.
        if (create) {
            create(trans, soilHistory);
            return soilHistory;
        }
        return null;
    }
}
