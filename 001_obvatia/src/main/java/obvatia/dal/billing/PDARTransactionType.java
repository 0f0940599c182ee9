/*
 * Persists ARTransactionType rows of ARTRANSACTIONTYPE and looks types up by side and type number.
 * create and store bind the non-key columns through bindFields, and loadInfo reads them back
 * through readFields, both in the column order of the constructor's SQL. Every lookup passes a
 * key-selecting query to load, which fetches the matching IDs through StatementPDHelper and then
 * loads each record in full. Because every lookup orders by ARTRANSACTIONTYPE_ID, a single-result
 * lookup always yields the lowest matching ID.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * ARTransactionType records (ARTRANSACTIONTYPE).
 *
 * @see obvatia.dal.billing.IPDARTransactionType
 */
@Repository
public final class PDARTransactionType extends PersistenceDelegate<ARTransactionType> implements IPDARTransactionType {

    /**
     * Besides the statements, this delegate sets the table and key names and a lock query whose
     * for update clause locks the selected row until the transaction ends. Each statement has six
     * columns: the key plus the five that bindFields writes.
     */
    public PDARTransactionType() {
        TABLENAME = "ARTRANSACTIONTYPE";
        TABLENAME_ID = "ARTRANSACTIONTYPE_ID";
        TABLE_FIELDS = "artransactiontype_id, debitcredit, factorydescription, typenumber, systemuser_id, timestamp";
        CREATE = "insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, FACTORYDESCRIPTION, TYPENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update ARTRANSACTIONTYPE set DEBITCREDIT = ?, FACTORYDESCRIPTION = ?, TYPENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONTYPE_ID = ?";
        LOAD = "select ARTRANSACTIONTYPE_ID, DEBITCREDIT, FACTORYDESCRIPTION, TYPENUMBER, SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
        REMOVE = "delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, ARTransactionType obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "ARTRANSACTIONTYPE");
        obj.setID(id);
        stmt.setLong(1, id);
        // The fields occupy indexes 2 to 6 behind the key at 1.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ARTransactionType obj, long sysUserID) throws Exception {
        // The fields occupy indexes 1 to 5, so the returned 6 is the key placeholder in the where
        // clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An ID that matches no row raises the NO_DATA_FOUND SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ARTransactionType obj, int idx, long sysUserID) throws SQLException {
        // DEBITCREDIT holds the side string as given; the boolean lookups below pass C for credit
        // and D for debit.
        stmt.setString(idx++, obj.getDebitCredit());
        stmt.setString(idx++, obj.getFactoryDescription());
        stmt.setInt(idx++, obj.getTypeNumber());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ARTransactionType obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key already on obj, so readFields starts at 2; the index it returns
            // is not needed here.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, ARTransactionType obj, int idx) throws SQLException {
        obj.setDebitCredit(rs.getString(idx++));
        obj.setFactoryDescription(rs.getString(idx++));
        obj.setTypeNumber(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<ARTransactionType> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<ARTransactionType> list = new java.util.ArrayList<ARTransactionType>();
        // Each ID costs one more load query, so n matching types take n + 1 round trips; no match
        // yields an empty list.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            ARTransactionType obj = new ARTransactionType(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The type of the side (D or C) and type number; null without. */
    public ARTransactionType getARTransactionType(Transaction trans, String debitCredit, int typeNumber) throws ServerArchipelException {
        // Example: if types 7 and 12 both have side D and number 5, a call with D and 5 returns
        // type 7, the lowest ID.
        java.util.ArrayList<ARTransactionType> l = load(trans, "select ARTRANSACTIONTYPE_ID from ARTRANSACTIONTYPE where DEBITCREDIT = ? and TYPENUMBER = ? "
                + "order by ARTRANSACTIONTYPE_ID", debitCredit, typeNumber);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The type of the usage (its type number) on the credit or debit side. */
    public ARTransactionType getARTransactionTypeForUsage(Transaction trans, int usage, boolean credit) throws ServerArchipelException {
        // true maps to C and false to D, and usage is passed on as the type number.
        return getARTransactionType(trans, credit ? "C" : "D", usage);
    }

    /**
     * This works like getARTransactionType but skips excludedTypeID. Example: if types 7 and 12
     * both have D and 5, excluding 7 gives 12; if 7 is the only match, the result is null.
     */
    public ARTransactionType getARTransactionTypeForUsage(Transaction trans, int usage, String debitCredit, long excludedTypeID) throws ServerArchipelException {
        java.util.ArrayList<ARTransactionType> l = load(trans, "select ARTRANSACTIONTYPE_ID from ARTRANSACTIONTYPE where DEBITCREDIT = ? and TYPENUMBER = ? "
                + "and ARTRANSACTIONTYPE_ID <> ? order by ARTRANSACTIONTYPE_ID", debitCredit, usage, excludedTypeID);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The write-off types (type number 3) of the side. */
    public java.util.ArrayList getARTransactionTypesForWriteOff(Transaction trans, boolean credit) throws ServerArchipelException {
        // Returns every matching type in ascending ID order, which may be an empty list.
        return load(trans, "select ARTRANSACTIONTYPE_ID from ARTRANSACTIONTYPE where DEBITCREDIT = ? and TYPENUMBER = 3 order by ARTRANSACTIONTYPE_ID",
                credit ? "C" : "D");
    }

    /** The type number of new types: miscellaneous (3). */
    public int getDefaultTypeNumber() throws ServerArchipelException {
        // A constant; no database access takes place.
        return 3;
    }
}
