/*
 * Maps cash applications, each tying a credit AR transaction to a debit AR transaction for an
 * amount, onto CASHAPPLICATION rows and back, and finds the applications still in force. create,
 * store and loadInfo bind and read by position, and bindFields and readFields keep the one column
 * order that CREATE, STORE and LOAD share. The finders select only keys and then load each record
 * in full through the private load helper, so a result of n rows costs n further loads.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * CashApplication records (CASHAPPLICATION).
 *
 * @see obvatia.dal.billing.IPDCashApplication
 */
@Repository
public final class PDCashApplication extends PersistenceDelegate<CashApplication> implements IPDCashApplication {

    public PDCashApplication() {
        TABLENAME = "CASHAPPLICATION";
        TABLENAME_ID = "CASHAPPLICATION_ID";
        TABLE_FIELDS = "cashapplication_id, amount, applydate, applysystemuserid, applytimestamp, creditartransaction_id, debitartransaction_id, origin, unapplied_yn, unapplydate, unapplysystemuserid, unapplytimestamp, systemuser_id, timestamp";
        CREATE = "insert into CASHAPPLICATION (CASHAPPLICATION_ID, AMOUNT, APPLYDATE, APPLYSYSTEMUSERID, APPLYTIMESTAMP, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, ORIGIN, UNAPPLIED_YN, UNAPPLYDATE, UNAPPLYSYSTEMUSERID, UNAPPLYTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CASHAPPLICATION set AMOUNT = ?, APPLYDATE = ?, APPLYSYSTEMUSERID = ?, APPLYTIMESTAMP = ?, CREDITARTRANSACTION_ID = ?, DEBITARTRANSACTION_ID = ?, ORIGIN = ?, UNAPPLIED_YN = ?, UNAPPLYDATE = ?, UNAPPLYSYSTEMUSERID = ?, UNAPPLYTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CASHAPPLICATION_ID = ?";
        LOAD = "select CASHAPPLICATION_ID, AMOUNT, APPLYDATE, APPLYSYSTEMUSERID, APPLYTIMESTAMP, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, ORIGIN, UNAPPLIED_YN, UNAPPLYDATE, UNAPPLYSYSTEMUSERID, UNAPPLYTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
        REMOVE = "delete from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
        // The lock query selects only the audit columns with for update, so the row stays locked
        // against other writers until the enclosing transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CASHAPPLICATION where CASHAPPLICATION_ID = ? for update";
    }

