/*
 * Persists SafetyCheckHistory, one recorded check of a truck, in SAFETYCHECKHISTORY: the check
 * date, whether maintenance is needed, the safety check and the truck. create and store share
 * bindFields, so the column order of CREATE and STORE is kept in one place. loadInfo reads the
 * columns back in the LOAD order. Null safety check or truck references are stored as SQL NULL and
 * read back as null.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.delivery.Truck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDSafetyCheckHistory
 */
@Repository
public final class PDSafetyCheckHistory extends PersistenceDelegate<SafetyCheckHistory> implements IPDSafetyCheckHistory {

    public PDSafetyCheckHistory() {
        TABLE_FIELDS = "safetycheckhistory_id, checkdate, needsmaintenance, safetycheck, truck_id, systemuser_id, timestamp";
        CREATE = "insert into SAFETYCHECKHISTORY (SAFETYCHECKHISTORY_ID, CHECKDATE, NEEDSMAINTENANCE, SAFETYCHECK_ID, TRUCK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SAFETYCHECKHISTORY set CHECKDATE = ?, NEEDSMAINTENANCE = ?, SAFETYCHECK_ID = ?, TRUCK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SAFETYCHECKHISTORY_ID = ?";
        LOAD = "select SAFETYCHECKHISTORY_ID, CHECKDATE, NEEDSMAINTENANCE, SAFETYCHECK_ID, TRUCK_ID, SYSTEMUSER_ID, TIMESTAMP from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ?";
        REMOVE = "delete from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SafetyCheckHistory obj, long sysUserID) throws Exception {
        // The id is set on obj before binding, so the caller's object carries the new key.
        long id = getTableNextID(conn, "SAFETYCHECKHISTORY");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes position 1, then CHECKDATE 2, NEEDSMAINTENANCE 3, SAFETYCHECK_ID 4,
        // TRUCK_ID 5, SYSTEMUSER_ID 6 and TIMESTAMP 7.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SafetyCheckHistory obj, long sysUserID) throws Exception {
        // The fields take positions 1 to 6, so the key goes to 7, the where clause of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means no row has this id, and the SQLException carries NO_DATA_FOUND
        // as its vendor code.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SafetyCheckHistory obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getCheckDate());
        // The flag is stored as "Y" or "N" text.
        stmt.setString(idx++, obj.getNeedsMaintenance() ? "Y" : "N");
        if (obj.getSafetyCheck() == null) {
            // A missing safety check or truck becomes a NUMERIC NULL rather than a call on a null
            // reference.
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSafetyCheck().getID());
        }
        if (obj.getTruck() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTruck().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // Always the current time at writing, not the object's timestamp.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SafetyCheckHistory obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which obj already has.
            int idx = 2;
            obj.setCheckDate(rs.getDate(idx++));
            // Only "Y" reads as true; NULL or any other text gives false.
            obj.setNeedsMaintenance("Y".equals(rs.getString(idx++)));
            // wasNull must follow getLong at once, because getLong gives 0 for NULL. A NULL column
            // yields null, not a SafetyCheck with id 0.
            long safetyCheckID = rs.getLong(idx++);
            obj.setSafetyCheck(rs.wasNull() ? null : new obvatia.bl.billing.SafetyCheck(safetyCheckID));
            long truckID = rs.getLong(idx++);
            // The truck and the safety check come back holding only their ids.
            obj.setTruck(rs.wasNull() ? null : new Truck(truckID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }
}
