/*
 * Maps invoice job schedules to and from INVOICEJOBSCHEDULE; each schedule is one run of an
 * invoice job, with its periods, dates, flags, status and results. Insert and update share
 * bindFields, so both write the twenty-six non-key columns in one order, and loadInfo reads them
 * back in LOAD's order. getInvoiceJobSchedules builds a query from criteria, a date and a status
 * filter, collects the IDs, and then loads each schedule. After a run,
 * updateAfterGeneratingProcess writes the results and updateStatus writes the status, each
 * touching only its own columns.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceJobSchedule
 */
@Repository
public final class PDInvoiceJobSchedule extends PersistenceDelegate<InvoiceJobSchedule> implements IPDInvoiceJobSchedule {

    /**
     * LOAD must match loadInfo, and CREATE and STORE must match bindFields, so any column change
     * touches all of them and TABLE_FIELDS.
     */
    public PDInvoiceJobSchedule() {
        TABLE_FIELDS = "invoicejobschedule_id, autoschedulenextrun, clientinvoices, corrections, cutoffdate, endtimestamp, exportrevenue, fromdate, fromdatenextperiod, generatecreditinvoice, invoicecreated, invoicedate, invoicefailed, invoicejob_id, priority, processingdate, starttimestamp, status, todate, todatenextperiod, totalvalueexclvat, totalvalueinclvat, typerun, weekstatistics, weeksinadvance, systemuser_id, timestamp";
        CREATE = "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, AUTOSCHEDULENEXTRUN, CLIENTINVOICES, CORRECTIONS, CUTOFFDATE, ENDTIMESTAMP, EXPORTREVENUE, FROMDATE, FROMDATENEXTPERIOD, GENERATECREDITINVOICE, INVOICECREATED, INVOICEDATE, INVOICEFAILED, INVOICEJOB_ID, PRIORITY, PROCESSINGDATE, STARTTIMESTAMP, STATUS, TODATE, TODATENEXTPERIOD, TOTALVALUEEXCLVAT, TOTALVALUEINCLVAT, TYPERUN, WEEKSTATISTICS, WEEKSINADVANCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICEJOBSCHEDULE set AUTOSCHEDULENEXTRUN = ?, CLIENTINVOICES = ?, CORRECTIONS = ?, CUTOFFDATE = ?, ENDTIMESTAMP = ?, EXPORTREVENUE = ?, FROMDATE = ?, FROMDATENEXTPERIOD = ?, GENERATECREDITINVOICE = ?, INVOICECREATED = ?, INVOICEDATE = ?, INVOICEFAILED = ?, INVOICEJOB_ID = ?, PRIORITY = ?, PROCESSINGDATE = ?, STARTTIMESTAMP = ?, STATUS = ?, TODATE = ?, TODATENEXTPERIOD = ?, TOTALVALUEEXCLVAT = ?, TOTALVALUEINCLVAT = ?, TYPERUN = ?, WEEKSTATISTICS = ?, WEEKSINADVANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOBSCHEDULE_ID = ?";
        LOAD = "select INVOICEJOBSCHEDULE_ID, AUTOSCHEDULENEXTRUN, CLIENTINVOICES, CORRECTIONS, CUTOFFDATE, ENDTIMESTAMP, EXPORTREVENUE, FROMDATE, FROMDATENEXTPERIOD, GENERATECREDITINVOICE, INVOICECREATED, INVOICEDATE, INVOICEFAILED, INVOICEJOB_ID, PRIORITY, PROCESSINGDATE, STARTTIMESTAMP, STATUS, TODATE, TODATENEXTPERIOD, TOTALVALUEEXCLVAT, TOTALVALUEINCLVAT, TYPERUN, WEEKSTATISTICS, WEEKSINADVANCE, SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
        REMOVE = "delete from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceJobSchedule obj, long sysUserID) throws Exception {
        // The key is set on obj and bound at 1; bindFields fills 2 to 27 and returns 28.
        long id = getTableNextID(conn, "INVOICEJOBSCHEDULE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceJobSchedule obj, long sysUserID) throws Exception {
        // bindFields fills 1 to 26 and returns 27, the where-clause placeholder; when no row is
        // updated, a NO_DATA_FOUND SQLException is raised.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceJobSchedule obj, int idx, long sysUserID) throws SQLException {
        // Flags are written as Y or N; loadInfo reads anything else, null included, as false.
        stmt.setString(idx++, obj.isAutoScheduleNextRun() ? "Y" : "N");
        stmt.setString(idx++, obj.isClientInvoices() ? "Y" : "N");
        stmt.setString(idx++, obj.isCorrections() ? "Y" : "N");
        // Date and timestamp columns take obj's values; only the final TIMESTAMP comes from the
        // clock.
        stmt.setDate(idx++, obj.getCutOffDate());
        stmt.setTimestamp(idx++, obj.getEndTimestamp());
        stmt.setString(idx++, obj.isExportRevenue() ? "Y" : "N");
        stmt.setDate(idx++, obj.getFromDate());
        stmt.setDate(idx++, obj.getFromDateNextPeriod());
        stmt.setString(idx++, obj.isGenerateCreditInvoice() ? "Y" : "N");
        stmt.setInt(idx++, obj.getInvoiceCreated());
        stmt.setDate(idx++, obj.getInvoiceDate());
        stmt.setInt(idx++, obj.getInvoiceFailed());
        // A missing invoice job is written as NULL, and loadInfo gives back a null job for it.
        if (obj.getInvoiceJob() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceJob().getID());
        }
        stmt.setInt(idx++, obj.getPriority());
        stmt.setDate(idx++, obj.getProcessingDate());
        stmt.setTimestamp(idx++, obj.getStartTimestamp());
        // STATUS is bound here as a byte, while updateStatus writes it as a long;
        // getInvoiceJobSchedules filters on STATUS = 1.
        stmt.setByte(idx++, obj.getStatus());
        stmt.setDate(idx++, obj.getToDate());
        stmt.setDate(idx++, obj.getToDateNextPeriod());
        stmt.setDouble(idx++, obj.getTotalValueExclVAT());
        stmt.setDouble(idx++, obj.getTotalValueInclVAT());
        stmt.setInt(idx++, obj.getTypeRun());
        stmt.setString(idx++, obj.isWeekStatistics() ? "Y" : "N");
        stmt.setShort(idx++, obj.getWeeksInAdvance());
        // The caller's system user and the time of the write are stored, not values held by obj.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceJobSchedule obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key that obj already holds; reading follows LOAD's select order.
            int idx = 2;
            obj.setAutoScheduleNextRun("Y".equals(rs.getString(idx++)));
            obj.setClientInvoices("Y".equals(rs.getString(idx++)));
            obj.setCorrections("Y".equals(rs.getString(idx++)));
            obj.setCutOffDate(rs.getDate(idx++));
            obj.setEndTimestamp(rs.getTimestamp(idx++));
            obj.setExportRevenue("Y".equals(rs.getString(idx++)));
            obj.setFromDate(rs.getDate(idx++));
            obj.setFromDateNextPeriod(rs.getDate(idx++));
            obj.setGenerateCreditInvoice("Y".equals(rs.getString(idx++)));
            obj.setInvoiceCreated(rs.getInt(idx++));
            obj.setInvoiceDate(rs.getDate(idx++));
            obj.setInvoiceFailed(rs.getInt(idx++));
            long invoiceJobID = rs.getLong(idx++);
            // wasNull tells a NULL job apart from ID 0; the InvoiceJob made here holds only its
            // ID.
            obj.setInvoiceJob(rs.wasNull() ? null : new InvoiceJob(invoiceJobID));
            obj.setPriority(rs.getInt(idx++));
            obj.setProcessingDate(rs.getDate(idx++));
            obj.setStartTimestamp(rs.getTimestamp(idx++));
            obj.setStatus(rs.getByte(idx++));
            obj.setToDate(rs.getDate(idx++));
            obj.setToDateNextPeriod(rs.getDate(idx++));
            obj.setTotalValueExclVAT(rs.getDouble(idx++));
            obj.setTotalValueInclVAT(rs.getDouble(idx++));
            obj.setTypeRun(rs.getInt(idx++));
            obj.setWeekStatistics("Y".equals(rs.getString(idx++)));
            obj.setWeeksInAdvance(rs.getShort(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            // Only the result set is closed; the statement passed in is left open.
            DbUtils.close(rs);
        }
    }

    /**
     * The schedules that the criteria select, processed on the date (null: any date); with
     * onlyScheduledJobs only those still waiting to run (status 1). Ordered by processing date and
     * priority.
     */
    public ArrayList getInvoiceJobSchedules(Transaction trans, SelectionCriteria sc, Date date, boolean onlyScheduledJobs) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList schedules = new ArrayList();
        try {
            // A null where part adds no condition from the criteria.
            String where = getSQLWhere(sc);
            // The 1 = 1 lets each optional condition be appended with a leading and, whichever of
            // them are present.
            StringBuilder sql = new StringBuilder("select INVOICEJOBSCHEDULE_ID from INVOICEJOBSCHEDULE where 1 = 1");
            if (where != null) {
                sql.append(" and ").append(where);
            }
            if (date != null) {
                sql.append(" and PROCESSINGDATE = ?");
            }
            if (onlyScheduledJobs) {
                sql.append(" and STATUS = 1");
            }
            // Ties on date and priority fall back to the ID, so the order is fixed.
            sql.append(" order by PROCESSINGDATE, PRIORITY, INVOICEJOBSCHEDULE_ID");
            stmt = trans.getConnection().prepareStatement(sql.toString());
            int idx = 1;
            if (where != null) {
                // The criteria's placeholders come first in the SQL, so their values are bound
                // first and the date follows them. Example: a where part with two markers puts the
                // date at index 3.
                doBindVariables(stmt, sc);
                idx += countBindMarkers(where);
            }
            if (date != null) {
                stmt.setDate(idx++, date);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            // The cursor and statement are closed before loadInfo runs for each ID on the same
            // transaction; nulling them keeps the finally block from closing them twice.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object id : ids) {
                InvoiceJobSchedule ijs = new InvoiceJobSchedule(((Long) id).longValue());
                // Each schedule's invoice job holds only its ID; unlike
                // PDInvoiceJob.getInvoiceJobScheduleForProcess, this method does not load the
                // job's own columns.
                loadInfo(trans, ijs);
                schedules.add(ijs);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the schedules loaded so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return schedules;
    }

    /**
     * Counts every question mark in the text. Example: "A = ? and B in (?, ?)" gives 3.
     */
    private static int countBindMarkers(String sql) {
        int n = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                n++;
            }
        }
        return n;
    }

