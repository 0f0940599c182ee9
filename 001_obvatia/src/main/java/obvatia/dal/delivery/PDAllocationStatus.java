/*
 * Maps AllocationStatus objects to the ALLOCATIONSTATUS table with plain JDBC. The constructor
 * gives the base PersistenceDelegate its insert, update, load and delete SQL. create, store and
 * loadInfo then fill those statements through bindFields and readFields, which share one column
 * order, so a column added to one SQL string must be added to all of them and to both helpers. Two
 * extra methods find a row by date, distribution point and stock count schedule, and overwrite a
 * row's status. Every write stamps the system user and the current time.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.AllocationStatus;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * @see obvatia.dal.delivery.IPDAllocationStatus
 */
@Repository
public final class PDAllocationStatus extends PersistenceDelegate<AllocationStatus> implements IPDAllocationStatus {

    public PDAllocationStatus() {
        // The column lists are positional: bindFields, readFields and getAllocationStatus all rely
        // on ALLOCATIONSTATUS_ID coming first and the other columns in this order.
        TABLE_FIELDS = "allocationstatus_id, allocationdate, distributionpoint_link_id, status, stockcountschedule_link_id, webuser_id, systemuser_id, timestamp";
        CREATE = "insert into ALLOCATIONSTATUS (ALLOCATIONSTATUS_ID, ALLOCATIONDATE, DISTRIBUTIONPOINT_LINK_ID, STATUS, STOCKCOUNTSCHEDULE_LINK_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ALLOCATIONSTATUS set ALLOCATIONDATE = ?, DISTRIBUTIONPOINT_LINK_ID = ?, STATUS = ?, STOCKCOUNTSCHEDULE_LINK_ID = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ALLOCATIONSTATUS_ID = ?";
        LOAD = "select ALLOCATIONSTATUS_ID, ALLOCATIONDATE, DISTRIBUTIONPOINT_LINK_ID, STATUS, STOCKCOUNTSCHEDULE_LINK_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from ALLOCATIONSTATUS where ALLOCATIONSTATUS_ID = ?";
        REMOVE = "delete from ALLOCATIONSTATUS where ALLOCATIONSTATUS_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, AllocationStatus obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID and is set on obj before the insert, so obj holds the
        // new ID even if the insert then fails.
        long id = getTableNextID(conn, "ALLOCATIONSTATUS");
        obj.setID(id);
        stmt.setLong(1, id);
        // Placeholder 1 is the key. bindFields fills 2 to 8 and returns 9, matching CREATE's eight
        // placeholders.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, AllocationStatus obj, long sysUserID) throws Exception {
        // bindFields fills 1 to 7 and returns 8, which is where STORE expects the key.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that matches no row is raised as NO_DATA_FOUND instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, AllocationStatus obj, int idx, long sysUserID) throws SQLException {
        stmt.setDate(idx++, obj.getAllocationDate());
        // A missing reference is passed as -1 so that setKey writes NULL.
        setKey(stmt, idx++, obj.getDistributionPoint() == null ? -1L : obj.getDistributionPoint().getID());
        stmt.setInt(idx++, obj.getStatus());
        setKey(stmt, idx++, obj.getStockCountSchedule() == null ? -1L : obj.getStockCountSchedule().getID());
        setKey(stmt, idx++, obj.getWebUser() == null ? -1L : obj.getWebUser().getID());
        stmt.setLong(idx++, sysUserID);
        // The time of binding is stored, not the object's own timestamp.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    private static void setKey(PreparedStatement stmt, int idx, long id) throws SQLException {
        // Keys of 0 and below become NULL, so both the -1 for a missing reference and an unset 0
        // are stored as no link.
        if (id > 0) {
            stmt.setLong(idx, id);
        } else {
            stmt.setNull(idx, Types.NUMERIC);
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, AllocationStatus obj) throws Exception {
        ResultSet rs = null;
        try {
            // Binds the key into LOAD's one placeholder. Only the result set is closed here; the
            // statement stays with the caller.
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

    private static void readFields(ResultSet rs, AllocationStatus obj) throws SQLException {
        // Column 1, the key, is skipped because obj already holds it.
        int idx = 2;
        obj.setAllocationDate(rs.getDate(idx++));
        long id = rs.getLong(idx++);
        // getLong reads NULL as 0, so wasNull decides whether a reference exists. Each reference
        // is a bare object holding only its ID.
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
        obj.setStatus(rs.getInt(idx++));
        id = rs.getLong(idx++);
        obj.setStockCountSchedule(rs.wasNull() ? null : new StockCountSchedule(id));
        id = rs.getLong(idx++);
        obj.setWebUser(rs.wasNull() ? null : new WEBUser(id));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /**
     * The row of the consumption point of the stock count schedule (a key below 1: none) on the
     * date, or null.
     */
    public AllocationStatus getAllocationStatus(Transaction trans, Date allocationDate, long stockCountScheduleID, long distributionPointID)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nvl turns a missing schedule link into -1, so one equality covers rows with and
            // without a schedule.
            stmt = trans.getConnection().prepareStatement("select ALLOCATIONSTATUS_ID, ALLOCATIONDATE, DISTRIBUTIONPOINT_LINK_ID, STATUS, "
                    + "STOCKCOUNTSCHEDULE_LINK_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from ALLOCATIONSTATUS where ALLOCATIONDATE = ? "
                    + "and DISTRIBUTIONPOINT_LINK_ID = ? and nvl(STOCKCOUNTSCHEDULE_LINK_ID, -1) = ?");
            stmt.setDate(1, allocationDate);
            stmt.setLong(2, distributionPointID);
            // Example: a schedule ID of 0 is bound as -1 and finds the row whose
            // STOCKCOUNTSCHEDULE_LINK_ID is NULL; an ID of 42 finds only rows linked to 42.
            stmt.setLong(3, stockCountScheduleID > 0 ? stockCountScheduleID : -1L);
            rs = stmt.executeQuery();
            // Only the first matching row is read; any further rows with the same date and keys
            // are ignored.
            if (rs.next()) {
                AllocationStatus as = new AllocationStatus(rs.getLong(1));
                readFields(rs, as);
                return as;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public void updateStatus(Transaction trans, long allocationStatusID, int status, long webUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update ALLOCATIONSTATUS set STATUS = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where ALLOCATIONSTATUS_ID = ?");
            stmt.setInt(1, status);
            // A web user ID of 0 or below clears WEBUSER_ID.
            setKey(stmt, 2, webUserID);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, allocationStatusID);
            // The row count is not checked, so an unknown allocationStatusID changes nothing and
            // raises nothing, unlike store.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
