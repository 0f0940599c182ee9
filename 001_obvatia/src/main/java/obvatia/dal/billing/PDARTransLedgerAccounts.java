/*
 * Maps the ledger account amount lines of AR transactions to rows of ARTRANSLEDGERACCOUNTS. create
 * and store bind the same seven non-key columns through bindFields, whose order must follow the
 * CREATE and STORE statements. loadInfo reads the LOAD row through readFields and then, in a
 * second query, fills the referenced ledger account and its tax group. The list queries select
 * only keys and load each record in full, so n lines cost n + 1 queries plus one more for each
 * line with a ledger account. References are kept as objects holding only their key, and SQL NULL
 * stands for a missing one.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import obvatia.bl.billing.ARTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * ARTransLedgerAccounts records (ARTRANSLEDGERACCOUNTS).
 *
 * @see obvatia.dal.billing.IPDARTransLedgerAccounts
 */
@Repository
public final class PDARTransLedgerAccounts extends PersistenceDelegate<ARTransLedgerAccounts> implements IPDARTransLedgerAccounts {

    /**
     * The statements share one column order: the key, then the seven fields. STORE puts the key
     * last, after the fields, so one binder serves both statements.
     */
    public PDARTransLedgerAccounts() {
        TABLENAME = "ARTRANSLEDGERACCOUNTS";
        TABLENAME_ID = "ARTRANSLEDGERACCOUNTS_ID";
        TABLE_FIELDS = "artransledgeraccounts_id, amount, artransaction_id, businessunit_id, ledgeraccount_id, turnovergroupcode, systemuser_id, timestamp";
        CREATE = "insert into ARTRANSLEDGERACCOUNTS (ARTRANSLEDGERACCOUNTS_ID, AMOUNT, ARTRANSACTION_ID, BUSINESSUNIT_ID, LEDGERACCOUNT_ID, TURNOVERGROUPCODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ARTRANSLEDGERACCOUNTS set AMOUNT = ?, ARTRANSACTION_ID = ?, BUSINESSUNIT_ID = ?, LEDGERACCOUNT_ID = ?, TURNOVERGROUPCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSLEDGERACCOUNTS_ID = ?";
        LOAD = "select ARTRANSLEDGERACCOUNTS_ID, AMOUNT, ARTRANSACTION_ID, BUSINESSUNIT_ID, LEDGERACCOUNT_ID, TURNOVERGROUPCODE, SYSTEMUSER_ID, TIMESTAMP from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ?";
        REMOVE = "delete from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, ARTransLedgerAccounts obj, long sysUserID) throws Exception {
        // The key is taken and set on obj before binding, so the caller holds the new key once the
        // insert returns.
        long id = getTableNextID(conn, "ARTRANSLEDGERACCOUNTS");
        obj.setID(id);
        stmt.setLong(1, id);
        // Fields start at placeholder 2 because the key fills placeholder 1; the returned next
        // index (9) is not needed here.
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, ARTransLedgerAccounts obj, long sysUserID) throws Exception {
        // In STORE the fields fill placeholders 1 to 7, so bindFields returns 8, the position of
        // the key in the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // An update that touches no row means the key no longer exists; it is raised as
        // NO_DATA_FOUND rather than ignored.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, ARTransLedgerAccounts obj, int idx, long sysUserID) throws SQLException {
        stmt.setDouble(idx++, obj.getAmount());
        // A missing reference is written as SQL NULL of type NUMERIC, since setLong cannot carry
        // null.
        if (obj.getArtransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getArtransaction().getID());
        }
        if (obj.getBusinessUnit() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBusinessUnit().getID());
        }
        if (obj.getLedgerAccount() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getLedgerAccount().getID());
        }
        // The turnover group code has no null branch: it is always bound as an int.
        stmt.setInt(idx++, obj.getTurnoverGroupCode());
        stmt.setLong(idx++, sysUserID);
        // The stored TIMESTAMP is the moment of this write, not obj's value, and SYSTEMUSER_ID is
        // the caller's sysUserID.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, ARTransLedgerAccounts obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A key with no row is raised as NO_DATA_FOUND, and obj keeps only its key.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 2 because column 1 of LOAD is the key, which obj already
            // holds.
            readFields(rs, obj, 2);
        } finally {
            // The result set is closed before the ledger account query, which then runs on a
            // statement of its own.
            DbUtils.close(rs);
        }
        // Only a line that has a ledger account costs the extra query.
        if (obj.getLedgerAccount() != null) {
            loadLedgerAccount(conn, obj.getLedgerAccount());
        }
    }

    /**
     * Fills the ledger account (number, description, export code) and its tax group (code, export
     * code, rates), which the bookkeeping exports read from the loaded line.
     */
    private void loadLedgerAccount(Connection conn, LedgerAccount la) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The outer join keeps the ledger account row when it has no tax group, so the
            // account's own fields are filled either way.
            stmt = conn.prepareStatement("select LA.ACCOUNTNUMBER, LA.DESCRIPTION, LA.EXPORTCODE, LA.TAXGROUP_ID, TG.CODE, TG.DESCRIPTION, TG.EXPORTCODE, "
                    + "TG.TAXRATE, TG.OLDTAXRATE, TG.STARTDATETAXRATE from LEDGERACCOUNT LA left outer join TAXGROUP TG on TG.TAXGROUP_ID = LA.TAXGROUP_ID "
                    + "where LA.LEDGERACCOUNT_ID = ?");
            stmt.setLong(1, la.getID());
            rs = stmt.executeQuery();
            // With no row for the key, la is left as it was, holding only its key.
            if (rs.next()) {
                la.setAccountNumber(rs.getString(1));
                la.setDescription(rs.getString(2));
                la.setExportCode(rs.getString(3));
                long taxGroupID = rs.getLong(4);
                // TAXGROUP_ID is NULL when the account has no tax group. wasNull tells this apart
                // from a key of 0, and in that case la gets no tax group.
                if (!rs.wasNull()) {
                    TaxGroup tg = new TaxGroup(taxGroupID);
                    tg.setCode(rs.getString(5));
                    tg.setDescription(rs.getString(6));
                    tg.setExportCode(rs.getString(7));
                    tg.setTaxRate(rs.getDouble(8));
                    tg.setOldTaxRate(rs.getDouble(9));
                    tg.setStartDateTaxRate(rs.getDate(10));
                    la.setTaxGroup(tg);
                }
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** Reads the columns after the key from idx on, in the order of LOAD; returns the next index. */
    private int readFields(ResultSet rs, ARTransLedgerAccounts obj, int idx) throws SQLException {
        obj.setAmount(rs.getDouble(idx++));
        // getLong returns 0 for SQL NULL, so wasNull, read right after each key, decides between
        // null and a new object holding only the key.
        long arTransactionID = rs.getLong(idx++);
        obj.setArtransaction(rs.wasNull() ? null : new ARTransaction(arTransactionID));
        long businessUnitID = rs.getLong(idx++);
        obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
        long ledgerAccountID = rs.getLong(idx++);
        obj.setLedgerAccount(rs.wasNull() ? null : new LedgerAccount(ledgerAccountID));
        obj.setTurnoverGroupCode(rs.getInt(idx++));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    // ------------------------------------------------------------------------------------------


    /** The records whose keys the query selects (first column), each loaded. */
    private java.util.ArrayList<ARTransLedgerAccounts> load(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        java.util.ArrayList<ARTransLedgerAccounts> list = new java.util.ArrayList<ARTransLedgerAccounts>();
        // Keys are fetched first, then each record is read by its own loadInfo call; the list
        // keeps the query's order, and a query without matches gives an empty list.
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            ARTransLedgerAccounts obj = new ARTransLedgerAccounts(id);
            loadInfo(trans, obj);
            list.add(obj);
        }
        return list;
    }

    /** The ledger account amounts of the AR transaction. */
    public ArrayList loadAll(Transaction trans, long arTransactionID) throws ServerArchipelException {
        // Sorted by key; an AR transaction without lines yields an empty list.
        return load(trans, "select ARTRANSLEDGERACCOUNTS_ID from ARTRANSLEDGERACCOUNTS where ARTRANSACTION_ID = ? order by ARTRANSLEDGERACCOUNTS_ID",
                arTransactionID);
    }

    public ArrayList loadAll(long arTransactionID) throws ServerArchipelException {
        // Takes a transaction of the session from TransactionManager and releases it in finally,
        // also on failure. Nothing is committed, since the method only reads.
        Transaction trans = null;
        try {
            trans = obvatia.dal.TransactionManager.getInstance().getTransaction(getSession());
            return loadAll(trans, arTransactionID);
        } finally {
            if (trans != null) {
                obvatia.dal.TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** The ledger account amounts of the AR transactions of the consolidated invoice's children. */
    public ArrayList loadAllForConsolidatedInvoice(Transaction trans, long arTransactionID) throws ServerArchipelException {
        // Lines are matched through their transaction's PARENTARTRANSACTION_ID. The consolidated
        // transaction's own lines appear only if that transaction is its own parent.
        return load(trans, "select L.ARTRANSLEDGERACCOUNTS_ID from ARTRANSLEDGERACCOUNTS L, ARTRANSACTION A where L.ARTRANSACTION_ID = A.ARTRANSACTION_ID "
                + "and A.PARENTARTRANSACTION_ID = ? order by L.ARTRANSLEDGERACCOUNTS_ID", arTransactionID);
    }

    /** The ledger account amounts of the AR transaction, by turnover group, for the Aspect4 export. */
    public ArrayList loadAllForExportAspect4(Transaction trans, long arTransactionID) throws ServerArchipelException {
        // Sorted by turnover group code instead of key, so lines that share a code come in no
        // fixed order.
        return load(trans, "select ARTRANSLEDGERACCOUNTS_ID from ARTRANSLEDGERACCOUNTS where ARTRANSACTION_ID = ? order by TURNOVERGROUPCODE",
                arTransactionID);
    }
}