    /** Writes the outcome of a run: the invoices created and failed, their totals and its times (its status is set by updateStatus). */
    public void updateAfterGeneratingProcess(Transaction trans, InvoiceJobSchedule ijs) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Only these six columns change; the status, flags and dates keep their stored values.
            stmt = trans.getConnection().prepareStatement("update INVOICEJOBSCHEDULE set INVOICECREATED = ?, INVOICEFAILED = ?, TOTALVALUEEXCLVAT = ?, "
                    + "TOTALVALUEINCLVAT = ?, STARTTIMESTAMP = ?, ENDTIMESTAMP = ? where INVOICEJOBSCHEDULE_ID = ?");
            stmt.setInt(1, ijs.getInvoiceCreated());
            stmt.setInt(2, ijs.getInvoiceFailed());
            stmt.setDouble(3, ijs.getTotalValueExclVAT());
            stmt.setDouble(4, ijs.getTotalValueInclVAT());
            stmt.setTimestamp(5, ijs.getStartTimestamp());
            stmt.setTimestamp(6, ijs.getEndTimestamp());
            stmt.setLong(7, ijs.getID());
            // The update count is not checked, so an unknown ID updates nothing and raises no
            // error.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateStatus(Transaction trans, long status, long invoiceJobScheduleID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Only STATUS changes; nothing else in the row is written.
            stmt = trans.getConnection().prepareStatement("update INVOICEJOBSCHEDULE set STATUS = ? where INVOICEJOBSCHEDULE_ID = ?");
            stmt.setLong(1, status);
            stmt.setLong(2, invoiceJobScheduleID);
            // A schedule ID that matches no row changes nothing and raises no error.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
