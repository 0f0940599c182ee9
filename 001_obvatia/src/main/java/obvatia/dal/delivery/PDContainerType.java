/*
 * Stores container types in CONTAINERTYPE, with their descriptions kept by a
 * DescriptionObjectPDHelper in CONTAINERTYPE_DESC. create and store bind the row through
 * bindFields and then pass all descriptions to the helper on the same connection. loadInfo reads
 * the main columns and then loads the descriptions.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.delivery.ContainerType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.delivery.IPDContainerType
 */
@Repository
public final class PDContainerType extends PersistenceDelegate<ContainerType> implements IPDContainerType {

    /**
     * Handles the description rows, keyed by the container type's ID.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("CONTAINERTYPE_DESC");

    public PDContainerType() {
        TABLE_FIELDS = "containertype_id, code, defaulttareweight, description, disinfectbeforedelivery, systemuser_id, timestamp";
        CREATE = "insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, DEFAULTTAREWEIGHT, DESCRIPTION, DISINFECTBEFOREDELIVERY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CONTAINERTYPE set CODE = ?, DEFAULTTAREWEIGHT = ?, DESCRIPTION = ?, DISINFECTBEFOREDELIVERY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERTYPE_ID = ?";
        LOAD = "select CONTAINERTYPE_ID, CODE, DEFAULTTAREWEIGHT, DESCRIPTION, DISINFECTBEFOREDELIVERY, SYSTEMUSER_ID, TIMESTAMP from CONTAINERTYPE where CONTAINERTYPE_ID = ?";
        REMOVE = "delete from CONTAINERTYPE where CONTAINERTYPE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
        // The key is set on the object before the insert, so the descriptions written below use
        // the same ID.
        long id = getTableNextID(conn, "CONTAINERTYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // Descriptions are written only after the main row has been inserted.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        // bindFields fills parameters 1 to 6 and returns 7, where STORE expects the key.
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // This runs only when the update found the row. A missing type raises the exception above
        // before any description is written.
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ContainerType obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.getCode());
        stmt.setDouble(idx++, obj.getDefaultTareWeight());
        stmt.setString(idx++, obj.getDescription());
        // The flag is stored as the text Y or N. loadInfo treats only Y as true, so any other
        // value, including NULL, loads as false.
        stmt.setString(idx++, obj.isDisinfectBeforeDelivery() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ContainerType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which is already on the object, so reading starts at column 2
            // in the order of LOAD.
            int idx = 2;
            obj.setCode(rs.getString(idx++));
            obj.setDefaultTareWeight(rs.getDouble(idx++));
            obj.setDescription(rs.getString(idx++));
            obj.setDisinfectBeforeDelivery("Y".equals(rs.getString(idx++)));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }
}
