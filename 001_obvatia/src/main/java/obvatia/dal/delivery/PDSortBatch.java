/*
 * Reads and writes SORTBATCH rows for SortBatch objects and keeps a batch's counters, scan times
 * and export state up to date while garments are scanned. create, store and loadInfo take a
 * statement prepared from CREATE, STORE or LOAD; bindFields and readFields walk the columns in the
 * order of FIELDS, with the key first. The query and update methods run their own SQL on the
 * transaction's connection. They pass any error to ExceptionHandlerServer.handle and, if that
 * returns, fall back to null, false or the rows read so far. runSortBatchPreparation loads
 * definitions through pdSortBatchDefinition and makes one open batch per definition for tomorrow.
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
import java.util.Calendar;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The sort batches (SORTBATCH): the garments of a sort batch definition sorted together for a
 * date. STATUS: 0 open (garments come in), 1 sorted, 2 exported to the sorting system.
 *
 * @see obvatia.dal.delivery.IPDSortBatch
 */
@Repository
public final class PDSortBatch extends PersistenceDelegate<SortBatch> implements IPDSortBatch {

    /**
     * Column order shared by CREATE, LOAD, bindFields and readFields: the key is column 1 and the
     * other 19 follow. A new column must be added here, in STORE, to the placeholder count of
     * CREATE and at the same position in bindFields and readFields.
     */
    private static final String FIELDS = "SORTBATCH_ID, BATCHDATE, BATCHNUMBER, BYPASSSORTING, CLOSINGTIME, COLOR, DAY_ID, DESCRIPTION, EXPORTTIME, "
            + "NUMBEROFGARMENTS, NUMBEROFGARMENTSINSCAN, NUMBEROFGARMENTSNOINSCAN, NUMBEROFGARMENTSTOTAL, OUTSCANTIME, PLANT_ID, SHAREDBUFFERRAIL, "
            + "SORTBATCHDEFINITION_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * Loads each definition in runSortBatchPreparation; it is used there without a null check, so
     * it must be set before that method runs.
     */
    private IPDSortBatchDefinition pdSortBatchDefinition;

