/*
 * Persists credit card transactions in CREDITCARDTRANSACTION. Each row links to an AR transaction,
 * a business unit and an invoice header, and holds a creation date, last export time, merchant id,
 * origin, profile number and status. create, store and loadInfo move the whole row by position
 * through bindFields and the LOAD order. updateCreditCardTransactionStatus changes only the status
 * and audit columns in one statement. getNumberOfNewCCTInARemitBatch joins through ARTRANSACTION
 * to count a remit batch's status-0 transactions.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDCreditCardTransaction
 */
@Repository
public final class PDCreditCardTransaction extends PersistenceDelegate<CreditCardTransaction> implements IPDCreditCardTransaction {

    public PDCreditCardTransaction() {
        TABLE_FIELDS = "creditcardtransaction_id, artransaction_id, businessunit_id, creationdate, invoiceheader_id, lastexporttimestamp, merchantid, origin, profilenumber, status, systemuser_id, timestamp";
        CREATE = "insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, ARTRANSACTION_ID, BUSINESSUNIT_ID, CREATIONDATE, INVOICEHEADER_ID, LASTEXPORTTIMESTAMP, MERCHANTID, ORIGIN, PROFILENUMBER, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CREDITCARDTRANSACTION set ARTRANSACTION_ID = ?, BUSINESSUNIT_ID = ?, CREATIONDATE = ?, INVOICEHEADER_ID = ?, LASTEXPORTTIMESTAMP = ?, MERCHANTID = ?, ORIGIN = ?, PROFILENUMBER = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?";
        LOAD = "select CREDITCARDTRANSACTION_ID, ARTRANSACTION_ID, BUSINESSUNIT_ID, CREATIONDATE, INVOICEHEADER_ID, LASTEXPORTTIMESTAMP, MERCHANTID, ORIGIN, PROFILENUMBER, STATUS, SYSTEMUSER_ID, TIMESTAMP from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
        REMOVE = "delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, CreditCardTransaction obj, long sysUserID) throws Exception {
        // The new key is set on the object and bound first, so the eleven other columns fill 2 to
        // 12.
        long id = getTableNextID(conn, "CREDITCARDTRANSACTION");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, CreditCardTransaction obj, long sysUserID) throws Exception {
        // The fields fill 1 to 11 and the key fills 12. If no row has that key, the update touches
        // nothing and NO_DATA_FOUND is raised.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CreditCardTransaction obj, int idx, long sysUserID) throws SQLException {
        // Each absent link is written as a NUMERIC null, which loadInfo maps back to a null
        // reference.
        if (obj.getArtransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getArtransaction().getID());
        }
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        stmt.setDate(idx++, obj.getCreationDate());
        if (obj.getInvoiceHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        stmt.setTimestamp(idx++, obj.getLastExportTimestamp());
        // Merchant id, origin and status are primitives, so 0 is written as a value, never as
        // null.
        stmt.setLong(idx++, obj.getMerchantID());
        stmt.setInt(idx++, obj.getOrigin());
        stmt.setString(idx++, obj.getProfileNumber());
        stmt.setInt(idx++, obj.getStatus());
        // The audit columns get sysUserID and the current time rather than the object's fields.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CreditCardTransaction obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // No row for the key raises NO_DATA_FOUND. The result set is still closed in the
            // finally, and the passed-in statement is left open.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key already held by the object, so reading starts at 2.
            int idx = 2;
            // getLong returns 0 on a null column; wasNull, checked right after, keeps the link
            // null instead of pointing at id 0.
            long artransactionID = rs.getLong(idx++);
            obj.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
            long businessUnitID = rs.getLong(idx++);
            obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
            obj.setCreationDate(rs.getDate(idx++));
            long invoiceHeaderID = rs.getLong(idx++);
            obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
            obj.setLastExportTimestamp(rs.getTimestamp(idx++));
            obj.setMerchantID(rs.getLong(idx++));
            obj.setOrigin(rs.getInt(idx++));
            obj.setProfileNumber(rs.getString(idx++));
            obj.setStatus(rs.getInt(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Sets the status and stamps the row with the transaction's user and the current time; the
     * other columns keep their values. The updated-row count is not checked, so an unknown id
     * updates no row and raises nothing here.
     */
    public void updateCreditCardTransactionStatus(Transaction trans, long creditCardTransactionID, int status) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update CREDITCARDTRANSACTION set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?");
            stmt.setInt(1, status);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, creditCardTransactionID);
            stmt.executeUpdate();
        } catch (Exception e) {
            // Any failure goes to the handler, and the statement is closed either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Counts the new (status 0) credit card transactions of the AR transactions of the remit batch.
     */
    public long getNumberOfNewCCTInARemitBatch(Transaction trans, long remitBatchID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only transactions whose AR transaction carries the batch id are counted. A row
            // without an AR transaction link never joins, so it is never counted.
            stmt = trans.getConnection().prepareStatement("select count(*) from CREDITCARDTRANSACTION c, ARTRANSACTION a "
                + "where c.ARTRANSACTION_ID = a.ARTRANSACTION_ID and a.REMITBATCH_ID = ? and c.STATUS = 0");
            stmt.setLong(1, remitBatchID);
            rs = stmt.executeQuery();
            // count(*) returns one row, so this gives the count. The 0 after the catch is reached
            // only if the handler returns instead of throwing.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
}
