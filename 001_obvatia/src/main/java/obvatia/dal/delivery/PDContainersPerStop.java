/*
 * Stores CONTAINERSPERSTOP rows, each linking a distribution point and a container type to a
 * quantity, and lists them for one distribution point. The shared SELECT head serves both LOAD and
 * the grid query. readFields reads its columns from the second one on, so both paths fill objects
 * the same way. create and store bind through bindFields, which writes references through setID.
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
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The containers per stop (CONTAINERSPERSTOP): how many containers of a type a distribution point
 * gets at each stop.
 *
 * @see obvatia.dal.delivery.IPDContainersPerStop
 */
@Repository
public final class PDContainersPerStop extends PersistenceDelegate<ContainersPerStop> implements IPDContainersPerStop {

    /**
     * The alias CPS lets the grid query join CONTAINERTYPE after this head. readFields expects the
     * column order given here.
     */
    private static final String SELECT = "select CPS.CONTAINERSPERSTOP_ID, CPS.DISTRIBUTIONPOINT_ID, CPS.CONTAINERTYPE_ID, CPS.QUANTITY, CPS.SYSTEMUSER_ID, CPS.TIMESTAMP from CONTAINERSPERSTOP CPS ";

    public PDContainersPerStop() {
        TABLE_FIELDS = "containersperstop_id, distributionpoint_id, containertype_id, quantity, systemuser_id, timestamp";
        CREATE = "insert into CONTAINERSPERSTOP (CONTAINERSPERSTOP_ID, DISTRIBUTIONPOINT_ID, CONTAINERTYPE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update CONTAINERSPERSTOP set DISTRIBUTIONPOINT_ID = ?, CONTAINERTYPE_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERSPERSTOP_ID = ?";
        LOAD = SELECT + "where CPS.CONTAINERSPERSTOP_ID = ?";
        REMOVE = "delete from CONTAINERSPERSTOP where CONTAINERSPERSTOP_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, ContainersPerStop obj, long sysUserID) throws Exception {
        // The new key is set on the object before binding and takes parameter 1, so the caller's
        // object holds it after the insert.
        long id = getTableNextID(conn, "CONTAINERSPERSTOP");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ContainersPerStop obj, long sysUserID) throws Exception {
        // bindFields fills parameters 1 to 5 and returns 6, the key placeholder in the where
        // clause of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row is raised as the no-data-found SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the columns after the key, in the order of CREATE and STORE; returns the next index. */
    private int bindFields(PreparedStatement stmt, ContainersPerStop obj, int idx, long sysUserID) throws SQLException {
        setID(stmt, idx++, obj.getDistributionPoint());
        setID(stmt, idx++, obj.getContainerType());
        stmt.setInt(idx++, obj.getQuantity());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // A missing reference or a negative ID is written as NULL, so an object with ID -1 leaves
        // the column empty rather than storing -1. An ID of 0 is written as 0.
        if (po == null || po.getID() < 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ContainersPerStop obj) throws Exception {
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

    /** Reads the columns of SELECT after the key. */
    static void readFields(ResultSet rs, ContainersPerStop obj) throws SQLException {
        // Column 1 is the key, which the caller has already set: loadInfo through the object it
        // was given, the grid query through the constructor.
        int idx = 2;
        long id;
        id = rs.getLong(idx++);
        // wasNull refers to the getLong just before it. A NULL reference gives null, otherwise a
        // stub that holds only the ID.
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
        id = rs.getLong(idx++);
        obj.setContainerType(rs.wasNull() ? null : new ContainerType(id));
        obj.setQuantity(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }


    /** The containers per stop of the distribution point, by container type. */
    public ArrayList getAllContainersPerStopForGrid(Transaction trans, long distributionPointID) throws ServerArchipelException {
        ArrayList<ContainersPerStop> list = new ArrayList<ContainersPerStop>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The outer join keeps rows whose container type has no CONTAINERTYPE row. They are
            // still listed, and their place in the code order depends on how the database sorts
            // NULL.
            stmt = trans.getConnection().prepareStatement(SELECT + "left outer join CONTAINERTYPE CT on CT.CONTAINERTYPE_ID = CPS.CONTAINERTYPE_ID "
                    + "where CPS.DISTRIBUTIONPOINT_ID = ? order by CT.CODE");
            stmt.setLong(1, distributionPointID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContainersPerStop cps = new ContainersPerStop(rs.getLong(1));
                readFields(rs, cps);
                list.add(cps);
            }
        } catch (Exception e) {
            // If the handler returns, the list holds the rows read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
