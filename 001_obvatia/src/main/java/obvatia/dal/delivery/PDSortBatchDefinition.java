/*
 * Reads and writes SORTBATCHDEFINITION rows, the templates per plant, and optionally per weekday,
 * from which PDSortBatch.runSortBatchPreparation makes each day's batches. create, store and
 * loadInfo take a statement prepared from CREATE, STORE or LOAD. bindFields and loadInfo walk the
 * columns in the order those statements list, with the key first. existsSortBatchDefinitions tells
 * whether any definition exists at all.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.delivery.IPDSortBatchDefinition
 */
@Repository
public final class PDSortBatchDefinition extends PersistenceDelegate<SortBatchDefinition> implements IPDSortBatchDefinition {

    public PDSortBatchDefinition() {
        // The same ten columns as LOAD, in the same order, in lower case.
        TABLE_FIELDS = "sortbatchdefinition_id, batchnumber, bypasssorting, color, day, description, plant_id, sharedbufferrail, systemuser_id, timestamp";
        // 10 placeholders: the key, then the 9 that bindFields binds.
        CREATE = "insert into SORTBATCHDEFINITION (SORTBATCHDEFINITION_ID, BATCHNUMBER, BYPASSSORTING, COLOR, DAY, DESCRIPTION, PLANT_ID, SHAREDBUFFERRAIL, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The 9 non-key columns in bindFields order, then the key as placeholder 10.
        STORE = "update SORTBATCHDEFINITION set BATCHNUMBER = ?, BYPASSSORTING = ?, COLOR = ?, DAY = ?, DESCRIPTION = ?, PLANT_ID = ?, SHAREDBUFFERRAIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHDEFINITION_ID = ?";
        LOAD = "select SORTBATCHDEFINITION_ID, BATCHNUMBER, BYPASSSORTING, COLOR, DAY, DESCRIPTION, PLANT_ID, SHAREDBUFFERRAIL, SYSTEMUSER_ID, TIMESTAMP from SORTBATCHDEFINITION where SORTBATCHDEFINITION_ID = ?";
        REMOVE = "delete from SORTBATCHDEFINITION where SORTBATCHDEFINITION_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SortBatchDefinition obj, long sysUserID) throws Exception {
        // The key is drawn and set on obj before the insert, so bindFields starts at 2.
        long id = getTableNextID(conn, "SORTBATCHDEFINITION");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SortBatchDefinition obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means no row has this key; this is raised as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SortBatchDefinition obj, int idx, long sysUserID) throws SQLException {
        stmt.setInt(idx++, obj.getBatchNumber());
        // Booleans are stored as "Y"/"N"; loadInfo reads anything but "Y" as false.
        stmt.setString(idx++, obj.isByPasssorting() ? "Y" : "N");
        // The color is stored as the text held here; PDSortBatch converts it with
        // getColorFromHexaValue when it copies a definition into a batch.
        stmt.setString(idx++, obj.getColor());
        // DAY holds a Day key. NULL means no day, and the preparation query treats such a
        // definition as applying to every weekday.
        if (obj.getDay() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDay().getID());
        }
        stmt.setString(idx++, obj.getDescription());
        // A definition without a plant is written with a NULL PLANT_ID, so preparation, which
        // filters on PLANT_ID, never picks it.
        if (obj.getPlant() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPlant().getID());
        }
        stmt.setString(idx++, obj.isSharedBufferRail() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        // TIMESTAMP is always the time of this write, and the writer is the sysUserID passed in.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SortBatchDefinition obj) throws Exception {
        ResultSet rs = null;
        try {
            // obj must already carry its key; only the result set is closed, because the statement
            // belongs to the caller.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setBatchNumber(rs.getInt(idx++));
            obj.setByPasssorting("Y".equals(rs.getString(idx++)));
            obj.setColor(rs.getString(idx++));
            // getLong gives 0 for NULL, so wasNull must follow at once to tell a missing day or
            // plant from key 0.
            long dayID = rs.getLong(idx++);
            obj.setDay(rs.wasNull() ? null : new Day(dayID));
            obj.setDescription(rs.getString(idx++));
            long plantID = rs.getLong(idx++);
            obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
            obj.setSharedBufferRail("Y".equals(rs.getString(idx++)));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    public boolean existsSortBatchDefinitions(Transaction trans) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts the definitions of all plants, not of one.
            stmt = trans.getConnection().prepareStatement("select count(*) from SORTBATCHDEFINITION");
            rs = stmt.executeQuery();
            // count(*) always yields one row; the answer is true as soon as one definition exists.
            return rs.next() && rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Only reached after a handled error.
        return false;
    }
}
