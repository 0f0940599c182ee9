/*
 * Persists the detail rows of a delivery note line, each an item number with a quantity, in
 * PACKINGNOTELINEDETAILS, and sums their quantity per line. create, store and loadInfo work on the
 * statement they are given. They share one column order through bindFields and loadInfo's indexes,
 * so the constructor's SQL strings and these methods must change together.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.delivery.IPDPackingNoteLineDetails
 */
@Repository
public final class PDPackingNoteLineDetails extends PersistenceDelegate<PackingNoteLineDetails> implements IPDPackingNoteLineDetails {

    /**
     * ITEMNUMBER comes before the line key in every statement here, matching the order in which
     * bindFields binds and loadInfo reads.
     */
    public PDPackingNoteLineDetails() {
        TABLE_FIELDS = "packingnotelinedetails_id, itemnumber, packingnoteline_id, quantity, systemuser_id, timestamp";
        CREATE = "insert into PACKINGNOTELINEDETAILS (PACKINGNOTELINEDETAILS_ID, ITEMNUMBER, PACKINGNOTELINE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update PACKINGNOTELINEDETAILS set ITEMNUMBER = ?, PACKINGNOTELINE_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINEDETAILS_ID = ?";
        LOAD = "select PACKINGNOTELINEDETAILS_ID, ITEMNUMBER, PACKINGNOTELINE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINEDETAILS where PACKINGNOTELINEDETAILS_ID = ?";
        REMOVE = "delete from PACKINGNOTELINEDETAILS where PACKINGNOTELINEDETAILS_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID) throws Exception {
        // The new key is set on the object before binding, and the fields start at placeholder 2.
        long id = getTableNextID(conn, "PACKINGNOTELINEDETAILS");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID) throws Exception {
        // The fields take placeholders 1 to 5 and the returned 6 binds the WHERE key; no updated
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
    private int bindFields(PreparedStatement stmt, PackingNoteLineDetails obj, int idx, long sysUserID) throws SQLException {
        stmt.setInt(idx++, obj.getItemNumber());
        // A detail without a line is stored with a NULL line key, and loadInfo maps that NULL back
        // to null.
        if (obj.getPackingNoteLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPackingNoteLine().getID());
        }
        stmt.setInt(idx++, obj.getQuantity());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PackingNoteLineDetails obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which the object already holds.
            int idx = 2;
            obj.setItemNumber(rs.getInt(idx++));
            long packingNoteLineID = rs.getLong(idx++);
            // wasNull is needed because getLong returns 0 for NULL.
            obj.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(packingNoteLineID));
            obj.setQuantity(rs.getInt(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The quantity of all detail rows of the packing note line.
     */
    public int getQuantity(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // With no detail rows the sum is NULL, which getInt reads as 0, so the result is 0
            // both for no rows and for rows summing to 0.
            stmt = trans.getConnection().prepareStatement("select sum(QUANTITY) from PACKINGNOTELINEDETAILS where PACKINGNOTELINE_ID = ?");
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns instead of throwing.
        return 0;
    }
}
