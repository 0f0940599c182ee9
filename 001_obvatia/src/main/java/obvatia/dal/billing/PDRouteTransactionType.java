/*
 * Persists RouteTransactionType in ROUTETRANSACTIONTYPE together with its descriptions. The SQL
 * templates set in the constructor fix the parameter positions. create and store bind the key and
 * call bindFields for the rest, then write the descriptions through a helper on the same
 * connection; loadInfo reads the row and then the descriptions. The statement handed to create,
 * store and loadInfo must be the matching CREATE, STORE or LOAD one, because the positions are
 * hard-coded here.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDRouteTransactionType
 */
@Repository
public final class PDRouteTransactionType extends PersistenceDelegate<RouteTransactionType> implements IPDRouteTransactionType {
    /**
     * Description helper for ROUTETRANSACTIONTYPE_DESC. Its rows are written and read by the
     * type's id, so they follow the main row's key.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("ROUTETRANSACTIONTYPE_DESC");

    public PDRouteTransactionType() {
        TABLE_FIELDS = "routetransactiontype_id, approvemanually_yn, systemuser_id, timestamp";
        CREATE = "insert into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, APPROVEMANUALLY_YN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
        STORE = "update ROUTETRANSACTIONTYPE set APPROVEMANUALLY_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTIONTYPE_ID = ?";
        LOAD = "select ROUTETRANSACTIONTYPE_ID, APPROVEMANUALLY_YN, SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ?";
        REMOVE = "delete from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, RouteTransactionType obj, long sysUserID) throws Exception {
        // The new id is set on obj before anything is bound, so both the descriptions below and
        // the caller see it.
        long id = getTableNextID(conn, "ROUTETRANSACTIONTYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        // The key takes position 1 and the fields follow from 2: APPROVEMANUALLY_YN at 2,
        // SYSTEMUSER_ID at 3 and TIMESTAMP at 4.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // Descriptions are stored only after the insert has run; if the insert throws, none are
        // written.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, RouteTransactionType obj, long sysUserID) throws Exception {
        // The fields take positions 1 to 3, so bindFields returns 4, the position of the key in
        // the where clause of STORE.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means no row has this id. The NO_DATA_FOUND code is passed as the
        // SQLException vendor code, and the descriptions are left untouched.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, RouteTransactionType obj, int idx, long sysUserID) throws SQLException {
        stmt.setString(idx++, obj.isApproveManually_YN() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        // The stored timestamp is always the current time, not the object's own value, and the
        // object is not updated with it.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, RouteTransactionType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Starts at 2 because column 1 is the key, which obj already holds.
            int idx = 2;
            // Only "Y" reads as true; "N", any other text or NULL reads as false.
            obj.setApproveManually_YN("Y".equals(rs.getString(idx++)));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }
}
