/*
 * Stores remit batches (a date, business unit, status and total amount) in REMITBATCH through the
 * PersistenceDelegate base; bindFields and readFields keep the column order of CREATE, STORE and
 * LOAD in one place. The other methods work on the caller's transaction. They close every open
 * batch, sum a batch's AR transactions into its total, check the current user's business units,
 * and find a batch by key or create an open one. Statuses are taken by type RB, with code 1 for
 * open batches and 2 for closed ones.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * RemitBatch records (REMITBATCH).
 *
 * @see obvatia.dal.billing.IPDRemitBatch
 */
@Repository
public final class PDRemitBatch extends PersistenceDelegate<RemitBatch> implements IPDRemitBatch {

    /**
     * The placeholder order of CREATE and STORE must match bindFields, and the columns of LOAD
     * must match readFields.
     */
    public PDRemitBatch() {
        TABLENAME = "REMITBATCH";
        TABLENAME_ID = "REMITBATCH_ID";
        TABLE_FIELDS = "remitbatch_id, batchdate, businessunit_id, status_id, totalamount, systemuser_id, timestamp";
        CREATE = "insert into REMITBATCH (REMITBATCH_ID, BATCHDATE, BUSINESSUNIT_ID, STATUS_ID, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update REMITBATCH set BATCHDATE = ?, BUSINESSUNIT_ID = ?, STATUS_ID = ?, TOTALAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REMITBATCH_ID = ?";
        LOAD = "select REMITBATCH_ID, BATCHDATE, BUSINESSUNIT_ID, STATUS_ID, TOTALAMOUNT, SYSTEMUSER_ID, TIMESTAMP from REMITBATCH where REMITBATCH_ID = ?";
        REMOVE = "delete from REMITBATCH where REMITBATCH_ID = ?";
        // Locks the row for update and reads the user and timestamp of the last write.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REMITBATCH where REMITBATCH_ID = ? for update";
    }

    /**
     * Sets the new key on the object before the insert. Placeholders are filled as key 1, date 2,
     * business unit 3, status 4, total 5, user 6 and timestamp 7.
     */
    public long create(Connection conn, PreparedStatement stmt, RemitBatch obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "REMITBATCH");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * bindFields starting at 1 fills 1 to 6 and returns 7 for the key. When no row is updated,
     * NO_DATA_FOUND is raised.
     */
    public void store(Connection conn, PreparedStatement stmt, RemitBatch obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, RemitBatch obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getBatchDate());
        // A missing business unit or status is written as SQL NULL.
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        if (obj.getStatus() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStatus().getID());
        }
        // The total is stored exactly as the object holds it; nothing here recomputes it from the
        // AR transactions.
        stmt.setDouble(idx++, obj.getTotalAmount());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    /**
     * No row raises NO_DATA_FOUND. Reading starts at column 2, after the known key.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, RemitBatch obj) throws Exception {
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
    private int readFields(ResultSet rs, RemitBatch obj, int idx) throws SQLException {
        obj.setBatchDate(rs.getDate(idx++));
        // getLong returns 0 for NULL, so wasNull decides whether a reference exists.
        long businessUnitID = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
        long statusID = rs.getLong(idx++);
        obj.setStatus(rs.wasNull() ? null : new Status(statusID));
        obj.setTotalAmount(rs.getDouble(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<RemitBatch> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<RemitBatch> list = new java.util.ArrayList<RemitBatch>();
        // One loadInfo per selected key, in the query's order.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            RemitBatch obj = new RemitBatch(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** Closes (status RB/2) the open remit batches of the portal. */
    public void closeAllRemitBatchPortal(Transaction trans) throws ServerArchipelException {
        // Affects every open batch of every business unit, and does so in the caller's
        // transaction. Both status keys are looked up inside the statement by STATUSTYPE and CODE.
        StatementPDHelper.update(trans, "update REMITBATCH set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'RB' and CODE = '2') "
                + "where STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'RB' and CODE = '1')");
    }

    /** Gives the batch the total of its AR transactions. */
    public void getMinRouteForRemitBatch(Transaction trans, RemitBatch rb) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nvl turns the sum of no rows into 0. For example, amounts 10.5 and -2.5 set the
            // total to 8.0. Only the object changes; nothing is written back to REMITBATCH.
            stmt = trans.getConnection().prepareStatement("select nvl(sum(AMOUNT), 0) from ARTRANSACTION where REMITBATCH_ID = ?");
            stmt.setLong(1, rb.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                rb.setTotalAmount(rs.getDouble(1));
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, and in that case the total is left as
            // it was.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** True when the business unit is one of those the current user's group may use (or the user has no such limit). */
    public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(Transaction trans, long businessUnitID, long customerID) throws ServerArchipelException {
        // A session without a user profile uses -1 as the user key.
        long userID = getSession().getSysUserProfile() == null ? -1L : getSession().getSysUserProfile().getID();
        java.util.ArrayList<Long> all = StatementPDHelper.selectLongs(trans, "select B.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP B, SYSTEMUSER U where U.USERGROUP_ID = B.USERGROUP_ID "
                + "and U.SYSTEMUSER_ID = ?", userID);
        // An empty list means the user's group has no limit, so the result is true; otherwise the
        // unit must be in the list. For example, with units 4 and 7, unit 7 gives true and unit 5
        // gives false.
        return all.isEmpty() || all.contains(Long.valueOf(businessUnitID));
    }

    /** The open remit batch of the business unit with the number, made when there is none. */
    public RemitBatch findRemitBatchOrCreateNewOne(Transaction trans, long batchID, obvatia.bl.plant.BusinessUnit businessUnit) throws ServerArchipelException {
        // The batch must match both the key and the business unit, so a key that belongs to
        // another unit finds nothing and leads to a new batch.
        java.util.ArrayList<RemitBatch> l = load(trans, "select REMITBATCH_ID from REMITBATCH where REMITBATCH_ID = ? and BUSINESSUNIT_ID = ?", batchID, businessUnit.getID());
        if (!l.isEmpty()) {
            return l.get(0);
        }
        // The new batch does not take batchID; create gives it the next table key, which is what
        // the caller gets back.
        RemitBatch rb = new RemitBatch();
        rb.setBusinessUnit(businessUnit);
        // The new batch is dated at the current time and gets status RB/1, looked up through
        // AppServer for the session's locale.
        rb.setBatchDate(new java.sql.Date(System.currentTimeMillis()));
        rb.setStatus(new obvatia.bl.delivery.Status(obvatia.bl.session.AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale())));
        create(trans, rb);
        return rb;
    }
}
