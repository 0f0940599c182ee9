/*
 * Maps invoice jobs to and from the INVOICEJOB table and answers the billing queries built around
 * them. create, store and loadInfo work on statements laid out as CREATE, STORE and LOAD. Insert
 * and update share bindFields, so both write the columns in one order. loadDetails adds the job's
 * business units and invoice frequency through the other delegates.
 * getInvoiceJobScheduleForProcess joins schedules to active jobs to find the runs that are due,
 * and the two frequency lookups both go through selectLong.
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
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceJob
 */
@Repository
public final class PDInvoiceJob extends PersistenceDelegate<InvoiceJob> implements IPDInvoiceJob {

    /**
     * Sets the inherited SQL strings. LOAD's select list must match the order in which loadInfo
     * reads, and CREATE and STORE must match bindFields, so a new column goes into all four and
     * into TABLE_FIELDS.
     */
    public PDInvoiceJob() {
        TABLE_FIELDS = "invoicejob_id, active, cluster_id, code, description, emailaddresssummary, excludecustomersincluster, generationrunfrequency_id, generationrunjobday, invoicefrequency_id, invoicetype, simulationrunfrequency_id, simulationrunjobday, systemuser_id, timestamp";
        CREATE = "insert into INVOICEJOB (INVOICEJOB_ID, ACTIVE, CLUSTER_ID, CODE, DESCRIPTION, EMAILADDRESSSUMMARY, EXCLUDECUSTOMERSINCLUSTER, GENERATIONRUNFREQUENCY_ID, GENERATIONRUNJOBDAY, INVOICEFREQUENCY_ID, INVOICETYPE, SIMULATIONRUNFREQUENCY_ID, SIMULATIONRUNJOBDAY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update INVOICEJOB set ACTIVE = ?, CLUSTER_ID = ?, CODE = ?, DESCRIPTION = ?, EMAILADDRESSSUMMARY = ?, EXCLUDECUSTOMERSINCLUSTER = ?, GENERATIONRUNFREQUENCY_ID = ?, GENERATIONRUNJOBDAY = ?, INVOICEFREQUENCY_ID = ?, INVOICETYPE = ?, SIMULATIONRUNFREQUENCY_ID = ?, SIMULATIONRUNJOBDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOB_ID = ?";
        LOAD = "select INVOICEJOB_ID, ACTIVE, CLUSTER_ID, CODE, DESCRIPTION, EMAILADDRESSSUMMARY, EXCLUDECUSTOMERSINCLUSTER, GENERATIONRUNFREQUENCY_ID, GENERATIONRUNJOBDAY, INVOICEFREQUENCY_ID, INVOICETYPE, SIMULATIONRUNFREQUENCY_ID, SIMULATIONRUNJOBDAY, SYSTEMUSER_ID, TIMESTAMP from INVOICEJOB where INVOICEJOB_ID = ?";
        REMOVE = "delete from INVOICEJOB where INVOICEJOB_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceJob obj, long sysUserID) throws Exception {
        // Takes the next key for INVOICEJOB and puts it on obj before binding, so the caller's
        // object carries the same key that create returns.
        long id = getTableNextID(conn, "INVOICEJOB");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key fills placeholder 1 and bindFields fills 2 to 15, the fourteen other columns of
        // CREATE; the index it returns (16) is not needed here.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceJob obj, long sysUserID) throws Exception {
        // In STORE the key comes last: bindFields fills 1 to 14 and returns 15, which is the
        // placeholder of the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No row updated means no job has this ID; the SQLException carries
        // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceJob obj, int idx, long sysUserID) throws SQLException {
        // Flags are written as Y or N; loadInfo reads anything but Y, null included, as false.
        stmt.setString(idx++, obj.isActive() ? "Y" : "N");
        // Each optional reference (the cluster and the three frequencies) is written as NULL when
        // absent and otherwise as its ID.
        if (obj.getCluster() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCluster().getID());
        }
        stmt.setString(idx++, obj.getCode());
        stmt.setString(idx++, obj.getDescription());
        stmt.setString(idx++, obj.getEmailAddressSummary());
        stmt.setString(idx++, obj.isExcludeCustomersIncluster() ? "Y" : "N");
        if (obj.getGenerationRunFrequency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getGenerationRunFrequency().getID());
        }
        stmt.setInt(idx++, obj.getGenerationRunJobDay());
        if (obj.getInvoiceFrequency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
        }
        stmt.setInt(idx++, obj.getInvoiceType());
        if (obj.getSimulationRunFrequency() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSimulationRunFrequency().getID());
        }
        stmt.setInt(idx++, obj.getSimulationRunJobDay());
        // The system user and the time of the write come from the caller and the clock, not from
        // obj, so every create and store stamps SYSTEMUSER_ID and TIMESTAMP anew.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceJob obj) throws Exception {
        ResultSet rs = null;
        try {
            // Binds the key; when no row comes back, a NO_DATA_FOUND SQLException is raised before
            // any field is touched.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key that obj already holds, so reading starts at 2 and follows
            // LOAD's select order.
            int idx = 2;
            obj.setActive("Y".equals(rs.getString(idx++)));
            long clusterID = rs.getLong(idx++);
            // getLong returns 0 for NULL, so wasNull decides between no cluster and a Cluster that
            // holds only its ID; the referenced rows are not loaded here.
            obj.setCluster(rs.wasNull() ? null : new Cluster(clusterID));
            obj.setCode(rs.getString(idx++));
            obj.setDescription(rs.getString(idx++));
            obj.setEmailAddressSummary(rs.getString(idx++));
            obj.setExcludeCustomersIncluster("Y".equals(rs.getString(idx++)));
            long generationRunFrequencyID = rs.getLong(idx++);
            obj.setGenerationRunFrequency(rs.wasNull() ? null : new InvoiceFrequency(generationRunFrequencyID));
            obj.setGenerationRunJobDay(rs.getInt(idx++));
            long invoiceFrequencyID = rs.getLong(idx++);
            obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
            obj.setInvoiceType(rs.getInt(idx++));
            long simulationRunFrequencyID = rs.getLong(idx++);
            obj.setSimulationRunFrequency(rs.wasNull() ? null : new InvoiceFrequency(simulationRunFrequencyID));
            obj.setSimulationRunJobDay(rs.getInt(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            // Only the result set is closed; the statement passed in is left open.
            DbUtils.close(rs);
        }
    }

    /**
     * Delegates through which getInvoiceJobScheduleForProcess and loadDetails read the schedule,
     * business-unit and frequency rows.
     */
    private IPDInvoiceJobSchedule pdInvoiceJobSchedule;
    private IPDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
    private IPDInvoiceFrequency pdInvoiceFrequency;

    /**
     * The business units of the job (each with its business unit loaded) and its invoice
     * frequency.
     */
    @Override
    public void loadDetails(Transaction trans, InvoiceJob obj) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // PDInvoiceJobBusinessUnit.getDBColumnByProperty turns the property invoiceJob into
        // INVOICEJOB_ID; the other two arguments of addCondition are passed as they stand.
        sc.addCondition("invoiceJob", 1, Long.valueOf(obj.getID()), 9);
        obj.setAllInvoiceJobBusinessUnits(pdInvoiceJobBusinessUnit.getCollection(trans, sc));
        // Only the invoice frequency is filled in; the cluster and the two run frequencies keep
        // just the IDs that loadInfo set.
        if (obj.getInvoiceFrequency() != null) {
            pdInvoiceFrequency.loadInfo(trans, obj.getInvoiceFrequency());
        }
    }

    public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Returns the same rows that getCollection gives for the criteria.
        return getCollection(trans, sc);
    }

    /**
     * The schedules of active invoice jobs that wait to run (status 1) and are due at the start
     * date, by processing date and priority; each with its invoice job loaded.
     */
    public ArrayList getInvoiceJobScheduleForProcess(Transaction trans, Date startDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ids = new ArrayList();
        ArrayList schedules = new ArrayList();
        try {
            // PROCESSINGDATE <= ? makes overdue schedules due as well, not only those of the start
            // date; ties on date and priority fall back to the schedule ID, so the order is fixed.
            stmt = trans.getConnection().prepareStatement("select S.INVOICEJOBSCHEDULE_ID, S.INVOICEJOB_ID from INVOICEJOBSCHEDULE S, INVOICEJOB J "
                    + "where S.INVOICEJOB_ID = J.INVOICEJOB_ID and J.ACTIVE = 'Y' and S.STATUS = 1 and S.PROCESSINGDATE <= ? "
                    + "order by S.PROCESSINGDATE, S.PRIORITY, S.INVOICEJOBSCHEDULE_ID");
            stmt.setDate(1, startDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row is kept as a pair: the schedule ID at 0 and the job ID at 1.
                ids.add(new long[] { rs.getLong(1), rs.getLong(2) });
            }
            // The cursor and statement are closed before the loads below run on the same
            // transaction; nulling them keeps the finally block from closing them a second time.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object o : ids) {
                long[] key = (long[]) o;
                InvoiceJobSchedule ijs = new InvoiceJobSchedule(key[0]);
                pdInvoiceJobSchedule.loadInfo(trans, ijs);
                InvoiceJob ij = new InvoiceJob(key[1]);
                // The job is loaded through this delegate, so the schedule gets a job with its
                // columns rather than the ID-only job that its own loadInfo creates.
                loadInfo(trans, ij);
                ijs.setInvoiceJob(ij);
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

    /** The first long of the query's first row; -999 when it selects none. */
    private long selectLong(Transaction trans, String sql, long param) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            // Every query passed in must have exactly one placeholder, and param is bound to it.
            stmt.setLong(1, param);
            rs = stmt.executeQuery();
            // Only the first row counts; a NULL value there falls through to -999, just as no row
            // does.
            if (rs.next()) {
                long value = rs.getLong(1);
                if (!rs.wasNull()) {
                    return value;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // -999 is also returned when handle returns after an exception.
        return -999L;
    }

    /**
     * The shortest invoice frequency that the activities invoiced by the business unit use; -999 when
     * the business unit invoices no activity with a frequency.
     */
    public long getInvoiceFrequencyID(Transaction trans, long businessUnitID) throws ServerArchipelException {
        // Ties on INVOICEFREQUENCYNUMBER go to the lowest INVOICEFREQUENCY_ID. Example: activities
        // using frequencies numbered 3 and 1 give the ID of the one numbered 1.
        return selectLong(trans, "select CA.INVOICEFREQUENCY_ID from CUSTOMERACTIVITIES CA, INVOICEFREQUENCY F "
                + "where CA.INVOICEFREQUENCY_ID = F.INVOICEFREQUENCY_ID and CA.INVOICEBUSINESSUNIT_ID = ? order by F.INVOICEFREQUENCYNUMBER, F.INVOICEFREQUENCY_ID", businessUnitID);
    }

    /** The invoice frequency of the cluster; 0 when it has none. */
    public long getInvoiceFrequencyFromCluster(Transaction trans, long clusterID) throws ServerArchipelException {
        long id = selectLong(trans, "select INVOICEFREQUENCY_ID from CLUSTER where CLUSTER_ID = ?", clusterID);
        // -999 stands both for a missing cluster and for a cluster whose INVOICEFREQUENCY_ID is
        // NULL, and both become 0. Example: a cluster with frequency 12 gives 12.
        return id == -999L ? 0 : id;
    }
}
