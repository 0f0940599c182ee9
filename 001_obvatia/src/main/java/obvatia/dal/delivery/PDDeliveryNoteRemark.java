/*
 * Stores and reads a plant's delivery note remarks, each active from DATEACTIVE to DATEINACTIVE,
 * where a null end means the remark stays open. The constructor fills the SQL texts that the
 * PersistenceDelegate base class prepares and then hands to create, store, loadInfo and remove.
 * create and store share bindFields, and loadInfo uses readFields, so the column order of CREATE,
 * STORE and SELECT must stay in step with those two methods. The other queries run on a
 * Transaction's connection. They check for overlapping periods, find the remark for a delivery
 * date and end a plant's other remarks.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The delivery note remarks (DELIVERYNOTEREMARK): a text of a plant printed on its delivery notes
 * while it is active.
 *
 * @see obvatia.dal.delivery.IPDDeliveryNoteRemark
 */
@Repository
public final class PDDeliveryNoteRemark extends PersistenceDelegate<DeliveryNoteRemark> implements IPDDeliveryNoteRemark {

    /**
     * The column order is the one readFields expects: the key first, then the values from position
     * 2 on.
     */
    private static final String SELECT = "select DNR.DELIVERYNOTEREMARK_ID, DNR.PLANT_ID, DNR.DATEACTIVE, DNR.DATEINACTIVE, DNR.REMARK, DNR.SYSTEMUSER_ID, DNR.TIMESTAMP from DELIVERYNOTEREMARK DNR ";

    /**
     * TABLE_FIELDS, CREATE, STORE, LOAD and REMOVE are fields of PersistenceDelegate, filled here
     * so each instance carries the SQL for this table.
     */
    public PDDeliveryNoteRemark() {
        TABLE_FIELDS = "deliverynoteremark_id, plant_id, dateactive, dateinactive, remark, systemuser_id, timestamp";
        CREATE = "insert into DELIVERYNOTEREMARK (DELIVERYNOTEREMARK_ID, PLANT_ID, DATEACTIVE, DATEINACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update DELIVERYNOTEREMARK set PLANT_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYNOTEREMARK_ID = ?";
        LOAD = SELECT + "where DNR.DELIVERYNOTEREMARK_ID = ?";
        REMOVE = "delete from DELIVERYNOTEREMARK where DELIVERYNOTEREMARK_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID) throws Exception {
        // obj takes the new key before the insert runs, so it keeps that key even when
        // executeUpdate fails.
        long id = getTableNextID(conn, "DELIVERYNOTEREMARK");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes parameter 1, so the six other columns fill parameters 2 to 7.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID) throws Exception {
        // In STORE the key is the last placeholder: the fields take 1 to 6, and bindFields returns
        // 7 for the key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means no remark has that key; this is reported as an SQLException whose
        // vendor code is ExceptionHandlerServer.NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, DeliveryNoteRemark obj, int idx, long sysUserID) throws SQLException {
        // A missing plant, or one with a negative ID, writes NULL into PLANT_ID.
        setID(stmt, idx++, obj.getPlant());
        stmt.setDate(idx++, obj.getDateActive());
        stmt.setDate(idx++, obj.getDateInactive());
        stmt.setString(idx++, obj.getRemark());
        // SYSTEMUSER_ID and TIMESTAMP always come from the caller's user and the current clock,
        // never from obj.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // An ID of 0 is still bound as a value; only a null object or a negative ID gives NULL.
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryNoteRemark obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // Same NO_DATA_FOUND report as in store; the result set is closed in finally even
            // then, while the statement passed in is left open.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of SELECT after the key. */
    static void readFields(ResultSet rs, DeliveryNoteRemark obj) throws SQLException {
        // Column 1, the key, is already on obj, so reading starts at 2.
        int idx = 2;
        long id;
        id = rs.getLong(idx++);
        // getLong gives 0 for SQL NULL, so wasNull decides between no plant and a Plant holding
        // only its ID.
        obj.setPlant(rs.wasNull() ? null : new Plant(id));
        obj.setDateActive(rs.getDate(idx++));
        obj.setDateInactive(rs.getDate(idx++));
        obj.setRemark(rs.getString(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /**
     * True when another remark of the plant (not the one of the key) is active on a day of the
     * period from dateActive to dateInactive (null: without end).
     */
    public boolean existsOverlappingDeliveryNoteRemark(Transaction trans, long id, Date date, Object object, long id2) throws ServerArchipelException {
        // object is cast to java.sql.Date; a value of any other type ends in a ClassCastException
        // before any query runs.
        Date dateInactive = (Date) object;
        // With no end date the new period is open, so any other remark that is open or ends on or
        // after date overlaps it.
        if (dateInactive == null) {
            return exists(trans, "select 1 from DELIVERYNOTEREMARK where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ? "
                    + "and (DATEINACTIVE is null or DATEINACTIVE >= ?)", id, id2, date);
        }
        // With an end date, another remark overlaps when it ends on or after date and starts on or
        // before dateInactive; both bounds count as active days.
        return exists(trans, "select 1 from DELIVERYNOTEREMARK where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ? "
                + "and (DATEINACTIVE is null or DATEINACTIVE >= ?) and DATEACTIVE <= ?", id, id2, date, dateInactive);
    }

    /** True when a delivery note carries the remark. */
    public boolean existsPackingNoteLinkedToDeliveryNoteRemark(Transaction trans, long deliveryNoteRemarkID) throws ServerArchipelException {
        return exists(trans, "select 1 from PACKINGNOTE where DELIVERYNOTEREMARK_ID = ?", deliveryNoteRemarkID);
    }

    /** Ends the other remarks of the plant that are still active at the date. */
    public void inactivateAllOtherDeliveryNoteRemarks(Transaction trans, long id, Date date, long id2) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Only remarks that are open or end after date are changed, and all of them get date
            // as their end. For example, one ending a week after date is cut back to date, while
            // one that ended the day before date keeps its end.
            stmt = trans.getConnection().prepareStatement("update DELIVERYNOTEREMARK set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? "
                    + "and DELIVERYNOTEREMARK_ID <> ? and (DATEINACTIVE is null or DATEINACTIVE > ?)");
            // date is bound twice: as the new end at parameter 1 and as the filter bound at
            // parameter 6.
            stmt.setDate(1, date);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, id);
            stmt.setLong(5, id2);
            stmt.setDate(6, date);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The remark of the plant active on the delivery date, or -1. */
    public long getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(Transaction trans, long iD, Date deliveryDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select DELIVERYNOTEREMARK_ID from DELIVERYNOTEREMARK where PLANT_ID = ? and DATEACTIVE <= ? "
                    + "and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by DATEACTIVE desc");
            stmt.setLong(1, iD);
            stmt.setDate(2, deliveryDate);
            stmt.setDate(3, deliveryDate);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns instead of throwing, so a
        // failure then reads as no remark; exists answers false the same way.
        return -1L;
    }

    /** True when the query on the key gives a row. */
    private boolean exists(Transaction trans, String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // Values are bound with setObject in the order given, so each caller must pass
                // them in the order of the placeholders in its SQL.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