    public PDSortBatch() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        // 20 placeholders, one per column of FIELDS: the key, then the 19 that bindFields binds.
        CREATE = "insert into SORTBATCH (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The 19 non-key columns in bindFields order, then the key as placeholder 20, which is the
        // index bindFields returns when it starts at 1.
        STORE = "update SORTBATCH set BATCHDATE = ?, BATCHNUMBER = ?, BYPASSSORTING = ?, CLOSINGTIME = ?, COLOR = ?, DAY_ID = ?, DESCRIPTION = ?, EXPORTTIME = ?, "
                + "NUMBEROFGARMENTS = ?, NUMBEROFGARMENTSINSCAN = ?, NUMBEROFGARMENTSNOINSCAN = ?, NUMBEROFGARMENTSTOTAL = ?, OUTSCANTIME = ?, PLANT_ID = ?, "
                + "SHAREDBUFFERRAIL = ?, SORTBATCHDEFINITION_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCH_ID = ?";
        LOAD = "select " + FIELDS + " from SORTBATCH where SORTBATCH_ID = ?";
        REMOVE = "delete from SORTBATCH where SORTBATCH_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, SortBatch obj, long sysUserID) throws Exception {
        // The new key is drawn and set on obj before the insert, so it fills placeholder 1 and
        // bindFields starts at 2.
        long id = getTableNextID(conn, "SORTBATCH");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, SortBatch obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means no row has this key; this is raised as NO_DATA_FOUND instead of
        // being passed over silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // A missing reference, or one whose key is 0 or below (not saved yet), is written as NULL
        // rather than as that number.
        if (po == null || po.getID() <= 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, SortBatch obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getBatchDate());
        stmt.setLong(idx++, obj.getBatchNumber());
        // Booleans are stored as "Y"/"N"; readFields reads anything but "Y", NULL included, as
        // false.
        stmt.setString(idx++, obj.getByPasssorting() ? "Y" : "N");
        stmt.setString(idx++, obj.getClosingTime());
        // The color is stored as hex text, and readFields turns it back with
        // getColorFromHexaValue.
        stmt.setString(idx++, ABSUtil.getHexaCodeColor(obj.getColor()));
        setKey(stmt, idx++, obj.getDay());
        stmt.setString(idx++, obj.getDescription());
        stmt.setTimestamp(idx++, obj.getExportTime());
        stmt.setLong(idx++, obj.getNumberOfGarments());
        stmt.setLong(idx++, obj.getNumberOfGarmentsInscan());
        stmt.setLong(idx++, obj.getNumberOfGarmentsNoInscan());
        stmt.setLong(idx++, obj.getNumberOfGarmentsTotal());
        stmt.setString(idx++, obj.getOutscanTime());
        setKey(stmt, idx++, obj.getPlant());
        stmt.setString(idx++, obj.getSharedBufferRail() ? "Y" : "N");
        setKey(stmt, idx++, obj.getSortBatchDefinition());
        stmt.setInt(idx++, obj.getStatus());
        // The writer is the sysUserID passed in, not the object's own systemUserID.
        stmt.setLong(idx++, sysUserID);
        // TIMESTAMP is always the time of this write; the object's timestamp is not written.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        // Starting at 2 (create) gives 21; starting at 1 (store) gives 20, the place of the where
        // key.
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, SortBatch obj) throws Exception {
        ResultSet rs = null;
        try {
            // obj must already carry its key. Only the result set is closed here, because the
            // statement belongs to the caller.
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
    private static void readFields(ResultSet rs, SortBatch obj) throws SQLException {
        // Column 1 is the key, which the caller has already put on obj.
        int idx = 2;
        obj.setBatchDate(rs.getDate(idx++));
        obj.setBatchNumber(rs.getLong(idx++));
        obj.setByPasssorting("Y".equals(rs.getString(idx++)));
        obj.setClosingTime(rs.getString(idx++));
        obj.setColor(ABSUtil.getColorFromHexaValue(rs.getString(idx++)));
        // getLong gives 0 for NULL, so wasNull, which reports on the column just read, must follow
        // at once to tell a NULL key from 0.
        long id = rs.getLong(idx++);
        obj.setDay(rs.wasNull() ? null : new Day(id));
        obj.setDescription(rs.getString(idx++));
        obj.setExportTime(rs.getTimestamp(idx++));
        obj.setNumberOfGarments(rs.getLong(idx++));
        obj.setNumberOfGarmentsInscan(rs.getLong(idx++));
        obj.setNumberOfGarmentsNoInscan(rs.getLong(idx++));
        obj.setNumberOfGarmentsTotal(rs.getLong(idx++));
        obj.setOutscanTime(rs.getString(idx++));
        id = rs.getLong(idx++);
        obj.setPlant(rs.wasNull() ? null : new Plant(id));
        obj.setSharedBufferRail("Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        obj.setSortBatchDefinition(rs.wasNull() ? null : new SortBatchDefinition(id));
        // A NULL status reads as 0, which matches the nvl(STATUS, 0) the queries use for open
        // batches.
        obj.setStatus(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /** The open batch (status 0) of the definition for the date (null: the batch without date), or null. */
    public SortBatch getSortBatchForInscan(Transaction trans, long sortBatchDefinitionID, Date sortBatchDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A comparison with NULL never matches, so a missing date needs "is null". Placeholder
            // 2 exists only when a date is given, so it is bound only then. With several open
            // batches, order by key plus reading the first row gives the oldest.
            stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from SORTBATCH where SORTBATCHDEFINITION_ID = ? and nvl(STATUS, 0) = 0 and "
                    + (sortBatchDate == null ? "BATCHDATE is null" : "BATCHDATE = ?") + " order by SORTBATCH_ID");
            stmt.setLong(1, sortBatchDefinitionID);
            if (sortBatchDate != null) {
                stmt.setDate(2, sortBatchDate);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                SortBatch sb = new SortBatch(rs.getLong(1));
                readFields(rs, sb);
                return sb;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached when no open batch matches, or after a handled error.
        return null;
    }

    /** Per wearer of the batch's contents: {customer number, wearer number, wearer name, number of garments}, by customer and wearer. */
    public ArrayList getWearerCountPerSortBatch(Transaction trans, long sortBatchID) throws ServerArchipelException {
        // Raw list of Object[] rows, built as described above.
        ArrayList rows = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inner join on CUSTOMER drops contents rows without a matching customer. The
            // outer join on WEARER keeps rows without a wearer, grouped under a NULL wearer number
            // and name.
            stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, W.WEARERNUMBER, W.SEARCHNAME, count(*) from SORTBATCHCONTENTS SBC "
                    + "join CUSTOMER C on C.CUSTOMER_ID = SBC.CUSTOMER_ID left outer join WEARER W on W.WEARER_ID = SBC.WEARER_ID where SBC.SORTBATCH_ID = ? "
                    + "group by C.CUSTOMERNUMBER, W.WEARERNUMBER, W.SEARCHNAME order by C.CUSTOMERNUMBER, W.WEARERNUMBER");
            stmt.setLong(1, sortBatchID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong turns NULLs into 0. For example, three garments of customer 100 without
                // a wearer give {100, 0, null, 3}.
                rows.add(new Object[] { Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)), rs.getString(3), Long.valueOf(rs.getLong(4)) });
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /** True when no garment of the route stop lies in a batch of the definition that is still open (status 0). */
    public boolean isSortBatchSorted(Transaction trans, long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts the route stop's garments that sit in batches of this definition that are
            // still open; a NULL status counts as open.
            stmt = trans.getConnection().prepareStatement("select count(*) from SORTBATCHCONTENTS SBC, SORTBATCH SB where SBC.ROUTESTOP_ID = ? "
                    + "and SB.SORTBATCH_ID = SBC.SORTBATCH_ID and SB.SORTBATCHDEFINITION_ID = ? and nvl(SB.STATUS, 0) = 0");
            stmt.setLong(1, routeStopID);
            stmt.setLong(2, sortBatchDefinitionID);
            rs = stmt.executeQuery();
            // count(*) always yields one row, so the answer rests on the count: 0 gives true, and
            // 2 garments still open give false.
            return !rs.next() || rs.getLong(1) == 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Only reached after a handled error.
        return false;
    }

    /** The batches (SortBatch objects or keys) count as not exported again. */
    public void resetSortBatchExportFlag(Transaction trans, ArrayList batches) throws ServerArchipelException {
        // A null list changes nothing.
        if (batches == null) {
            return;
        }
        // Each element is a PersistentObject (its key is used) or a Number; any other type fails
        // the cast.
        for (Object o : batches) {
            // Only batches in status 2 go back to open with their export time cleared; a batch in
            // status 0 or 1 is left as it is. There is one update per batch, all within the
            // caller's transaction.
            StatementPDHelper.update(trans, "update SORTBATCH set EXPORTTIME = null, STATUS = 0 where SORTBATCH_ID = ? and STATUS = 2",
                    o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
        }
    }

    /** A garment of the batch passed a checkpoint: its contents row gets the time of the scan. */
    public void updateSortBatchForCheckPointScan(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        // Every contents row of the garment gets the time, whichever batch it is in.
        StatementPDHelper.update(trans, "update SORTBATCHCONTENTS set LASTSCANTIME = ? where UNIQUEITEM_ID = ?", new Timestamp(System.currentTimeMillis()), uniqueItemID);
    }

    /**
     * A garment went out: its contents row gets the time of the scan and its batch counts one
     * garment less in it and the time of the last outscan (hh:mm); for the sorting system (dvt)
     * the batch counts it as sorted out.
     */
    public void updateSortBatchForOutscan(Transaction trans, long uniqueItemID, boolean dvt) throws ServerArchipelException {
        // One instant serves both updates, so the batch's outscan time and the row's scan time
        // agree.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String time = ABSUtil.getABSDateFormatted(null, "HH:mm", now);
        // The subquery finds every batch that holds the garment. The guard nvl(NUMBEROFGARMENTS,
        // 0) > 0 keeps the count from going below 0: a batch at 0 is not updated at all, not even
        // its time or the dvt counter. For example, with dvt set, counts 5 and 2 become 4 and 3.
        StatementPDHelper.update(trans, "update SORTBATCH set NUMBEROFGARMENTS = nvl(NUMBEROFGARMENTS, 0) - 1, OUTSCANTIME = ?"
                + (dvt ? ", NUMBEROFGARMENTSNOINSCAN = nvl(NUMBEROFGARMENTSNOINSCAN, 0) + 1" : "")
                + " where SORTBATCH_ID in (select SORTBATCH_ID from SORTBATCHCONTENTS where UNIQUEITEM_ID = ?) and nvl(NUMBEROFGARMENTS, 0) > 0", time, uniqueItemID);
        // The contents row gets its scan time even when the guard above left its batch unchanged.
        StatementPDHelper.update(trans, "update SORTBATCHCONTENTS set LASTSCANTIME = ? where UNIQUEITEM_ID = ?", now, uniqueItemID);
    }

    /** The batch counts the number of garments scanned in changed by the number given (negative: less). */
    public void updateSortBatchMoveStop(Transaction trans, long sortBatchID, int numberOfGarments) throws ServerArchipelException {
        // A NULL count counts as 0 and there is no floor. For example, 10 changed by -3 gives 7,
        // and 2 changed by -3 gives -1.
        StatementPDHelper.update(trans, "update SORTBATCH set NUMBEROFGARMENTSINSCAN = nvl(NUMBEROFGARMENTSINSCAN, 0) + ? where SORTBATCH_ID = ?", numberOfGarments, sortBatchID);
    }

    /**
     * Prepares the sort batches of tomorrow for the plant: every sort batch definition of the
     * plant for the weekday of tomorrow (or without day) that has no batch for that date gets an
     * open one. Returns the number of batches made (Integer).
     */
    public Object runSortBatchPreparation(Transaction trans, long plantID) throws ServerArchipelException {
        // Tomorrow is today plus one calendar day in the JVM's default time zone, so month ends
        // roll over, as 31 January gives 1 February.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = new Date(cal.getTimeInMillis());
        int made = 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Keys are collected first and the query is closed before any insert, so no result set
        // stays open while create runs on the same transaction.
        ArrayList<Long> definitions = new ArrayList<Long>();
        try {
            // Picks the plant's definitions that have no day or whose day has tomorrow's weekday
            // number, and that have no batch dated tomorrow yet. A second run for the same day
            // therefore finds none and makes no duplicates. Batches are made in batch-number
            // order.
            stmt = trans.getConnection().prepareStatement("select SBD.SORTBATCHDEFINITION_ID from SORTBATCHDEFINITION SBD where SBD.PLANT_ID = ? "
                    + "and (SBD.DAY is null or SBD.DAY in (select D.DAY_ID from DAY D where D.DAYNUMBER = ?)) and not exists (select 1 from SORTBATCH SB "
                    + "where SB.SORTBATCHDEFINITION_ID = SBD.SORTBATCHDEFINITION_ID and SB.BATCHDATE = ?) order by SBD.BATCHNUMBER");
            stmt.setLong(1, plantID);
            stmt.setInt(2, ABSUtil.getABSDayOfWeek(tomorrow));
            stmt.setDate(3, tomorrow);
            rs = stmt.executeQuery();
            while (rs.next()) {
                definitions.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled query error the list may be empty or partial, so fewer batches, or none,
        // are made.
        for (Long definitionID : definitions) {
            SortBatchDefinition sbd = new SortBatchDefinition(definitionID);
            // The full definition is loaded so that its settings can be copied onto the new batch.
            pdSortBatchDefinition.loadInfo(trans, sbd);
            SortBatch sb = new SortBatch();
            sb.setPlant(new Plant(plantID));
            sb.setStatus(0);
            sb.setDay(sbd.getDay());
            sb.setBatchNumber(sbd.getBatchNumber());
            sb.setDescription(sbd.getDescription());
            sb.setSharedBufferRail(sbd.isSharedBufferRail());
            sb.setByPasssorting(sbd.isByPasssorting());
            // The definition holds its color as hex text; it is converted here, and bindFields
            // converts it back on insert.
            sb.setColor(ABSUtil.getColorFromHexaValue(sbd.getColor()));
            sb.setBatchDate(tomorrow);
            sb.setSortBatchDefinition(sbd);
            // The two-argument create is the one inherited from PersistenceDelegate.
            create(trans, sb);
            made++;
        }
        // For example, 3 definitions without a batch for tomorrow give Integer 3; if all already
        // have one, the result is 0.
        return Integer.valueOf(made);
    }
}
