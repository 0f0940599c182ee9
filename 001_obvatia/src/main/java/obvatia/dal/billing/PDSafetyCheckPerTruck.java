/*
 * Persists SafetyCheckPerTruck, the last check date of one safety check on one truck, in
 * SAFETYCHECKPERTRUCK. create, store and loadInfo follow the shared bindFields pattern of the
 * templates. LOAD also joins SAFETYCHECK, so a loaded object carries the check's code, description
 * and frequency. The truck-level methods at the end run their own SQL on a Transaction: remove
 * deletes one row of a truck, and the three-argument store ties the row to the truck and then
 * routes to create or store. getDBColumnByProperty lets selection criteria filter by truck code,
 * plant and safety check code.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.delivery.Truck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDSafetyCheckPerTruck
 */
@Repository
public final class PDSafetyCheckPerTruck extends PersistenceDelegate<SafetyCheckPerTruck> implements IPDSafetyCheckPerTruck {

    public PDSafetyCheckPerTruck() {
        TABLE_FIELDS = "safetycheckpertruck_id, lastcheckdate, safetycheck_id, truck_id, systemuser_id, timestamp";
        CREATE = "insert into SAFETYCHECKPERTRUCK (SAFETYCHECKPERTRUCK_ID, LASTCHECKDATE, SAFETYCHECK_ID, TRUCK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update SAFETYCHECKPERTRUCK set LASTCHECKDATE = ?, SAFETYCHECK_ID = ?, TRUCK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SAFETYCHECKPERTRUCK_ID = ?";
        // The left outer join keeps the row when SAFETYCHECK_ID is NULL or has no SAFETYCHECK
        // match; columns 7 to 9 then come back NULL.
        LOAD = "select SPT.SAFETYCHECKPERTRUCK_ID, SPT.LASTCHECKDATE, SPT.SAFETYCHECK_ID, SPT.TRUCK_ID, SPT.SYSTEMUSER_ID, SPT.TIMESTAMP, SC.CODE, SC.DESCRIPTION, SC.FREQUENCY"
                + " from SAFETYCHECKPERTRUCK SPT left outer join SAFETYCHECK SC on SC.SAFETYCHECK_ID = SPT.SAFETYCHECK_ID where SPT.SAFETYCHECKPERTRUCK_ID = ?";
        REMOVE = "delete from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SafetyCheckPerTruck obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "SAFETYCHECKPERTRUCK");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes position 1, then LASTCHECKDATE 2, SAFETYCHECK_ID 3, TRUCK_ID 4,
        // SYSTEMUSER_ID 5 and TIMESTAMP 6.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SafetyCheckPerTruck obj, long sysUserID) throws Exception {
        // The fields take positions 1 to 5, so the key is bound at 6.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An id with no row raises the NO_DATA_FOUND vendor code instead of updating nothing
        // quietly.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SafetyCheckPerTruck obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getLastCheckDate());
        // Null references become NUMERIC NULL.
        if (obj.getSafetyCheck() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSafetyCheck().getID());
        }
        if (obj.getTruck() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTruck().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // Always the current time at writing.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SafetyCheckPerTruck obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, already on obj.
            int idx = 2;
            obj.setLastCheckDate(rs.getDate(idx++));
            // wasNull right after getLong tells a NULL column from id 0; NULL gives a null safety
            // check.
            long safetyCheckID = rs.getLong(idx++);
            SafetyCheck safetyCheck = rs.wasNull() ? null : new SafetyCheck(safetyCheckID);
            obj.setSafetyCheck(safetyCheck);
            long truckID = rs.getLong(idx++);
            obj.setTruck(rs.wasNull() ? null : new Truck(truckID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            // Columns 7 to 9 are read only when there is a safety check to fill. If SAFETYCHECK_ID
            // is set but no SAFETYCHECK row matches, the join gives NULLs: the check gets a null
            // code and description and a frequency of 0, since getInt returns 0 for NULL.
            if (safetyCheck != null) {
                safetyCheck.setCode(rs.getString(idx++));
                safetyCheck.setDescription(rs.getString(idx++));
                safetyCheck.setFrequency(rs.getInt(idx++));
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The criteria name the truck by its code ("code") and plant ("plant") and the safety check by
     * its code ("safetycheck_code").
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // Each property maps to a correlated subquery that refers to the outer table by its full
        // name SAFETYCHECKPERTRUCK. It only fits a query that uses that name rather than an alias.
        // Any other property falls to the base mapping.
        if ("code".equals(property)) {
            return "(select T.CODE from TRUCK T where T.TRUCK_ID = SAFETYCHECKPERTRUCK.TRUCK_ID)";
        }
        if ("plant".equals(property)) {
            // "plant" yields the truck's PLANT_ID, so it is compared with a plant id, not a code.
            return "(select T.PLANT_ID from TRUCK T where T.TRUCK_ID = SAFETYCHECKPERTRUCK.TRUCK_ID)";
        }
        if ("safetycheck_code".equals(property)) {
            return "(select SC.CODE from SAFETYCHECK SC where SC.SAFETYCHECK_ID = SAFETYCHECKPERTRUCK.SAFETYCHECK_ID)";
        }
        return super.getDBColumnByProperty(property);
    }

    /** Runs the update or delete with its parameters. */
    private void executeUpdate(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            // Parameters bind in order from position 1 through setObject, so the long arguments
            // arrive boxed as Long. The update count is not checked, and a failure goes to the
            // handler while the finally closes the statement.
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Removes the safety check of the truck. */
    public void remove(Transaction trans, long truckID, long safetyCheckID) throws ServerArchipelException {
        // The second value is matched against the row key SAFETYCHECKPERTRUCK_ID and the truck id
        // must match too, so a row of another truck is never deleted. No match removes nothing and
        // raises nothing.
        executeUpdate(trans, "delete from SAFETYCHECKPERTRUCK where TRUCK_ID = ? and SAFETYCHECKPERTRUCK_ID = ?", truckID, safetyCheckID);
    }

    /** Stores the safety check for the truck: a new one is created, an existing one updated. */
    public void store(Transaction trans, long truckID, SafetyCheckPerTruck sct) throws ServerArchipelException {
        // The row is always tied to truckID: a missing truck, or one with another id, is replaced
        // by a Truck holding only that id. For example, truck 4 with truckID 9 is saved under 9.
        if (sct.getTruck() == null || sct.getTruck().getID() != truckID) {
            sct.setTruck(new Truck(truckID));
        }
        // An id of 0 or below counts as not yet saved and goes to the two-argument create; any
        // positive id goes to the two-argument store.
        if (sct.getID() <= 0) {
            create(trans, sct);
        } else {
            store(trans, sct);
        }
    }
}
