/*
 * Persists SQCommission rows, which tie an AR transaction and a status quo header together, in
 * SQCOMMISSION. create and store bind the key and reuse bindFields for the other columns, in the
 * order of the CREATE and STORE templates. loadInfo reads the columns back in the same order. Both
 * references may be null and are stored as SQL NULL, and on load only their ids are restored.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.SQCommission;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDSQCommission
 */
@Repository
public final class PDSQCommission extends PersistenceDelegate<SQCommission> implements IPDSQCommission {

    public PDSQCommission() {
        TABLE_FIELDS = "sqcommission_id, artransaction_id, statusquoheader_id, systemuser_id, timestamp";
        CREATE = "insert into SQCOMMISSION (SQCOMMISSION_ID, ARTRANSACTION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update SQCOMMISSION set ARTRANSACTION_ID = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQCOMMISSION_ID = ?";
        LOAD = "select SQCOMMISSION_ID, ARTRANSACTION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from SQCOMMISSION where SQCOMMISSION_ID = ?";
        REMOVE = "delete from SQCOMMISSION where SQCOMMISSION_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SQCommission obj, long sysUserID) throws Exception {
        // The id is taken before binding and set on obj, so it reaches the caller's object as well
        // as the row.
        long id = getTableNextID(conn, "SQCOMMISSION");
        obj.setID(id);
        stmt.setLong(1, id);
        // With the key at 1, the fields fill positions 2 to 5: AR transaction, status quo header,
        // user and timestamp.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SQCommission obj, long sysUserID) throws Exception {
        // The fields take positions 1 to 4, so the returned 5 is the key's position in STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An id with no row raises an SQLException with the NO_DATA_FOUND vendor code instead of
        // passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SQCommission obj, int idx, long sysUserID) throws SQLException {
        // A missing reference becomes an SQL NULL typed NUMERIC instead of a call to getID on
        // null.
        if (obj.getArTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getArTransaction().getID());
        }
        if (obj.getStatusQuoHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStatusQuoHeader().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the time of writing, not the object's own value.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SQCommission obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            // getLong returns 0 for NULL, so the wasNull check right after it decides between null
            // and a reference. A NULL column gives null, not an ARTransaction with id 0.
            long arTransactionID = rs.getLong(idx++);
            // The new ARTransaction carries only its id; nothing else of it is loaded here.
            obj.setArTransaction(rs.wasNull() ? null : new ARTransaction(arTransactionID));
            long statusQuoHeaderID = rs.getLong(idx++);
            obj.setStatusQuoHeader(rs.wasNull() ? null : new StatusQuoHeader(statusQuoHeaderID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }
}
