/*
 * Persists how much of a delivery note line falls under each delivery scheme, with a start date
 * and the delivered and to-be-delivered quantities, in PACKINGNOTELINEPERDELSCHEME. The rows are
 * handled as children of their line. loadAll reads every row of a line, loading each one by key
 * through loadInfo. storeAll writes back a changed list according to each child's DbFlag.
 * bindFields and loadInfo follow the column order of the SQL strings set in the constructor.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.delivery.IPDPackingNoteLinePerDelScheme
 */
@Repository
public final class PDPackingNoteLinePerDelScheme extends PersistenceDelegate<PackingNoteLinePerDelScheme> implements IPDPackingNoteLinePerDelScheme {

    public PDPackingNoteLinePerDelScheme() {
        // DELIVEREDQTY is the first column after the key; the scheme and line references follow,
        // then the start date and the to-be-delivered quantity.
        TABLE_FIELDS = "packingnotelineperdelscheme_id, deliveredqty, deliveryscheme_id, packingnoteline_id, startdate, tobedeliveredqty, systemuser_id, timestamp";
        CREATE = "insert into PACKINGNOTELINEPERDELSCHEME (PACKINGNOTELINEPERDELSCHEME_ID, DELIVEREDQTY, DELIVERYSCHEME_ID, PACKINGNOTELINE_ID, STARTDATE, TOBEDELIVEREDQTY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PACKINGNOTELINEPERDELSCHEME set DELIVEREDQTY = ?, DELIVERYSCHEME_ID = ?, PACKINGNOTELINE_ID = ?, STARTDATE = ?, TOBEDELIVEREDQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINEPERDELSCHEME_ID = ?";
        LOAD = "select PACKINGNOTELINEPERDELSCHEME_ID, DELIVEREDQTY, DELIVERYSCHEME_ID, PACKINGNOTELINE_ID, STARTDATE, TOBEDELIVEREDQTY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINEPERDELSCHEME_ID = ?";
        REMOVE = "delete from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINEPERDELSCHEME_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, PackingNoteLinePerDelScheme obj, long sysUserID) throws Exception {
        // The new key is set on the object before binding, and the fields start at placeholder 2.
        long id = getTableNextID(conn, "PACKINGNOTELINEPERDELSCHEME");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PackingNoteLinePerDelScheme obj, long sysUserID) throws Exception {
        // The fields fill placeholders 1 to 7 and the returned 8 binds the WHERE key; no updated
        // row is reported as no data found.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PackingNoteLinePerDelScheme obj, int idx, long sysUserID) throws SQLException {
        // The delivered quantity is bound as an int, while the to-be-delivered quantity further on
        // is a double.
        stmt.setInt(idx++, obj.getDeliveredQty());
        // An absent delivery scheme or line binds NULL, which loadInfo turns back into null.
        if (obj.getDeliveryScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliveryScheme().getID());
        }
        if (obj.getPackingNoteLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPackingNoteLine().getID());
        }
        stmt.setDate(idx++, obj.getStartDate());
        stmt.setDouble(idx++, obj.getToBeDeliveredQty());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PackingNoteLinePerDelScheme obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setDeliveredQty(rs.getInt(idx++));
            // Each reference is checked with wasNull, because getLong returns 0 for NULL.
            long deliverySchemeID = rs.getLong(idx++);
            obj.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(deliverySchemeID));
            long packingNoteLineID = rs.getLong(idx++);
            obj.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(packingNoteLineID));
            obj.setStartDate(rs.getDate(idx++));
            obj.setToBeDeliveredQty(rs.getDouble(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Every row whose PACKINGNOTELINE_ID is the given key, each loaded through loadInfo.
     */
    private ArrayList loadBy(Transaction trans, long key) throws ServerArchipelException {
        // The keys are collected and the statement closed before any row is loaded, so the
        // loadInfo calls run their own queries after this one is done. If
        // ExceptionHandlerServer.handle returns after an error, the keys found before it are still
        // loaded.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList al = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement("select PACKINGNOTELINEPERDELSCHEME_ID from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINE_ID = ? order by PACKINGNOTELINEPERDELSCHEME_ID");
            stmt.setLong(1, key);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Each key costs one more query through loadInfo, and the rows keep their key order.
        for (Object id : ids) {
            PackingNoteLinePerDelScheme obj = new PackingNoteLinePerDelScheme(((Long) id).longValue());
            loadInfo(trans, obj);
            al.add(obj);
        }
        return al;
    }

    /**
     * Writes the children of one parent: 'D' rows are removed, new ones created, the others stored.
     */
    public void storeAll(Transaction trans, long parentID, ArrayList children) throws ServerArchipelException {
        // A null list writes nothing.
        if (children == null) return;
        for (Object o : children) {
            PackingNoteLinePerDelScheme child = (PackingNoteLinePerDelScheme) o;
            // Every child is tied to parentID first, so a child taken from another line is moved
            // to this one when it is written.
            child.setPackingNoteLine(new PackingNoteLine(parentID));
            // Deletion is checked before creation, so a child flagged 'D' that was never saved (ID
            // 0 or below) is skipped, not created.
            if (child.getDbFlag() == 'D') {
                if (child.getID() > 0) remove(trans, child.getID());
            } else if (child.getID() <= 0 || child.getDbFlag() == 'N') {
                create(trans, child);
            } else {
                store(trans, child);
            }
        }
    }

    /**
     * The children of the line come back ordered by their key.
     */
    public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
        return loadBy(trans, parentID);
    }
}
