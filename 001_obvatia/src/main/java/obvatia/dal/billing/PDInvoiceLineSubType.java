package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceLineSubType
 */
@Repository
public final class PDInvoiceLineSubType extends PersistenceDelegate<InvoiceLineSubType> implements IPDInvoiceLineSubType {
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("INVOICELINESUBTYPE_DESC");

    public PDInvoiceLineSubType() {
        TABLE_FIELDS = "invoicelinesubtype_id, subtype, turnovergroup_id, systemuser_id, timestamp";
        CREATE = "insert into INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, SUBTYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update INVOICELINESUBTYPE set SUBTYPE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINESUBTYPE_ID = ?";
        LOAD = "select INVOICELINESUBTYPE_ID, SUBTYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
        REMOVE = "delete from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "INVOICELINESUBTYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceLineSubType obj, int idx, long sysUserID) throws SQLException {
        stmt.setLong(idx++, obj.getSubtype());
        if (obj.getTurnoverGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTurnoverGroup().getID());
        }
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceLineSubType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setSubtype(rs.getLong(idx++));
            long turnoverGroupID = rs.getLong(idx++);
            obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }
}
