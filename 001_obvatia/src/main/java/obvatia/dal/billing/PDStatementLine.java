/*
 * Maps StatementLine rows, each linking an invoice header to the statement header that lists it,
 * and answers which invoice numbers statements list. create and store share one binder and
 * loadInfo one reader, so the column order of CREATE, STORE and LOAD must stay in step with them.
 * create binds the new key first and the fields after it, while store binds the fields first and
 * the key last. Every write stamps the calling user and the current time, not the values the
 * object carries.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.StatementLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * StatementLine records (STATEMENTLINE).
 *
 * @see obvatia.dal.billing.IPDStatementLine
 */
@Repository
public final class PDStatementLine extends PersistenceDelegate<StatementLine> implements IPDStatementLine {

    public PDStatementLine() {
        TABLENAME = "STATEMENTLINE";
        TABLENAME_ID = "STATEMENTLINE_ID";
        TABLE_FIELDS = "statementline_id, invoiceheader_id, statementheader_id, systemuser_id, timestamp";
        CREATE = "insert into STATEMENTLINE (STATEMENTLINE_ID, INVOICEHEADER_ID, STATEMENTHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update STATEMENTLINE set INVOICEHEADER_ID = ?, STATEMENTHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATEMENTLINE_ID = ?";
        LOAD = "select STATEMENTLINE_ID, INVOICEHEADER_ID, STATEMENTHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from STATEMENTLINE where STATEMENTLINE_ID = ?";
        REMOVE = "delete from STATEMENTLINE where STATEMENTLINE_ID = ?";
        // Reads the row's user and timestamp with "for update", which locks the row until the
        // transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STATEMENTLINE where STATEMENTLINE_ID = ? for update";
    }

    /** The statement header the callers' criteria name as "statementHeader". */
    public String getDBColumnByProperty(String property) {
        // Any other property passes through unchanged, so it must already be a column name.
        return "statementHeader".equals(property) ? "STATEMENTHEADER_ID" : property;
    }

    public long create(Connection conn, PreparedStatement stmt, StatementLine obj, long sysUserID) throws Exception {
        // Draws the next key through getTableNextID and sets it on the object before the insert
        // runs, so the object holds the new key even if the insert then fails.
        long id = getTableNextID(conn, "STATEMENTLINE");
        obj.setID(id);
        stmt.setLong(1, id);
        // Fields fill columns 2 to 5 after the key at 1: invoice header, statement header, user,
        // timestamp.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, StatementLine obj, long sysUserID) throws Exception {
        // Fields fill columns 1 to 4, which leaves index 5 for the key in the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // No updated row means the key no longer exists; this is reported as NO_DATA_FOUND rather
        // than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, StatementLine obj, int idx, long sysUserID) throws SQLException {
        if (obj.getInvoiceHeader() == null) {
            // A missing header is written as SQL NULL, which readFields turns back into null.
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceHeader().getID());
        }
        if (obj.getStatementHeader() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStatementHeader().getID());
        }
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the time of this write, whatever the object holds.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, StatementLine obj) throws Exception {
        ResultSet rs = null;
        try {
            // Only the result set is closed here; the statement stays with the caller.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, already on the object, so reading starts at 2.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, StatementLine obj, int idx) throws SQLException {
        long invoiceHeaderID = rs.getLong(idx++);
        // getLong returns 0 for a NULL column, so wasNull is what tells a missing header from key
        // 0.
        obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
        long statementHeaderID = rs.getLong(idx++);
        obj.setStatementHeader(rs.wasNull() ? null : new InvoiceHeader(statementHeaderID));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The numbers of the invoices the statements list (those dated up to the statement's cut-off date, when one is given at the same place). */
    public java.util.ArrayList getInvoicesToPrintForStatement(Transaction trans, java.util.ArrayList statements, java.util.ArrayList printStatementCutOffDateList)
            throws ServerArchipelException {
        java.util.ArrayList result = new java.util.ArrayList();
        for (int i = 0; i < statements.size(); i++) {
            Object o = statements.get(i);
            // Entries may be loaded objects or bare keys of any Number type; anything else fails
            // with ClassCastException.
            long statementID = o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue();
            // Cut-off dates pair with statements by position; a null list, a shorter list or a
            // null entry leaves that statement without a date limit. For statements [A, B] and
            // dates [d], A lists only invoices dated up to d and B lists all of its invoices.
            Object cutOff = (printStatementCutOffDateList != null && i < printStatementCutOffDateList.size()) ? printStatementCutOffDateList.get(i) : null;
            java.util.ArrayList<Long> invoiceNumbers = cutOff == null
                    ? StatementPDHelper.selectLongs(trans, "select IH.INVOICENUMBER from STATEMENTLINE SL, INVOICEHEADER IH where IH.INVOICEHEADER_ID = SL.INVOICEHEADER_ID "
                            + "and SL.STATEMENTHEADER_ID = ? order by SL.INVOICEHEADER_ID", statementID)
                    : StatementPDHelper.selectLongs(trans, "select IH.INVOICENUMBER from STATEMENTLINE SL, INVOICEHEADER IH where IH.INVOICEHEADER_ID = SL.INVOICEHEADER_ID "
                            + "and SL.STATEMENTHEADER_ID = ? and IH.INVOICEDATE <= ? order by SL.INVOICEHEADER_ID", statementID, cutOff);
            // Numbers are appended statement by statement, each in invoice header key order, and
            // repeats across statements are kept.
            result.addAll(invoiceNumbers);
        }
        return result;
    }
}
