/*
 * Persists invoice line adjustments in INVOICELINEADJUST, whose key is taken from the object
 * rather than drawn from a sequence. create, store and loadInfo bind or read single rows using the
 * statements set in the constructor, and bindFields fixes the order of the six non-key columns for
 * both writes. loadAll and storeAll work on a whole invoice line. loadAll first counts whether a
 * row exists and only then loads it. storeAll deletes the line's row and then creates each given
 * adjustment under the line's ID.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceLineAdjust
 */
@Repository
public final class PDInvoiceLineAdjust extends PersistenceDelegate<InvoiceLineAdjust> implements IPDInvoiceLineAdjust {

    public PDInvoiceLineAdjust() {
        TABLE_FIELDS = "invoicelineadjust_id, enddate, quantity, reasoncode_id, startdate, systemuser_id, timestamp";
        CREATE = "insert into INVOICELINEADJUST (INVOICELINEADJUST_ID, ENDDATE, QUANTITY, REASONCODE_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICELINEADJUST set ENDDATE = ?, QUANTITY = ?, REASONCODE_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINEADJUST_ID = ?";
        LOAD = "select INVOICELINEADJUST_ID, ENDDATE, QUANTITY, REASONCODE_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from INVOICELINEADJUST where INVOICELINEADJUST_ID = ?";
        REMOVE = "delete from INVOICELINEADJUST where INVOICELINEADJUST_ID = ?";
    }

    /**
     * The adjustment of an invoice line is keyed by the invoice line (its ID is the line's).
     */
    public long create(Connection conn, PreparedStatement stmt, InvoiceLineAdjust obj, long sysUserID) throws Exception {
        // No ID is drawn here, so the object must already carry its key; storeAll sets it before
        // calling create.
        long id = obj.getID();
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceLineAdjust obj, long sysUserID) throws Exception {
        // From index 1 the six columns fill placeholders 1 to 6, and the key goes to 7, the last
        // placeholder of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceLineAdjust obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getEndDate());
        stmt.setLong(idx++, obj.getQuantity());
        // A null reason code is written as SQL NULL, and loadInfo maps it back to null through
        // wasNull.
        if (obj.getReasonCode() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getReasonCode().getID());
        }
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setLong(idx++, sysUserID);
        // Each write records the current time, not a timestamp held by the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceLineAdjust obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, already on the object, so fields are read from column 2 in LOAD
            // order.
            int idx = 2;
            obj.setEndDate(rs.getDate(idx++));
            obj.setQuantity(rs.getLong(idx++));
            long reasonCodeID = rs.getLong(idx++);
            obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
            obj.setStartDate(rs.getDate(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The adjustments of the invoice line (none or one). */
    public ArrayList loadAll(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        ArrayList al = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean found = false;
        try {
            // Counting first means loadInfo is only called when a row exists, so a line without an
            // adjustment yields an empty list.
            stmt = trans.getConnection().prepareStatement("select count(*) from INVOICELINEADJUST where INVOICELINEADJUST_ID = ?");
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            // found is true only when the count query succeeds and reports at least one row.
            found = rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        if (found) {
            InvoiceLineAdjust ila = new InvoiceLineAdjust(invoiceLineID);
            loadInfo(trans, ila);
            al.add(ila);
        }
        return al;
    }

    /** Replaces the adjustments of the invoice line by the given ones. */
    public void storeAll(Transaction trans, long invoiceLineID, ArrayList allAdjustments) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The delete runs first, so the inserts that follow can reuse the same key without
            // meeting the old row.
            stmt = trans.getConnection().prepareStatement("delete from INVOICELINEADJUST where INVOICELINEADJUST_ID = ?");
            stmt.setLong(1, invoiceLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // A null or empty list leaves the invoice line with no adjustment row once the delete has
        // run.
        if (allAdjustments != null) {
            for (Object o : allAdjustments) {
                InvoiceLineAdjust ila = (InvoiceLineAdjust) o;
                // Each adjustment takes the invoice line ID as its own key before create inserts
                // it.
                ila.setID(invoiceLineID);
                create(trans, ila);
            }
        }
    }
}
