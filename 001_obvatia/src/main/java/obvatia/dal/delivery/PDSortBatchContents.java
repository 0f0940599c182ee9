/*
 * Reads and writes SORTBATCHCONTENTS rows, one per garment in a batch, and answers the lookups
 * used at inscan, outscan, export and when rows move between batches. As in PDSortBatch, FIELDS
 * fixes one column order, key first, for CREATE, STORE, LOAD, bindFields and readFields. Most
 * queries go through select, which joins SELECT with a join and where fragment and an order, binds
 * the values by position and builds each row with readFields. getCollection handles the condition
 * "sortBatch" itself and leaves other criteria to the base class; loadCustomerAndWearer adds
 * numbers and names to rows for listing and export.
 */
package obvatia.dal.delivery;

import obvatia.dal.customer.StatementPDHelper;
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
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The garments of the sort batches (SORTBATCHCONTENTS): per garment its batch, route stop,
 * customer, wearer, sequence and position in the batch.
 *
 * @see obvatia.dal.delivery.IPDSortBatchContents
 */
@Repository
public final class PDSortBatchContents extends PersistenceDelegate<SortBatchContents> implements IPDSortBatchContents {

    /**
     * 15 columns, the key first; readFields reads them in this order starting at column 2.
     */
    private static final String FIELDS = "SORTBATCHCONTENTS_ID, SORTBATCH_ID, ROUTESTOP_ID, CUSTOMER_ID, WEARER_ID, UNIQUEITEM_ID, IDCODE, SEQUENCENUMBER, POSITION, "
            + "EXPECTATIONLEVEL, ALTSORTPACKINGSEQUENCE, SORTSTRING, LASTSCANTIME, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * Every column is prefixed with the alias SBC, so joins with SORTBATCH, CUSTOMER or WEARER
     * cannot make names such as SORTBATCH_ID or TIMESTAMP ambiguous. The replace turns "A, B" into
     * "A, SBC.B", and the leading "SBC." covers the first column. The trailing space lets a
     * fragment follow.
     */
    private static final String SELECT = "select SBC." + FIELDS.replace(", ", ", SBC.") + " from SORTBATCHCONTENTS SBC ";

    /**
     * Used only by the export to load each garment.
     */
    private IPDUniqueItemNonPool pdUniqueItemNonPool;

    public PDSortBatchContents() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        // 15 placeholders: the key, then the 14 columns bindFields binds.
        CREATE = "insert into SORTBATCHCONTENTS (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The 14 non-key columns in bindFields order, then the key as placeholder 15.
        STORE = "update SORTBATCHCONTENTS set SORTBATCH_ID = ?, ROUTESTOP_ID = ?, CUSTOMER_ID = ?, WEARER_ID = ?, UNIQUEITEM_ID = ?, IDCODE = ?, SEQUENCENUMBER = ?, "
                + "POSITION = ?, EXPECTATIONLEVEL = ?, ALTSORTPACKINGSEQUENCE = ?, SORTSTRING = ?, LASTSCANTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where SORTBATCHCONTENTS_ID = ?";
        LOAD = "select " + FIELDS + " from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
        REMOVE = "delete from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
        // The key is drawn and set on obj before the insert, so bindFields starts at 2.
        long id = getTableNextID(conn, "SORTBATCHCONTENTS");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the key is missing; this is raised as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * A key of 0 or below means no reference and is written as NULL.
     */
    private static void setKey(PreparedStatement stmt, int idx, long id) throws SQLException {
        if (id > 0) {
            stmt.setLong(idx, id);
        } else {
            stmt.setNull(idx, Types.NUMERIC);
        }
    }

