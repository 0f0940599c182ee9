/*
 * Maps picked-up container quantities to rows of PICKEDUPCONTAINERS and back. The constructor
 * fills the SQL templates. create and store bind parameters in the order of those templates
 * through bindFields, and loadInfo and select read rows back through readFields. Both helpers
 * follow the column order of FIELDS with the key first. The finders join STOP so they can filter
 * by route control or customer and sort by stop number. findContainerPickupToAddToRouteControl
 * builds unsaved rows with quantity 0. updatePickedUpContainersQuantity rewrites the quantity of
 * one row that already exists.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The containers picked up at the stops of a route control (PICKEDUPCONTAINERS): per stop,
 * distribution point and container type the quantity picked up.
 *
 * @see obvatia.dal.delivery.IPDPickedUpContainers
 */
@Repository
public final class PDPickedUpContainers extends PersistenceDelegate<PickedUpContainers> implements IPDPickedUpContainers {

    /**
     * Column order shared by every statement here: the key is first, and readFields relies on that
     * order from position 2 on.
     */
    private static final String FIELDS = "PICKEDUPCONTAINERS_ID, STOP_ID, DISTRIBUTIONPOINT_LINK_ID, CONTAINERTYPE_ID, PICKEDUPQUANTITY, SYSTEMUSER_ID, TIMESTAMP";

    public PDPickedUpContainers() {
        TABLE_FIELDS = FIELDS.toLowerCase();
        // The key is the first parameter in CREATE but the last in STORE, which is why bindFields
        // starts at 2 for create and at 1 for store.
        CREATE = "insert into PICKEDUPCONTAINERS (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PICKEDUPCONTAINERS set STOP_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, CONTAINERTYPE_ID = ?, PICKEDUPQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where PICKEDUPCONTAINERS_ID = ?";
        LOAD = "select " + FIELDS + " from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ?";
        REMOVE = "delete from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ?";
    }

    /**
     * Takes a new key from getTableNextID and puts it on the object before binding, so the
     * caller's object carries the same key as the inserted row.
     */
    public long create(Connection conn, PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PICKEDUPCONTAINERS");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update count of 0 means no row has the object's key. The NO_DATA_FOUND code goes into
        // the vendor code of the SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PickedUpContainers obj, int idx, long sysUserID) throws SQLException {
        // Stop and container type must be set on the object, because their IDs are read without a
        // null check. Only the distribution point may be missing, and it is then written as NULL.
        stmt.setLong(idx++, obj.getStop().getID());
        if (obj.getDistributionPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDistributionPoint().getID());
        }
        stmt.setLong(idx++, obj.getContainerType().getID());
        stmt.setInt(idx++, obj.getPickedUpQuantity());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the current time when the row is written, not the value held on
        // the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PickedUpContainers obj) throws Exception {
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
    private static void readFields(ResultSet rs, PickedUpContainers obj) throws SQLException {
        // Starts at column 2 because column 1 is the key, which the caller already holds on the
        // object.
        int idx = 2;
        obj.setStop(new Stop(rs.getLong(idx++)));
        // getLong returns 0 for NULL, so wasNull is what tells a missing distribution point apart
        // from one with ID 0.
        long dpID = rs.getLong(idx++);
        obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(dpID));
        obj.setContainerType(new ContainerType(rs.getLong(idx++)));
        obj.setPickedUpQuantity(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /**
     * The where text is pasted into the statement as is, and params bind to its '?' marks in order
     * through setObject. Rows come back sorted by stop number, then container type. The statement
     * and result set are closed in finally in every case.
     */
    private List<PickedUpContainers> select(Transaction trans, String where, Object... params) throws ServerArchipelException {
        List<PickedUpContainers> result = new ArrayList<PickedUpContainers>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The replace turns "PICKEDUPCONTAINERS_ID, STOP_ID, ..." into
            // "PC.PICKEDUPCONTAINERS_ID, PC.STOP_ID, ..." once the literal "PC." is added in
            // front. This qualifies every column, because STOP has a STOP_ID column too.
            stmt = trans.getConnection().prepareStatement("select PC." + FIELDS.replace(", ", ", PC.") + " from PICKEDUPCONTAINERS PC, STOP S "
                    + "where S.STOP_ID = PC.STOP_ID and " + where + " order by S.STOPNUMBER, PC.CONTAINERTYPE_ID");
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The key from column 1 goes to the constructor, and readFields fills the rest
                // from column 2.
                PickedUpContainers p = new PickedUpContainers(rs.getLong(1));
                readFields(rs, p);
                result.add(p);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<PickedUpContainers> findContainersForRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        // Every pick-up row of every stop in the route control.
        return select(trans, "S.ROUTECONTROL_ID = ?", routeControl.getID());
    }

    public List<PickedUpContainers> findContainersForCustomer(Transaction trans, RouteControl routeControl, Customer customer) throws ServerArchipelException {
        // Narrows the route control's pick-ups to stops whose CUSTOMER_LINK_ID is the customer's
        // ID.
        return select(trans, "S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = ?", routeControl.getID(), customer.getID());
    }

    /**
     * The pick-ups to register for the route control, not stored yet: for every stop that is not
     * moved out or cancelled (status 1, 2) one per container type of the stop's customer, at the
     * customer's first distribution point, with quantity 0.
     */
    public List<PickedUpContainers> findContainerPickupToAddToRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        List<PickedUpContainers> result = new ArrayList<PickedUpContainers>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Every qualifying stop is paired with each of its customer's CUSTOMERCONTAINERTYPE
            // rows. A stop whose customer has 3 container types gives 3 objects, and one with none
            // gives nothing. nvl makes a NULL status count as 0, so such stops are included. The
            // subquery takes the lowest distribution point ID across the customer's departments
            // and yields NULL when there is none.
            stmt = trans.getConnection().prepareStatement("select S.STOP_ID, CCT.CONTAINERTYPE_ID, (select min(DP.DISTRIBUTIONPOINT_ID) from DISTRIBUTIONPOINT DP, "
                    + "DEPARTMENT D where DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = S.CUSTOMER_LINK_ID) from STOP S, CUSTOMERCONTAINERTYPE CCT "
                    + "where S.ROUTECONTROL_ID = ? and nvl(S.STATUS, 0) not in (1, 2) and CCT.CUSTOMER_ID = S.CUSTOMER_LINK_ID order by S.STOPNUMBER, CCT.CONTAINERTYPE_ID");
            stmt.setLong(1, routeControl.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // No key is set and nothing is written, so the caller must create each object to
                // store it.
                PickedUpContainers p = new PickedUpContainers();
                p.setStop(new Stop(rs.getLong(1)));
                p.setContainerType(new ContainerType(rs.getLong(2)));
                long dpID = rs.getLong(3);
                // When the customer has no distribution point, the subquery gives NULL and the
                // object gets none.
                p.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(dpID));
                p.setPickedUpQuantity(0);
                result.add(p);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public void updatePickedUpContainersQuantity(Transaction trans, PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Changes only the quantity and the audit columns. Stop, distribution point and
            // container type stay as stored.
            stmt = trans.getConnection().prepareStatement("update PICKEDUPCONTAINERS set PICKEDUPQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKEDUPCONTAINERS_ID = ?");
            stmt.setInt(1, quantity);
            // The audit user comes from the transaction here, not from a parameter as in create
            // and store.
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, pickedUpContainers.getID());
            // The affected row count is not examined, so a key with no row raises no error here.
            stmt.executeUpdate();
            // The object is updated only after the statement has run without an exception.
            pickedUpContainers.setPickedUpQuantity(quantity);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
