/*
 * Maps InvoiceAppendixDefinition objects, which hold a customer code and a module, to
 * INVOICEAPPENDIXDEFINITION rows, together with the last user and time stamp. create and store
 * bind through one bindFields, so CREATE and STORE share one field order. loadInfo reads the LOAD
 * columns in that same order after the key.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceAppendixDefinition
 */
@Repository
public final class PDInvoiceAppendixDefinition extends PersistenceDelegate<InvoiceAppendixDefinition> implements IPDInvoiceAppendixDefinition {

    public PDInvoiceAppendixDefinition() {
        TABLE_FIELDS = "invoiceappendixdefinition_id, customercode, module, systemuser_id, timestamp";
        CREATE = "insert into INVOICEAPPENDIXDEFINITION (INVOICEAPPENDIXDEFINITION_ID, CUSTOMERCODE, MODULE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update INVOICEAPPENDIXDEFINITION set CUSTOMERCODE = ?, MODULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEAPPENDIXDEFINITION_ID = ?";
        LOAD = "select INVOICEAPPENDIXDEFINITION_ID, CUSTOMERCODE, MODULE, SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
        REMOVE = "delete from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
    }

    /**
     * The new key from getTableNextID goes to obj and to placeholder 1, and bindFields fills 2 to
     * 5 after it.
     */
    public long create(Connection conn, PreparedStatement stmt, InvoiceAppendixDefinition obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "INVOICEAPPENDIXDEFINITION");
        obj.setID(id);
        stmt.setLong(1, id);
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * The fields fill placeholders 1 to 4, and the returned 5 binds the key. When the update
     * changes no row, this is reported as NO_DATA_FOUND.
     */
    public void store(Connection conn, PreparedStatement stmt, InvoiceAppendixDefinition obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, InvoiceAppendixDefinition obj, int idx, long sysUserID) throws SQLException {
        // Customer code and module are bound as strings. The user and the time stamp come from the
        // caller and the clock, not from obj.
        stmt.setString(idx++, obj.getCustomerCode());
        stmt.setString(idx++, obj.getModule());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceAppendixDefinition obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An unknown key throws SQLException with NO_DATA_FOUND before anything on obj is
            // changed.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key already on obj, so reading starts at 2 and follows LOAD. A NULL
            // SYSTEMUSER_ID reads as 0.
            int idx = 2;
            obj.setCustomerCode(rs.getString(idx++));
            obj.setModule(rs.getString(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }
}
