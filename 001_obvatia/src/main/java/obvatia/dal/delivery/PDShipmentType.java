/*
 * Maps shipment types to rows of SHIPMENTTYPE, with their descriptions kept in SHIPMENTTYPE_DESC
 * through a DescriptionObjectPDHelper. create and store first write the main row through the
 * shared bindFields, then write the descriptions on the same connection with the row's key.
 * loadInfo reads the row and then loads the descriptions for that key.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.delivery.ShipmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.delivery.IPDShipmentType
 */
@Repository
public final class PDShipmentType extends PersistenceDelegate<ShipmentType> implements IPDShipmentType {
    /**
     * Holds the description handling for SHIPMENTTYPE_DESC, used by create, store and loadInfo.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("SHIPMENTTYPE_DESC");

    public PDShipmentType() {
        TABLE_FIELDS = "shipmenttype_id, active, code, defaultshipmenttype, systemuser_id, timestamp";
        CREATE = "insert into SHIPMENTTYPE (SHIPMENTTYPE_ID, ACTIVE, CODE, DEFAULTSHIPMENTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update SHIPMENTTYPE set ACTIVE = ?, CODE = ?, DEFAULTSHIPMENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SHIPMENTTYPE_ID = ?";
        LOAD = "select SHIPMENTTYPE_ID, ACTIVE, CODE, DEFAULTSHIPMENTTYPE, SYSTEMUSER_ID, TIMESTAMP from SHIPMENTTYPE where SHIPMENTTYPE_ID = ?";
        REMOVE = "delete from SHIPMENTTYPE where SHIPMENTTYPE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, ShipmentType obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "SHIPMENTTYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // Descriptions are stored only after the insert has run, using the key just assigned to
        // the object.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ShipmentType obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // When no row matches the key, the exception is thrown before any description is written.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ShipmentType obj, int idx, long sysUserID) throws SQLException {
        // Both flags are written as "Y" or "N".
        stmt.setString(idx++, obj.isActive() ? "Y" : "N");
        stmt.setString(idx++, obj.getCode());
        // The timestamp bound after the user is always the current time.
        stmt.setString(idx++, obj.isDefaultShipmentType() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ShipmentType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            // Only the exact value "Y" reads as true. "N", NULL or any other text gives false.
            obj.setActive("Y".equals(rs.getString(idx++)));
            obj.setCode(rs.getString(idx++));
            obj.setDefaultShipmentType("Y".equals(rs.getString(idx++)));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            // The descriptions are loaded by the object's key on the same connection, while the
            // main row's result set is still open.
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }
}
