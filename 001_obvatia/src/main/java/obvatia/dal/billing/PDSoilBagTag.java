/*
 * Persists SoilBagTag rows in SOILBAGTAG, each a bag tag number with its soil ticket and status.
 * create, store and loadInfo follow the shared bindFields pattern of the SQL templates. The
 * lookups work by tag number rather than by key: getSoilBagTag parses the number text and returns
 * the first matching tag through findByNumber, getSoilBagTagNumbersForSoilTicket lists the numbers
 * of a ticket, and updateStatus stamps every row carrying a scanned number. Nothing here treats
 * numbers as unique, so several rows may share one.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.SoilBagTag;
import obvatia.bl.billing.SoilTicket;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDSoilBagTag
 */
@Repository
public final class PDSoilBagTag extends PersistenceDelegate<SoilBagTag> implements IPDSoilBagTag {

    public PDSoilBagTag() {
        TABLE_FIELDS = "soilbagtag_id, soilbagtagnumber, soilticket_id, status, systemuser_id, timestamp";
        CREATE = "insert into SOILBAGTAG (SOILBAGTAG_ID, SOILBAGTAGNUMBER, SOILTICKET_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update SOILBAGTAG set SOILBAGTAGNUMBER = ?, SOILTICKET_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILBAGTAG_ID = ?";
        LOAD = "select SOILBAGTAG_ID, SOILBAGTAGNUMBER, SOILTICKET_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP from SOILBAGTAG where SOILBAGTAG_ID = ?";
        REMOVE = "delete from SOILBAGTAG where SOILBAGTAG_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SoilBagTag obj, long sysUserID) throws Exception {
        // The id is set on obj before binding, so the caller's object carries the new key.
        long id = getTableNextID(conn, "SOILBAGTAG");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes position 1, then SOILBAGTAGNUMBER 2, SOILTICKET_ID 3, STATUS 4,
        // SYSTEMUSER_ID 5 and TIMESTAMP 6.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SoilBagTag obj, long sysUserID) throws Exception {
        // The fields take positions 1 to 5, so the key is bound at 6 for the where clause of
        // STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SoilBagTag obj, int idx, long sysUserID) throws SQLException {
        stmt.setLong(idx++, obj.getSoilBagTagNumber());
        // A tag without a soil ticket is stored with a NUMERIC NULL.
        if (obj.getSoilTicket() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSoilTicket().getID());
        }
        // The status is stored as the object holds it; updateStatus below writes 1 directly
        // without going through this method.
        stmt.setInt(idx++, obj.getStatus());
        stmt.setLong(idx++, sysUserID);
        // Always the current time at writing.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SoilBagTag obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, already on obj.
            int idx = 2;
            obj.setSoilBagTagNumber(rs.getLong(idx++));
            // getLong gives 0 for NULL, so wasNull decides: a NULL column yields a null ticket,
            // and otherwise a SoilTicket holding only its id.
            long soilTicketID = rs.getLong(idx++);
            obj.setSoilTicket(rs.wasNull() ? null : new SoilTicket(soilTicketID));
            obj.setStatus(rs.getInt(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Returns every tag with this number, lowest key first, each fully loaded; no match gives an
     * empty list.
     */
    private ArrayList findByNumber(Transaction trans, long number) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList al = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement("select SOILBAGTAG_ID from SOILBAGTAG where SOILBAGTAGNUMBER = ? order by SOILBAGTAG_ID");
            stmt.setLong(1, number);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // All ids are collected and the statement is closed before any tag is loaded, so
            // loadInfo never runs while this result set is still open.
            DbUtils.close(rs, stmt);
        }
        for (Object id : ids) {
            // The list is raw, so each element is cast back to Long to build the tag.
            SoilBagTag obj = new SoilBagTag(((Long) id).longValue());
            loadInfo(trans, obj);
            al.add(obj);
        }
        return al;
    }

    /**
     * The bag tag of the number, or null when there is none.
     */
    public SoilBagTag getSoilBagTag(Transaction trans, String soilBagTagNumber) throws ServerArchipelException {
        // Leading and trailing spaces are dropped before parsing, so " 00123 " looks up 123. Text
        // that is not a number throws NumberFormatException here, outside any handler, and null
        // text throws NullPointerException.
        ArrayList al = findByNumber(trans, Long.parseLong(soilBagTagNumber.trim()));
        // When several tags share the number, the one with the lowest key wins; no tag gives null.
        return al.isEmpty() ? null : (SoilBagTag) al.get(0);
    }

    /**
     * The numbers of the bag tags of the soil ticket.
     */
    public ArrayList getSoilBagTagNumbersForSoilTicket(Transaction trans, long soilTicketID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            // Numbers come back as Long in ascending order; a ticket with no tags gives an empty
            // list.
            stmt = trans.getConnection().prepareStatement("select SOILBAGTAGNUMBER from SOILBAGTAG where SOILTICKET_ID = ? order by SOILBAGTAGNUMBER");
            stmt.setLong(1, soilTicketID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            // On failure the handler gets the error, and the finally closes the result set and the
            // statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Marks the scanned bag tag as scanned (status 1).
     */
    public void updateStatus(Transaction trans, String scannedSoilBagTag) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Every row with the scanned number is updated and stamped with the transaction's user
            // and the current time. No match updates nothing and raises nothing.
            stmt = trans.getConnection().prepareStatement("update SOILBAGTAG set STATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILBAGTAGNUMBER = ?");
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // The number is parsed inside the try, so a bad number here goes to the handler,
            // unlike in getSoilBagTag.
            stmt.setLong(3, Long.parseLong(scannedSoilBagTag.trim()));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
