/*
 * Links turnover groups to plants in PLANTTURNOVERGROUP through the PersistenceDelegate base.
 * create and store share bindFields, and loadInfo reads the LOAD row back with only keys set on
 * the plant and the group. The other methods run SQL directly on the caller's transaction: whether
 * employees carry a turnover group, and the commission percentage of a group in a plant. remove
 * runs in a transaction of its own and, when asked, first deletes that plant's employee links, so
 * both deletes commit together.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.PlantTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDPlantTurnoverGroup
 */
@Repository
public final class PDPlantTurnoverGroup extends PersistenceDelegate<PlantTurnoverGroup> implements IPDPlantTurnoverGroup {

    /**
     * The placeholder order of CREATE and STORE must match bindFields, and the columns of LOAD
     * must match the reads in loadInfo.
     */
    public PDPlantTurnoverGroup() {
        TABLE_FIELDS = "plantturnovergroup_id, plant_id, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into PLANTTURNOVERGROUP (PLANTTURNOVERGROUP_ID, PLANT_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update PLANTTURNOVERGROUP set PLANT_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTTURNOVERGROUP_ID = ?";
        LOAD = "select PLANTTURNOVERGROUP_ID, PLANT_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTTURNOVERGROUP where PLANTTURNOVERGROUP_ID = ?";
        REMOVE = "delete from PLANTTURNOVERGROUP where PLANTTURNOVERGROUP_ID = ?";
    }

    /**
     * Sets the new key on the object before the insert. Placeholders are filled as key 1, plant 2,
     * group 3, user 4 and timestamp 5.
     */
    public long create(Connection conn, PreparedStatement stmt, PlantTurnoverGroup obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PLANTTURNOVERGROUP");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * bindFields starting at 1 fills 1 to 4 and returns 5, the key's place in the where clause.
     * When no row is updated, NO_DATA_FOUND is raised.
     */
    public void store(Connection conn, PreparedStatement stmt, PlantTurnoverGroup obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PlantTurnoverGroup obj, int idx, long sysUserID) throws SQLException {
        // A missing plant or group is written as SQL NULL.
        if (obj.getPlant() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPlant().getID());
        }
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * Column 1 is the known key, so reading starts at 2. wasNull after each getLong separates a
     * NULL reference from key 0.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, PlantTurnoverGroup obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            long plantID = rs.getLong(idx++);
            obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    public boolean hasEmployeeTurnOverGroup(Transaction trans, long turnoverGroupID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts employee links to the group across every plant; the result is true from one
            // link upwards.
            stmt = trans.getConnection().prepareStatement("select count(*) from EMPLOYEETURNOVERGROUP where TURNOVERGROUP_ID = ?");
            stmt.setLong(1, turnoverGroupID);
            rs = stmt.executeQuery();
            // count(*) always returns one row, so a group without links gives 0 and false.
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; the false below is reached only after
            // that.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Takes the turnover group from the plant, in a transaction of its own; with
     * deleteEmployeeTurnoverGroups also from the plant's employees.
     */
    public void remove(long plantID, long turnoverGroupID, boolean deleteEmployeeTurnoverGroups) throws ServerArchipelException {
        Transaction trans = null;
        PreparedStatement stmt = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (deleteEmployeeTurnoverGroups) {
                // Only links of employees whose PLANT_ID is the given plant are removed, so
                // employees of other plants keep the group.
                stmt = trans.getConnection().prepareStatement("delete from EMPLOYEETURNOVERGROUP where TURNOVERGROUP_ID = ? "
                        + "and EMPLOYEE_ID in (select EMPLOYEE_ID from EMPLOYEE where PLANT_ID = ?)");
                stmt.setLong(1, turnoverGroupID);
                stmt.setLong(2, plantID);
                stmt.executeUpdate();
                // Closed here because stmt is reused for the second delete, and finally closes
                // only the last statement.
                DbUtils.close(stmt);
            }
            stmt = trans.getConnection().prepareStatement("delete from PLANTTURNOVERGROUP where PLANT_ID = ? and TURNOVERGROUP_ID = ?");
            stmt.setLong(1, plantID);
            stmt.setLong(2, turnoverGroupID);
            stmt.executeUpdate();
            // A single commit covers both deletes. On failure nothing is committed, and finally
            // releases the transaction.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** The commission percentage of the turnover group in the plant; 0 when the plant has none. */
    public double getPergentageForTurnoverPlant(Transaction trans, long turnoverGroupID, long plantID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nvl turns a null percentage into 0, and a missing row also gives 0, so 0 cannot tell
            // "none" apart from a real zero.
            stmt = trans.getConnection().prepareStatement("select nvl(COMMISSIONPERCENTAGE, 0) from PLANTTURNOVERGROUP where TURNOVERGROUP_ID = ? and PLANT_ID = ?");
            stmt.setLong(1, turnoverGroupID);
            stmt.setLong(2, plantID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
}