    /**
     * A missing object gives -1, which setKey then writes as NULL.
     */
    private static long key(PersistentObject po) {
        return po == null ? -1L : po.getID();
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SortBatchContents obj, int idx, long sysUserID) throws SQLException {
        setKey(stmt, idx++, key(obj.getSortBatch()));
        setKey(stmt, idx++, key(obj.getRouteStop()));
        setKey(stmt, idx++, key(obj.getCustomer()));
        setKey(stmt, idx++, key(obj.getWearer()));
        // The plain garment key wins when it is positive; otherwise the key of the
        // UniqueItemNonPool object is used; if neither is set, the column is NULL.
        setKey(stmt, idx++, obj.getUniqueItemID() > 0 ? obj.getUniqueItemID() : key(obj.getUniqueItemNonPool()));
        stmt.setString(idx++, obj.getIdCode());
        // These primitive values are never written as NULL; an unset one is stored as 0.
        stmt.setInt(idx++, obj.getSequenceNumber());
        stmt.setLong(idx++, obj.getPosition());
        stmt.setInt(idx++, obj.getExpectationLevel());
        stmt.setInt(idx++, obj.getAltSortPackingSequence());
        stmt.setString(idx++, obj.getSortString());
        stmt.setTimestamp(idx++, obj.getLastScanTime());
        // The writer is the sysUserID passed in, and TIMESTAMP is the time of this write.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SortBatchContents obj) throws Exception {
        ResultSet rs = null;
        try {
            // obj must already carry its key; the statement belongs to the caller, so only the
            // result set is closed.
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
    private static void readFields(ResultSet rs, SortBatchContents obj) throws SQLException {
        int idx = 2;
        // getLong gives 0 for NULL, so wasNull must follow each read at once to tell a NULL key
        // from 0.
        long id = rs.getLong(idx++);
        obj.setSortBatch(rs.wasNull() ? null : new SortBatch(id));
        id = rs.getLong(idx++);
        obj.setRouteStop(rs.wasNull() ? null : new RouteStop(id));
        id = rs.getLong(idx++);
        obj.setCustomer(rs.wasNull() ? null : new Customer(id));
        id = rs.getLong(idx++);
        obj.setWearer(rs.wasNull() ? null : new Wearer(id));
        id = rs.getLong(idx++);
        // Both lines test wasNull for the same column, since nothing is read in between. A NULL
        // gives -1 and no object; a value gives both the key and a UniqueItemNonPool with it, so
        // the two agree after a read.
        obj.setUniqueItemID(rs.wasNull() ? -1L : id);
        obj.setUniqueItemNonPool(rs.wasNull() ? null : new UniqueItemNonPool(id));
        obj.setIdCode(rs.getString(idx++));
        obj.setSequenceNumber(rs.getInt(idx++));
        obj.setPosition(rs.getLong(idx++));
        obj.setExpectationLevel(rs.getInt(idx++));
        obj.setAltSortPackingSequence(rs.getInt(idx++));
        obj.setSortString(rs.getString(idx++));
        obj.setLastScanTime(rs.getTimestamp(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /**
     * The placeholders in joinsAndWhere must match params in number and order. After a handled
     * error the rows read so far are returned.
     */
    private ArrayList<SortBatchContents> select(Transaction trans, String joinsAndWhere, String orderBy, Object... params) throws ServerArchipelException {
        ArrayList<SortBatchContents> rows = new ArrayList<SortBatchContents>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The fragments are joined into the SQL text as they are, so callers pass fixed SQL
            // and supply every value through params.
            stmt = trans.getConnection().prepareStatement(SELECT + joinsAndWhere + " order by " + orderBy);
            for (int i = 0; i < params.length; i++) {
                // setObject lets the driver choose the SQL type from the Java type of each value
                // (Long, Date, Integer).
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The key comes from column 1; readFields fills the rest from column 2 on.
                SortBatchContents sbc = new SortBatchContents(rs.getLong(1));
                readFields(rs, sbc);
                rows.add(sbc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /**
     * The contents of the sort batch of condition "sortBatch"; with condition
     * "changeOrderByCustomerWearer" ordered by customer and wearer number, else by sequence.
     * Other criteria select as usual.
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Object sortBatch = null;
        boolean byCustomerWearer = false;
        if (sc != null && sc.getConditions() != null) {
            // If "sortBatch" appears more than once, the last one wins.
            for (SelectionCriteria.ConditionObject co : sc.getConditions()) {
                if ("sortBatch".equals(co.field)) {
                    sortBatch = co.value;
                } else if ("changeOrderByCustomerWearer".equals(co.field)) {
                    byCustomerWearer = true;
                }
            }
        }
        // Without a batch the base class handles the whole criteria object; with one, all other
        // conditions are ignored.
        if (sortBatch == null) {
            return super.getCollection(trans, sc);
        }
        // The value is a PersistentObject (its key is used) or a Number.
        long sortBatchID = sortBatch instanceof PersistentObject ? ((PersistentObject) sortBatch).getID() : ((Number) sortBatch).longValue();
        if (!byCustomerWearer) {
            // The key breaks ties between equal sequence numbers.
            return select(trans, "where SBC.SORTBATCH_ID = ?", "SBC.SEQUENCENUMBER, SBC.SORTBATCHCONTENTS_ID", sortBatchID);
        }
        // Outer joins keep rows that have no customer or wearer; the joined tables are used here
        // only for ordering.
        ArrayList<SortBatchContents> rows = select(trans, "left outer join CUSTOMER C on C.CUSTOMER_ID = SBC.CUSTOMER_ID left outer join WEARER W "
                + "on W.WEARER_ID = SBC.WEARER_ID where SBC.SORTBATCH_ID = ?", "C.CUSTOMERNUMBER, W.WEARERNUMBER, SBC.SEQUENCENUMBER", sortBatchID);
        // The contents are listed per customer and wearer with their numbers and names.
        for (SortBatchContents sbc : rows) {
            // This costs one more query per row.
            loadCustomerAndWearer(trans, sbc);
        }
        return rows;
    }

    /** Fills the customer (number, name) and wearer (number, search and emblem name) of the contents row. */
    private void loadCustomerAndWearer(Transaction trans, SortBatchContents sbc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Outer joins, so a row without a customer or wearer still returns one row, with NULLs
            // in those columns.
            stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, C.NAME, W.WEARERNUMBER, W.SEARCHNAME, W.EMBLEMNAME from SORTBATCHCONTENTS SBC "
                    + "left outer join CUSTOMER C on C.CUSTOMER_ID = SBC.CUSTOMER_ID left outer join WEARER W on W.WEARER_ID = SBC.WEARER_ID "
                    + "where SBC.SORTBATCHCONTENTS_ID = ?");
            stmt.setLong(1, sbc.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only a row that has a customer gets its number and name filled in.
                if (sbc.getCustomer() != null) {
                    sbc.getCustomer().setNumber(rs.getLong(1));
                    sbc.getCustomer().setName(rs.getString(2));
                }
                // A row without a wearer gets a Wearer with key -1, so callers can always read
                // one; its number reads as 0 and its names as null. If the row is stored later,
                // that -1 is written as NULL.
                if (sbc.getWearer() == null) {
                    sbc.setWearer(new Wearer(-1L));
                }
                sbc.getWearer().setWearerNumber(rs.getLong(3));
                sbc.getWearer().setSearchName(rs.getString(4));
                sbc.getWearer().setEmblemName(rs.getString(5));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The contents of the route stop in batches still open (status 0), of the batch date when given
     * (java.sql.Date), grouped by batch.
     */
    public ArrayList getNewSortBatchesForRouteStop(Transaction trans, long routeStopID, Object batchDate) throws ServerArchipelException {
        // Only a java.sql.Date narrows the search; null or any other value returns the open
        // batches of every date. Rows of one batch come together, in sequence order.
        if (batchDate instanceof Date) {
            return select(trans, "join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID where SBC.ROUTESTOP_ID = ? and nvl(SB.STATUS, 0) = 0 and SB.BATCHDATE = ?",
                    "SBC.SORTBATCH_ID, SBC.SEQUENCENUMBER", routeStopID, batchDate);
        }
        return select(trans, "join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID where SBC.ROUTESTOP_ID = ? and nvl(SB.STATUS, 0) = 0",
                "SBC.SORTBATCH_ID, SBC.SEQUENCENUMBER", routeStopID);
    }

    /** The sequence number the next garment of the batch gets. */
    public int getNextSequenceNumber(Transaction trans, long sortBatchID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // One more than the highest number in use: an empty batch gives 1, and a highest
            // number of 7 gives 8.
            stmt = trans.getConnection().prepareStatement("select nvl(max(SEQUENCENUMBER), 0) + 1 from SORTBATCHCONTENTS where SORTBATCH_ID = ?");
            stmt.setLong(1, sortBatchID);
            rs = stmt.executeQuery();
            // The aggregate always yields a row; the fallback of 1 is only a guard.
            return rs.next() ? rs.getInt(1) : 1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Only reached after a handled error.
        return 1;
    }

    /** The garment's row in the batch, or null. */
    public SortBatchContents getSortBatchContentsForInscan(Transaction trans, long sortBatchID, long uniqueItemID) throws ServerArchipelException {
        // If the garment appears twice in the batch, the row with the lowest key is returned.
        ArrayList<SortBatchContents> rows = select(trans, "where SBC.SORTBATCH_ID = ? and SBC.UNIQUEITEM_ID = ?", "SBC.SORTBATCHCONTENTS_ID", sortBatchID, uniqueItemID);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The contents of the batch for the export to the Luumaki sorter, each with its garment
     * (flags loaded), customer and wearer, by sequence; the date is the day of the export.
     */
    public ArrayList getSortBatcheContentsForExportToLuumaki(Transaction trans, long sortBatchID, Date exportDate) throws ServerArchipelException {
        // Rows come in sequence order, with the key breaking ties, so the rows follow the order in
        // which they were sequenced.
        ArrayList<SortBatchContents> rows = select(trans, "where SBC.SORTBATCH_ID = ?", "SBC.SEQUENCENUMBER, SBC.SORTBATCHCONTENTS_ID", sortBatchID);
        for (SortBatchContents sbc : rows) {
            if (sbc.getUniqueItemNonPool() != null) {
                // The garment is loaded into the same object the row holds, so the row carries its
                // flags on return.
                pdUniqueItemNonPool.load(trans, sbc.getUniqueItemNonPool());
            }
            loadCustomerAndWearer(trans, sbc);
        }
        return rows;
    }

    /** The row moves to the sort batch and route stop given. */
    public void updateSortBatchAndRS(Transaction trans, long sortBatchContentsID, long sortBatchID, long routeStopID) throws ServerArchipelException {
        // Unlike the export move below, this update also stamps the transaction's user and the
        // current time.
        StatementPDHelper.update(trans, "update SORTBATCHCONTENTS set SORTBATCH_ID = ?, ROUTESTOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHCONTENTS_ID = ?",
                sortBatchID, routeStopID, trans.getSysUserID(), new Timestamp(System.currentTimeMillis()), sortBatchContentsID);
    }

    /**
     * The contents of the batches (SortBatch objects or keys) exported together go to the sort
     * batch given; with alternate sorting their packing sequence becomes their sequence number.
     */
    public void updateSortbatchContentsFromExport(Transaction trans, ArrayList batches, long sortBatchID, boolean alternateSorting) throws ServerArchipelException {
        // A null list changes nothing.
        if (batches == null) {
            return;
        }
        for (Object o : batches) {
            // Each element is a PersistentObject (its key is used) or a Number; any other type
            // fails the cast.
            long batchID = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
            // Both assignments see the row's old values, so ALTSORTPACKINGSEQUENCE gets the
            // sequence number the row had in its old batch. Sequence numbers are not renumbered,
            // so rows merged from batches 11 and 12 into 20 can share numbers. A batch in the list
            // equal to sortBatchID is updated onto itself with no change.
            StatementPDHelper.update(trans, "update SORTBATCHCONTENTS set SORTBATCH_ID = ?" + (alternateSorting ? ", ALTSORTPACKINGSEQUENCE = SEQUENCENUMBER" : "")
                    + " where SORTBATCH_ID = ?", sortBatchID, batchID);
        }
    }

    /** The garment's latest row in a batch that is not exported (status 2), or null; the sorting type does not narrow it. */
    public SortBatchContents getSortBatchContentsForOutscan(Transaction trans, long uniqueItemID, int sortingType) throws ServerArchipelException {
        // Rows in batches with status 0, 1 or NULL qualify; descending keys make the most recent
        // row come first.
        ArrayList<SortBatchContents> rows = select(trans, "join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID where SBC.UNIQUEITEM_ID = ? "
                + "and nvl(SB.STATUS, 0) <> 2", "SBC.SORTBATCHCONTENTS_ID desc", uniqueItemID);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** As the overload above, of the customer (> 0) and the wearer with the number (> 0). */
    public SortBatchContents getSortBatchContentsForOutscan(Transaction trans, long uniqueItemID, int sortingType, long customerID, long wearerNumber)
            throws ServerArchipelException {
        // Each filter value is bound twice because each ? is a separate placeholder, and a value
        // of 0 or below turns that filter off. For example, customerID 0 and wearerNumber 15 match
        // any customer's wearer 15. With the wearer filter on, rows without a wearer drop out,
        // since their W.WEARERNUMBER is NULL.
        ArrayList<SortBatchContents> rows = select(trans, "join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID left outer join WEARER W on W.WEARER_ID = SBC.WEARER_ID "
                + "where SBC.UNIQUEITEM_ID = ? and nvl(SB.STATUS, 0) <> 2 and (? <= 0 or SBC.CUSTOMER_ID = ?) and (? <= 0 or W.WEARERNUMBER = ?)",
                "SBC.SORTBATCHCONTENTS_ID desc", uniqueItemID, customerID, customerID, wearerNumber, wearerNumber);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
