/*
 * Allots the label number of a delivery note's next box and records it as a PACKINGNOTEBOX row,
 * inside the caller's transaction. The number is the highest one stored for the note plus one. It
 * is inserted with a fresh key, the transaction's user and the current time, so each call that is
 * not told the boxes are completed adds one row.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The boxes of a delivery note (PACKINGNOTEBOX), numbered 1, 2, ... per note as their labels are
 * printed.
 *
 * @see obvatia.dal.delivery.IPDPackingNoteBox
 */
@Repository
public final class PDPackingNoteBox extends PersistenceDelegate<PersistentObject> implements IPDPackingNoteBox {

    public PDPackingNoteBox() {
        TABLENAME = "PACKINGNOTEBOX";
        TABLENAME_ID = "PACKINGNOTEBOX_ID";
    }

    /**
     * Registers the note's next box and returns its label number; 0 when the boxes are completed
     * and no further box is needed.
     */
    public int getNextBoxLabelNumber(Transaction trans, long packingNoteID, boolean completed) throws ServerArchipelException {
        // A completed note gets 0 and the database is not touched.
        if (completed) {
            return 0;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select nvl(max(BOXNUMBER), 0) + 1 from PACKINGNOTEBOX where PACKINGNOTE_ID = ?");
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            // nvl turns the max of a note without boxes into 0, so its first box is 1; with boxes
            // 1 and 2 stored the next is 3.
            int next = rs.next() ? rs.getInt(1) : 1;
            // The select's statement is closed here because the variable is reused for the insert;
            // rs is set to null so the finally block does not close it a second time.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = trans.getConnection().prepareStatement("insert into PACKINGNOTEBOX (PACKINGNOTEBOX_ID, PACKINGNOTE_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, ?, ?)");
            stmt.setLong(1, getTableNextID(trans, "PACKINGNOTEBOX"));
            stmt.setLong(2, packingNoteID);
            stmt.setInt(3, next);
            stmt.setLong(4, trans.getSysUserID());
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
            return next;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns instead of throwing.
        return 0;
    }
}
