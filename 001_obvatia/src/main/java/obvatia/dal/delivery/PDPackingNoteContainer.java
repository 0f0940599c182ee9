/*
 * Stores the containers of a delivery note with their weighing data in PACKINGNOTECONTAINER, and
 * answers lookups by note, container and stop. FIELDS fixes one column order for TABLE_FIELDS,
 * CREATE, LOAD and the lookup select. bindFields and readFields walk the same order, so a new
 * column has to go into all of them and into STORE. create, store and loadInfo work on the
 * statement they are given, while the lookups build their own through select and count inside the
 * caller's transaction. Lists come back ordered by note and sequence number, and new sequence
 * numbers come from getNextAvailableSequenceNrForPackingNote.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The containers (carts, bags) of a delivery note with their weighing (PACKINGNOTECONTAINER),
 * numbered per note.
 *
 * @see obvatia.dal.delivery.IPDPackingNoteContainer
 */
@Repository
public final class PDPackingNoteContainer extends PersistenceDelegate<PackingNoteContainer> implements IPDPackingNoteContainer {

    /**
     * Nineteen columns with the key first; CREATE's nineteen placeholders and the index walk in
     * bindFields and readFields all depend on this order.
     */
    private static final String FIELDS = "PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, SEQUENCENUMBER, CONTAINER_ID, CONTAINERTYPE_ID, WEIGHINGCATEGORY_ID, AMOUNT, "
            + "BAGLABELIDCODE, DELIVERYSCANTIMESTAMP, GROSSWEIGHT, TAREWEIGHT, SOILPORTION, PRICE, TAXGROUPCODE, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, "
            + "WEIGHTDECIMALS, SYSTEMUSER_ID, TIMESTAMP";