    /**
     * The key comes from getTableNextID and is set on the object before binding. It is bound as
     * parameter 1, so the 13 other columns take 2 through 14.
     */
    public long create(Connection conn, PreparedStatement stmt, CashApplication obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "CASHAPPLICATION");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * The key goes last because STORE ends with its where clause: the fields take 1 through 13,
     * and bindFields returns 14 for the key. An update that touches no row means the key does not
     * exist and raises NO_DATA_FOUND.
     */
    public void store(Connection conn, PreparedStatement stmt, CashApplication obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, CashApplication obj, int idx, long sysUserID) throws SQLException {
        // The apply and unapply user ids are bound as plain longs, so an id of 0 is written as 0,
        // not as null.
        stmt.setDouble(idx++, obj.getAmount());
        stmt.setDate(idx++, obj.getApplyDate());
        stmt.setLong(idx++, obj.getApplySystemUserID());
        stmt.setTimestamp(idx++, obj.getApplyTimestamp());
        // A missing transaction is written as a NUMERIC null, which readFields turns back into a
        // null reference.
        if (obj.getCreditARTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCreditARTransaction().getID());
        }
        if (obj.getDebitARTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDebitARTransaction().getID());
        }
        stmt.setByte(idx++, obj.getOrigin());
        // The boolean is stored as the letter Y or N.
        stmt.setString(idx++, obj.isUnapplied_YN() ? "Y" : "N");
        stmt.setDate(idx++, obj.getUnapplyDate());
        stmt.setLong(idx++, obj.getUnapplySystemUserID());
        stmt.setTimestamp(idx++, obj.getUnapplyTimestamp());
        // The audit columns take sysUserID and the current time, not the object's own audit
        // fields, which the write leaves unchanged.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, CashApplication obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // No row means the key does not exist, so NO_DATA_FOUND is raised; the finally still
            // closes the result set.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 of LOAD is the key already on the object, so reading starts at column 2.
            readFields(rs, obj, 2);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, CashApplication obj, int idx) throws SQLException {
        obj.setAmount(rs.getDouble(idx++));
        obj.setApplyDate(rs.getDate(idx++));
        obj.setApplySystemUserID(rs.getLong(idx++));
        obj.setApplyTimestamp(rs.getTimestamp(idx++));
        // getLong returns 0 for a SQL null, so wasNull is what tells a missing transaction from an
        // id of 0; a null column gives a null reference instead of new ARTransaction(0).
        long creditARTransactionID = rs.getLong(idx++);
        obj.setCreditARTransaction(rs.wasNull() ? null : new ARTransaction(creditARTransactionID));
        long debitARTransactionID = rs.getLong(idx++);
        obj.setDebitARTransaction(rs.wasNull() ? null : new ARTransaction(debitARTransactionID));
        obj.setOrigin(rs.getByte(idx++));
        // Only an exact Y reads as true, so a null or any other value loads as not unapplied, in
        // line with the finders' nvl(UNAPPLIED_YN, 'N') tests.
        obj.setUnapplied_YN("Y".equals(rs.getString(idx++)));
        obj.setUnapplyDate(rs.getDate(idx++));
        obj.setUnapplySystemUserID(rs.getLong(idx++));
        obj.setUnapplyTimestamp(rs.getTimestamp(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<CashApplication> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<CashApplication> list = new java.util.ArrayList<CashApplication>();
        // All keys are read first; each record is then loaded by its own loadInfo call in the same
        // transaction, keeping the query's row order. An empty selection gives an empty list,
        // never null.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            CashApplication obj = new CashApplication(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The applications (not unapplied) in which the AR transaction is the credit or the debit. */
    public java.util.ArrayList getAppliedCashApplications(Transaction trans, long artransactionID) throws ServerArchipelException {
        // The id is passed twice, once for each placeholder. Rows whose flag is null count as
        // applied, and the list is ordered by apply date.
        return load(trans, "select CASHAPPLICATION_ID from CASHAPPLICATION where (CREDITARTRANSACTION_ID = ? or DEBITARTRANSACTION_ID = ?) "
                + "and nvl(UNAPPLIED_YN, 'N') = 'N' order by APPLYDATE", artransactionID, artransactionID);
    }

    /** The application of the payment's discount (origin 2); null without. */
    public CashApplication getDiscountDebit(Transaction trans, long paymentID) throws ServerArchipelException {
        java.util.ArrayList<CashApplication> l = load(trans, "select CASHAPPLICATION_ID from CASHAPPLICATION where CREDITARTRANSACTION_ID = ? and ORIGIN = 2 "
                + "and nvl(UNAPPLIED_YN, 'N') = 'N'", paymentID);
        // The query has no order by, so when several rows match, which one comes first is up to
        // the database.
        return l.isEmpty() ? null : l.get(0);
    }

    /** The application of the credit to the debit; null without. */
    public CashApplication getExistingCashApplication(Transaction trans, long creditID, long debitID) throws ServerArchipelException {
        java.util.ArrayList<CashApplication> l = load(trans, "select CASHAPPLICATION_ID from CASHAPPLICATION where CREDITARTRANSACTION_ID = ? "
                + "and DEBITARTRANSACTION_ID = ? and nvl(UNAPPLIED_YN, 'N') = 'N'", creditID, debitID);
        return l.isEmpty() ? null : l.get(0);
    }
}
