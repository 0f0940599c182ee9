/*
 * Maps Truck objects to TRUCK rows for the create, store, load and remove cycle of
 * PersistenceDelegate, and adds three queries of its own. The constructor fills in the SQL texts
 * that the base class prepares. create and store share bindFields, and loadInfo and
 * getTruckStockLocations share readFields, so the column order of CREATE, STORE and LOAD and of
 * the two helpers must change together. A loaded truck gets a stock room location and a stock room
 * that hold only IDs, and the location points at that same stock room.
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

import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The trucks (TRUCK): each has a stock room location (of a stock room) for the goods it carries
 * and the mileage last reported.
 *
 * @see obvatia.dal.delivery.IPDTruck
 */
@Repository
public final class PDTruck extends PersistenceDelegate<Truck> implements IPDTruck {

    /**
     * LOAD uses a left join to STOCKROOMLOCATION, so a truck without a location still loads, with
     * a NULL STOCKROOM_ID.
     */
    public PDTruck() {
        TABLE_FIELDS = "truck_id, code, description, stockroomlocation_id, systemuser_id, timestamp";
        CREATE = "insert into TRUCK (TRUCK_ID, CODE, DESCRIPTION, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update TRUCK set CODE = ?, DESCRIPTION = ?, STOCKROOMLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRUCK_ID = ?";
        LOAD = "select T.TRUCK_ID, T.CODE, T.DESCRIPTION, T.STOCKROOMLOCATION_ID, SRL.STOCKROOM_ID, T.SYSTEMUSER_ID, T.TIMESTAMP from TRUCK T "
                + "left outer join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID where T.TRUCK_ID = ?";
        REMOVE = "delete from TRUCK where TRUCK_ID = ?";
    }

    /**
     * The new key comes from getTableNextID and is set on the object before binding, so the caller
     * sees the ID. The insert binds the key at position 1 and the other columns from 2.
     */
    public long create(Connection conn, PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "TRUCK");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * Binding starts at 1 because STORE puts the key last: the five columns take positions 1 to 5
     * and bindFields returns 6 for TRUCK_ID. If no row is updated, the truck no longer exists, and
     * this is reported as NO_DATA_FOUND.
     */
    public void store(Connection conn, PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, Truck obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getCode());
        stmt.setString(idx++, obj.getDescription());
        // A truck without a location is written as NULL.
        if (obj.getStockRoomLocation() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStockRoomLocation().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the time of the write; any timestamp held by the object is not
        // written.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, Truck obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An unknown key becomes NO_DATA_FOUND. Only the result set is closed here; the
            // statement stays with the caller.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of LOAD after the key. */
    private static void readFields(ResultSet rs, Truck obj) throws SQLException {
        // Reading starts at column 2 because column 1, the key, is already in the object.
        int idx = 2;
        obj.setCode(rs.getString(idx++));
        obj.setDescription(rs.getString(idx++));
        long locationID = rs.getLong(idx++);
        // wasNull tells a NULL column apart from the 0 that getLong returns for it, so a missing
        // location becomes null and not a stub with ID 0.
        obj.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(locationID));
        long stockRoomID = rs.getLong(idx++);
        obj.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
        // The location's stock room is set to the same StockRoom instance as the truck's.
        if (obj.getStockRoomLocation() != null) {
            obj.getStockRoomLocation().setStockRoom(obj.getStockRoom());
        }
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
    }

    /** The stock room location of the truck of the route control's route, or -1. */
    public long getStockRoomLocationFromTruck(Transaction trans, long routeControlID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The query walks from route control to route to truck. Trucks without a location are
            // filtered out, so such a truck gives -1, just as a missing route control does.
            stmt = trans.getConnection().prepareStatement("select T.STOCKROOMLOCATION_ID from ROUTECONTROL RC, ROUTE R, TRUCK T where RC.ROUTECONTROL_ID = ? "
                    + "and R.ROUTE_ID = RC.ROUTE_ID and T.TRUCK_ID = R.TRUCK_ID and T.STOCKROOMLOCATION_ID is not null");
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : -1L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns without throwing.
        return -1L;
    }

    /** The trucks whose stock room location belongs to the stock room, by code. */
    public ArrayList<Truck> getTruckStockLocations(Transaction trans, long stockRoomID) throws ServerArchipelException {
        ArrayList<Truck> trucks = new ArrayList<Truck>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike LOAD, this is an inner join, so trucks without a location never appear. The
            // column list matches LOAD so that readFields can be reused.
            stmt = trans.getConnection().prepareStatement("select T.TRUCK_ID, T.CODE, T.DESCRIPTION, T.STOCKROOMLOCATION_ID, SRL.STOCKROOM_ID, T.SYSTEMUSER_ID, "
                    + "T.TIMESTAMP from TRUCK T, STOCKROOMLOCATION SRL where SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ? "
                    + "order by T.CODE");
            stmt.setLong(1, stockRoomID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Truck truck = new Truck(rs.getLong(1));
                readFields(rs, truck);
                trucks.add(truck);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return trucks;
    }

    /**
     * Stores the mileage at the end of a route for the truck of the code at the plant; returns the
     * mileage the truck had before.
     */
    public double updateTruckMileage(Transaction trans, String truckCode, long plantID, double endMileage) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double previous = 0;
        try {
            // nvl makes a NULL mileage read as 0, and previous also stays 0 when no truck has this
            // code at the plant.
            stmt = trans.getConnection().prepareStatement("select nvl(MILEAGE, 0) from TRUCK where CODE = ? and PLANT_ID = ?");
            stmt.setString(1, truckCode);
            stmt.setLong(2, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                previous = rs.getDouble(1);
            }
            // The first statement is closed and rs is cleared before stmt is reused, so the
            // finally block closes only the update statement and does not close the result set
            // twice.
            DbUtils.close(rs, stmt);
            rs = null;
            // The update matches by code and plant, so every row with that pair gets the end
            // mileage. It runs whether or not the select found a row.
            stmt = trans.getConnection().prepareStatement("update TRUCK set MILEAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CODE = ? and PLANT_ID = ?");
            stmt.setDouble(1, endMileage);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setString(4, truckCode);
            stmt.setLong(5, plantID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return previous;
    }
}
