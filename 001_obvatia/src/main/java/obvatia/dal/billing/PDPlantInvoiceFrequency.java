/*
 * Maps plant invoice frequency rows to PlantInvoiceFrequency objects and back, on top of
 * PersistenceDelegate, which runs the SQL strings the constructor sets. create and store share
 * bindFields, so the column order of CREATE and STORE is kept in one place, and the connection
 * loadInfo reads the LOAD row through readFields. The Transaction loadInfo builds on that by also
 * loading the linked invoice frequency. The list methods first select keys with StatementPDHelper
 * and then load each record on its own, so each row found costs further queries. remove opens,
 * commits and releases a transaction of its own instead of joining the caller's.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * PlantInvoiceFrequency records (PLANTINVOICEFREQUENCY).
 *
 * @see obvatia.dal.billing.IPDPlantInvoiceFrequency
 */
@Repository
public final class PDPlantInvoiceFrequency extends PersistenceDelegate<PlantInvoiceFrequency> implements IPDPlantInvoiceFrequency {

    /**
     * Fills in the linked InvoiceFrequency in the Transaction loadInfo, after the record's own
     * load has set only the frequency's key.
     */
    private IPDInvoiceFrequency pdInvoiceFrequency;

    /**
     * The ? placeholders of CREATE and STORE must follow the order in which bindFields binds, and
     * the columns of LOAD the order in which readFields reads; changing one means changing the
     * other.
     */
    public PDPlantInvoiceFrequency() {
        TABLENAME = "PLANTINVOICEFREQUENCY";
        TABLENAME_ID = "PLANTINVOICEFREQUENCY_ID";
        TABLE_FIELDS = "plantinvoicefrequency_id, correctiondate, invoicefrequency_id, plant_id, systemuser_id, timestamp";
        CREATE = "insert into PLANTINVOICEFREQUENCY (PLANTINVOICEFREQUENCY_ID, CORRECTIONDATE, INVOICEFREQUENCY_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update PLANTINVOICEFREQUENCY set CORRECTIONDATE = ?, INVOICEFREQUENCY_ID = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTINVOICEFREQUENCY_ID = ?";
        LOAD = "select PLANTINVOICEFREQUENCY_ID, CORRECTIONDATE, INVOICEFREQUENCY_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ?";
        REMOVE = "delete from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ?";
        // Locks the row with for update and reads the user and timestamp last written, which
        // bindFields sets on every write.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ? for update";
    }

    /**
     * Takes the next key from getTableNextID and sets it on the object before the insert, so the
     * caller holds the new key. The six placeholders are filled as key 1, correction date 2,
     * frequency 3, plant 4, user 5 and timestamp 6.
     */
    public long create(Connection conn, PreparedStatement stmt, PlantInvoiceFrequency obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PLANTINVOICEFREQUENCY");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * STORE puts the key last, in its where clause. bindFields starting at 1 fills 1 to 5 and
     * returns 6, the key's index. When no row is updated the record no longer exists, and
     * NO_DATA_FOUND is raised.
     */
    public void store(Connection conn, PreparedStatement stmt, PlantInvoiceFrequency obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PlantInvoiceFrequency obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getCorrectionDate());
        // A missing reference is written as SQL NULL instead of a key.
        if (obj.getInvoiceFrequency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
        }
        if (obj.getPlant() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPlant().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // Each write stamps the row with the current time and with the user passed in, not with
        // the values already on the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * No row raises NO_DATA_FOUND. Column 1 is the key the object already has, so reading starts
     * at 2. Only the result set is closed here, because the statement belongs to the caller.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, PlantInvoiceFrequency obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, PlantInvoiceFrequency obj, int idx) throws SQLException {
        obj.setCorrectionDate(rs.getDate(idx++));
        // getLong returns 0 for SQL NULL, so wasNull is what tells an absent reference from key 0.
        // The new InvoiceFrequency carries only its key.
        long invoiceFrequencyID = rs.getLong(idx++);
        obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
        long plantID = rs.getLong(idx++);
        obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The record with its invoice frequency (its descriptions too), as the frequency boxes of the screens show it. */
    @Override
    public void loadInfo(Transaction trans, PlantInvoiceFrequency obj) throws ServerArchipelException {
        // After the base load the frequency holds only its key; the second load fills in the rest
        // of it.
        super.loadInfo(trans, obj);
        if (obj.getInvoiceFrequency() != null) {
            pdInvoiceFrequency.loadInfo(trans, obj.getInvoiceFrequency());
        }
    }

    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<PlantInvoiceFrequency> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<PlantInvoiceFrequency> list = new java.util.ArrayList<PlantInvoiceFrequency>();
        // Each key gets its own loadInfo, so the list keeps the query's order and every entry
        // comes with its frequency loaded.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            PlantInvoiceFrequency obj = new PlantInvoiceFrequency(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The plant invoice frequencies the criteria select, for a combo box. */
    public java.util.ArrayList getInfoForComboBox(Transaction trans, obvatia.util.SelectionCriteria sc) throws ServerArchipelException {
        // Hands the criteria on to the base class's getCollection unchanged.
        return getCollection(trans, sc);
    }

    /** The invoice frequencies of the plant. */
    public java.util.ArrayList getInvoiceFrequenciesForBDE(Transaction trans, long plantID) throws ServerArchipelException {
        // The records come back in the order of their frequency keys; a plant without rows gives
        // an empty list.
        return load(trans, "select PLANTINVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY where PLANT_ID = ? order by INVOICEFREQUENCY_ID", plantID);
    }

    /** The invoice frequency of the plant with the smallest number; null without. */
    public obvatia.bl.billing.InvoiceFrequency getSmallestInvoiceFrequencyForPlant(Transaction trans, long plantID) throws ServerArchipelException {
        // Joins INVOICEFREQUENCY so that the rows can be ordered by its number; the first key is
        // the smallest. For example, frequencies numbered 3 and 1 give the key of number 1.
        java.util.ArrayList<Long> l = StatementPDHelper.selectLongs(trans, "select F.INVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY P, INVOICEFREQUENCY F where F.INVOICEFREQUENCY_ID = P.INVOICEFREQUENCY_ID "
                + "and P.PLANT_ID = ? order by F.INVOICEFREQUENCYNUMBER", plantID);
        if (l.isEmpty()) {
            return null;
        }
        obvatia.bl.billing.InvoiceFrequency f = new obvatia.bl.billing.InvoiceFrequency(l.get(0));
        // Loads the frequency's details through a new PDInvoiceFrequency instance.
        new PDInvoiceFrequency().loadInfo(trans, f);
        return f;
    }

    /** Removes the plant's invoice frequency, in a transaction of its own. */
    public void remove(long plantID, long invoiceFrequencyID, int documentType) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = obvatia.dal.TransactionManager.getInstance().getTransaction(getSession());
            // nvl turns a null DOCUMENTTYPE into 0, so a documentType of 0 also removes rows that
            // have no document type. Every row of that plant, frequency and type is deleted.
            StatementPDHelper.update(trans, "delete from PLANTINVOICEFREQUENCY where PLANT_ID = ? and INVOICEFREQUENCY_ID = ? and nvl(DOCUMENTTYPE, 0) = ?", plantID, invoiceFrequencyID,
                    documentType);
            // Commits only when the delete succeeded. On an exception there is no commit, and
            // finally still releases the transaction.
            trans.commit();
        } finally {
            if (trans != null) {
                obvatia.dal.TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
}
