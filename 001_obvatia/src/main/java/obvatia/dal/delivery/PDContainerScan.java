/*
 * Stores container scans in CONTAINERSCAN and finds scans by primary ID. The constructor sets the
 * SQL texts. create, store and loadInfo get a statement prepared from them, and bindFields and
 * read keep the column order in one place. The two lookups run through selectFirst, which builds a
 * scan from the first matching row with read. getNextContainerScan and updateNextContainerScan let
 * a caller find the scan after a moment and set its previous stay.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The scans of containers (CONTAINERSCAN), found per container by its primary ID.
 *
 * @see obvatia.dal.delivery.IPDContainerScan
 */
@Repository
public final class PDContainerScan extends PersistenceDelegate<ContainerScan> implements IPDContainerScan {

    public PDContainerScan() {
        // TABLE_FIELDS, CREATE, STORE and LOAD name the same eleven columns in the same order.
        // bindFields and read depend on that order, so a column that is added or moved must change
        // all of these and both methods.
        TABLE_FIELDS = "containerscan_id, container_id, primaryid, transactiontype_id, scantimestamp, businessunit_id, distributionpoint_id, "
                + "stay_id, prevstay_id, systemuser_id, timestamp";
        CREATE = "insert into CONTAINERSCAN (CONTAINERSCAN_ID, CONTAINER_ID, PRIMARYID, TRANSACTIONTYPE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, "
                + "DISTRIBUTIONPOINT_ID, STAY_ID, PREVSTAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CONTAINERSCAN set CONTAINER_ID = ?, PRIMARYID = ?, TRANSACTIONTYPE_ID = ?, SCANTIMESTAMP = ?, BUSINESSUNIT_ID = ?, "
                + "DISTRIBUTIONPOINT_ID = ?, STAY_ID = ?, PREVSTAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERSCAN_ID = ?";
        LOAD = "select CONTAINERSCAN_ID, CONTAINER_ID, PRIMARYID, TRANSACTIONTYPE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, "
                + "STAY_ID, PREVSTAY_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINERSCAN where CONTAINERSCAN_ID = ?";
        REMOVE = "delete from CONTAINERSCAN where CONTAINERSCAN_ID = ?";
    }

    /**
     * The key from getTableNextID is set on the scan before binding, so the caller's object holds
     * its new ID. The key takes parameter 1 and the other ten columns follow from 2.
     */
    public long create(Connection conn, PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "CONTAINERSCAN");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
        // bindFields fills parameters 1 to 10 and returns 11, which is the key placeholder in the
        // where clause of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the ID matches no stored scan, and this is raised as the
        // no-data-found SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * A reference is written as its ID, or as SQL NULL when there is no object. A negative ID is
     * written as it is.
     */
    private void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ContainerScan obj, int idx, long sysUserID) throws SQLException {
        setKey(stmt, idx++, obj.getContainer());
        stmt.setString(idx++, obj.getPrimaryID());
        // A transaction type of zero or less is stored as NULL. read turns NULL back into 0
        // through getLong, so such a value loads as 0.
        if (obj.getTransactionTypeID() <= 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTransactionTypeID());
        }
        stmt.setTimestamp(idx++, obj.getScanTimestamp());
        setKey(stmt, idx++, obj.getBusinessUnit());
        setKey(stmt, idx++, obj.getDistributionPoint());
        setKey(stmt, idx++, obj.getStay());
        setKey(stmt, idx++, obj.getPrevStay());
        // The user and the change time come from this call, not from the scan, so each insert or
        // update stamps the current user and the server clock.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ContainerScan obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, obj);
        } finally {
            // Only the result set is closed here, because the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /** Fills the scan from a row in the column order of LOAD. */
    private void read(ResultSet rs, ContainerScan obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long containerID = rs.getLong(2);
        // wasNull refers to the getLong just before it, so each check must follow its own read. A
        // NULL column gives null, otherwise a stub object that holds only the ID.
        obj.setContainer(rs.wasNull() ? null : new Container(containerID));
        obj.setPrimaryID(rs.getString(3));
        obj.setTransactionTypeID(rs.getLong(4));
        obj.setScanTimestamp(rs.getTimestamp(5));
        long buID = rs.getLong(6);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
        long dpID = rs.getLong(7);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(dpID));
        long stayID = rs.getLong(8);
        obj.setStay(rs.wasNull() ? null : new Stay(stayID));
        long prevStayID = rs.getLong(9);
        obj.setPrevStay(rs.wasNull() ? null : new Stay(prevStayID));
        obj.setSystemUserID(rs.getLong(10));
        obj.setTimestamp(rs.getTimestamp(11));
    }

    /** The first scan of the container with the primary ID after the moment; null when there is none. */
    public ContainerScan getNextContainerScan(Transaction trans, Timestamp timestamp, String primaryID) throws ServerArchipelException {
        // Only scans strictly later than the moment qualify. Scans with the same scan time come in
        // ID order, so the lowest ID wins.
        ContainerScan scan = selectFirst(trans, "select CONTAINERSCAN_ID, CONTAINER_ID, PRIMARYID, TRANSACTIONTYPE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, "
                + "DISTRIBUTIONPOINT_ID, STAY_ID, PREVSTAY_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINERSCAN where PRIMARYID = ? and SCANTIMESTAMP > ? "
                + "order by SCANTIMESTAMP, CONTAINERSCAN_ID", primaryID, timestamp);
        return scan;
    }

    /** Gives the scan the stay that comes before it. */
    public void updateNextContainerScan(Transaction trans, long containerScanID, long prevStayID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The update count is not checked, so a scan ID that matches nothing changes no row
            // and raises nothing here.
            stmt = trans.getConnection().prepareStatement("update CONTAINERSCAN set PREVSTAY_ID = ? where CONTAINERSCAN_ID = ?");
            stmt.setLong(1, prevStayID);
            stmt.setLong(2, containerScanID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The latest scan of the container with the primary ID, which holds its current and previous
     * stay; a scan without stays when the container has none.
     */
    public ContainerScan getCurrentAndPreviousStay(Transaction trans, String primaryID) throws ServerArchipelException {
        // Newest scan time first, and the highest ID among equal times, so the last recorded scan
        // is picked.
        ContainerScan scan = selectFirst(trans, "select CONTAINERSCAN_ID, CONTAINER_ID, PRIMARYID, TRANSACTIONTYPE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, "
                + "DISTRIBUTIONPOINT_ID, STAY_ID, PREVSTAY_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINERSCAN where PRIMARYID = ? "
                + "order by SCANTIMESTAMP desc, CONTAINERSCAN_ID desc", primaryID, null);
        // Callers always get an object, and with no scan its stays are those of a new
        // ContainerScan.
        return (scan == null) ? new ContainerScan() : scan;
    }

    /**
     * Runs a query whose first placeholder is the primary ID and, when a timestamp is given, whose
     * second is that timestamp. Only the first row is read.
     */
    private ContainerScan selectFirst(Transaction trans, String sql, String primaryID, Timestamp timestamp) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            stmt.setString(1, primaryID);
            // The latest-scan query has a single placeholder, so it passes null and the second
            // bind is skipped.
            if (timestamp != null) {
                stmt.setTimestamp(2, timestamp);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                ContainerScan scan = new ContainerScan();
                read(rs, scan);
                return scan;
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer.handle returns, the method falls through to return null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