    public PDPackingNoteContainer() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        CREATE = "insert into PACKINGNOTECONTAINER (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // STORE lists the same columns minus the key, which moves to the WHERE clause as
        // placeholder 19.
        STORE = "update PACKINGNOTECONTAINER set PACKINGNOTE_ID = ?, SEQUENCENUMBER = ?, CONTAINER_ID = ?, CONTAINERTYPE_ID = ?, WEIGHINGCATEGORY_ID = ?, AMOUNT = ?, "
                + "BAGLABELIDCODE = ?, DELIVERYSCANTIMESTAMP = ?, GROSSWEIGHT = ?, TAREWEIGHT = ?, SOILPORTION = ?, PRICE = ?, TAXGROUPCODE = ?, "
                + "WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?, WEIGHTDECIMALS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTECONTAINER_ID = ?";
        LOAD = "select " + FIELDS + " from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?";
        REMOVE = "delete from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, PackingNoteContainer obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PACKINGNOTECONTAINER");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PackingNoteContainer obj, long sysUserID) throws Exception {
        // The eighteen fields take placeholders 1 to 18, and the returned 19 binds the key; no
        // updated row is reported as no data found.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * An absent reference, or one with an ID of 0 or below, is stored as NULL, and readFields
     * turns NULL back into null, so an unsaved container reads back as null.
     */
    private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null || po.getID() <= 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PackingNoteContainer obj, int idx, long sysUserID) throws SQLException {
        // The note ID is bound as a plain long, unlike the three references after it, which may
        // become NULL.
        stmt.setLong(idx++, obj.getPackingNoteID());
        stmt.setShort(idx++, obj.getSequenceNumber());
        setKey(stmt, idx++, obj.getContainer());
        setKey(stmt, idx++, obj.getContainerType());
        setKey(stmt, idx++, obj.getWeighingCategory());
        stmt.setDouble(idx++, obj.getAmount());
        stmt.setString(idx++, obj.getBagLabelIDCode());
        stmt.setTimestamp(idx++, obj.getDeliveryScanTimestamp());
        stmt.setDouble(idx++, obj.getGrossWeight());
        stmt.setDouble(idx++, obj.getTareWeight());
        stmt.setDouble(idx++, obj.getSoilPortion());
        stmt.setDouble(idx++, obj.getPrice());
        stmt.setString(idx++, obj.getTaxGroupCode());
        stmt.setString(idx++, obj.getWeighingSequencenr());
        stmt.setTimestamp(idx++, obj.getWeighingTimestamp());
        stmt.setInt(idx++, obj.getWeightDecimals());
        stmt.setLong(idx++, sysUserID);
        // The current time is stamped, not the timestamp held by the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PackingNoteContainer obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS after the key. */
    private static void readFields(ResultSet rs, PackingNoteContainer obj) throws SQLException {
        // Index 2 skips the key, which loadInfo has already set and select passes to the
        // constructor.
        int idx = 2;
        obj.setPackingNoteID(rs.getLong(idx++));
        obj.setSequenceNumber(rs.getShort(idx++));
        // Each reference is read as a long and then checked with wasNull, because getLong turns
        // NULL into 0.
        long id = rs.getLong(idx++);
        obj.setContainer(rs.wasNull() ? null : new Container(id));
        id = rs.getLong(idx++);
        obj.setContainerType(rs.wasNull() ? null : new ContainerType(id));
        id = rs.getLong(idx++);
        obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(id));
        obj.setAmount(rs.getDouble(idx++));
        obj.setBagLabelIDCode(rs.getString(idx++));
        obj.setDeliveryScanTimestamp(rs.getTimestamp(idx++));
        obj.setGrossWeight(rs.getDouble(idx++));
        obj.setTareWeight(rs.getDouble(idx++));
        obj.setSoilPortion(rs.getDouble(idx++));
        obj.setPrice(rs.getDouble(idx++));
        obj.setTaxGroupCode(rs.getString(idx++));
        obj.setWeighingSequencenr(rs.getString(idx++));
        obj.setWeighingTimestamp(rs.getTimestamp(idx++));
        obj.setWeightDecimals(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /**
     * Runs a select over all FIELDS with the given where text, which may start with a join, and
     * binds params with setObject in the order given, so they must match the placeholders in
     * where.
     */
    private ArrayList select(Transaction trans, String where, Object... params) throws ServerArchipelException {
        ArrayList rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Replacing ", " with ", PNC." prefixes every column but the first, which the literal
            // covers: "A, B" becomes "PNC.A, PNC.B". The alias keeps the columns unambiguous when
            // where joins PACKINGNOTE, which also has a PACKINGNOTE_ID.
            stmt = trans.getConnection().prepareStatement("select PNC." + FIELDS.replace(", ", ", PNC.") + " from PACKINGNOTECONTAINER PNC " + where
                    + " order by PNC.PACKINGNOTE_ID, PNC.SEQUENCENUMBER");
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(1));
                readFields(rs, pnc);
                rows.add(pnc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // If ExceptionHandlerServer.handle returns, the list holds the rows read before the error.
        return rows;
    }

    /**
     * Runs sql with id as its only parameter and returns column 1 of the first row as a long; it
     * serves the max and count queries below.
     */
    private long count(Transaction trans, String sql, long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /** The containers of the delivery note, by sequence number. */
    public ArrayList loadAll(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return select(trans, "where PNC.PACKINGNOTE_ID = ?", packingNoteID);
    }

    /** loadAll in a transaction of the current session. */
    public ArrayList loadAll(long packingNoteID) throws ServerArchipelException {
        // The transaction comes from the current session and is released in finally, also when
        // loading fails.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return loadAll(trans, packingNoteID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /** True when the container is already on the delivery note. */
    public boolean existsPackingNoteContainerForPN(Transaction trans, long packingNoteID, long containerID) throws ServerArchipelException {
        // Loads the matching rows in full and only tests whether any came back.
        return !select(trans, "where PNC.PACKINGNOTE_ID = ? and PNC.CONTAINER_ID = ?", packingNoteID, containerID).isEmpty();
    }

    /** The sequence number the next container of the note gets. */
    public short getNextAvailableSequenceNrForPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // A note without containers gives max 0 and so 1; with 1 to 3 taken the next is 4. The
        // result is narrowed to short.
        return (short) (count(trans, "select nvl(max(SEQUENCENUMBER), 0) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID) + 1);
    }

    /** The colli of the note with a bag label. */
    public int getNrOfBaglabelsColiForPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return (int) count(trans, "select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and BAGLABELIDCODE is not null", packingNoteID);
    }

    /**
     * Counts every container row of the note, with or without a bag label.
     */
    public int getNumberOfContainersPerDeliveryNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return (int) count(trans, "select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID);
    }

    /** The first container of the (bulk) delivery note, or null. */
    public PackingNoteContainer getPackingNoteContainerFromPN(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Because loadAll orders by sequence number, this is the container with the lowest
        // sequence; null when the note has none.
        ArrayList rows = loadAll(trans, packingNoteID);
        return rows.isEmpty() ? null : (PackingNoteContainer) rows.get(0);
    }

    /** The containers of the delivery notes on the stop. */
    public ArrayList getPackingNoteContainersForStop(Transaction trans, long stopID) throws ServerArchipelException {
        // The join is placed ahead of WHERE in the text that select inserts after the table alias.
        return select(trans, "join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID where PN.STOP_ID = ?", stopID);
    }
}
