/*
 * Keeps the ledger accounts assigned to a turnover group per country and market segment in
 * LEDGERACCTSPERTURNOVERGROUP. A single row is read through the LOAD statement set in the
 * constructor and filled in by loadInfo, while the list for one group, country and segment has its
 * own query. storeAllSpecific writes a list of entries one at a time, deleting the matching
 * account and inserting it again with a fresh sequence key. All statements run on the caller's
 * Transaction, which owns commit and rollback.
 */
package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.billing.LedgerAccount;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The ledger accounts of the turnover groups per country and market segment (LEDGERACCTSPERTURNOVERGROUP).
 *
 * @see obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup
 */
@Repository
public final class PDLedgerAcctsPerTurnovergroup extends PersistenceDelegate<LedgerAccount> implements IPDLedgerAcctsPerTurnovergroup {

    public PDLedgerAcctsPerTurnovergroup() {
        TABLENAME = "LEDGERACCTSPERTURNOVERGROUP";
        TABLENAME_ID = "LEDGERACCTSPERTURNOVERGROUP_ID";
        // LOAD selects only the three account columns, so loadInfo reads positions 1 to 3 and the
        // key stays as already set on the object.
        LOAD = "select ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE from LEDGERACCTSPERTURNOVERGROUP where LEDGERACCTSPERTURNOVERGROUP_ID = ?";
    }

    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, LedgerAccount la) throws Exception {
        ResultSet rs = null;
        try {
            // The object's ID fills the LOAD placeholder; the getters below read the returned
            // result set without calling next() themselves.
            rs = StatementPDHelper.queryRow(stmt, la.getID());
            la.setAccountNumber(rs.getString(1));
            la.setDescription(rs.getString(2));
            la.setExportCode(rs.getString(3));
        } finally {
            // Only the result set is closed; the statement was passed in and is not closed here.
            DbUtils.close(rs);
        }
    }



    /** The ledger accounts of the turnover group for the country and market segment. */
    public ArrayList loadAllSpecific(Transaction trans, long countryID, long marketSegmentID, long turnoverGroupID) throws ServerArchipelException {
        // The list is never null; no matching row gives an empty list, otherwise rows are sorted
        // by account number.
        ArrayList accounts = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE from LEDGERACCTSPERTURNOVERGROUP where TURNOVERGROUP_ID = ? "
                    + "and COUNTRY_ID = ? and MARKETSEGMENT_ID = ? order by ACCOUNTNUMBER");
            // Placeholders follow the SQL order, turnover group first, which differs from the
            // argument order country, segment, group.
            stmt.setLong(1, turnoverGroupID);
            stmt.setLong(2, countryID);
            stmt.setLong(3, marketSegmentID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                obvatia.bl.billing.LedgerAccount la = new obvatia.bl.billing.LedgerAccount();
                la.setAccountNumber(rs.getString(1));
                la.setDescription(rs.getString(2));
                la.setExportCode(rs.getString(3));
                accounts.add(la);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closed in finally, also when the query fails; the connection stays with the
            // transaction.
            DbUtils.close(rs, stmt);
        }
        return accounts;
    }

    /**
     * Stores the specific ledger accounts: each entry is a row (turnover group, country and market
     * segment keys, then the ledger account); the account of the same group, country and segment is
     * replaced.
     */
    public void storeAllSpecific(Transaction trans, ArrayList specificLedgerAccounts) throws ServerArchipelException {
        // Each entry must be an ArrayList holding three Numbers and then a LedgerAccount; any
        // other shape fails with a ClassCastException or IndexOutOfBoundsException, after earlier
        // entries have already been written.
        for (Object o : specificLedgerAccounts) {
            ArrayList row = (ArrayList) o;
            // Casting to Number accepts Integer as well as Long keys.
            long tg = ((Number) row.get(0)).longValue();
            long country = ((Number) row.get(1)).longValue();
            long segment = ((Number) row.get(2)).longValue();
            obvatia.bl.billing.LedgerAccount la = (obvatia.bl.billing.LedgerAccount) row.get(3);
            // Deleting first turns the insert into a replace: an account number already stored for
            // the same group, country and segment ends as one row with the new description and
            // export code. Two entries with the same keys in the list leave the last one.
            StatementPDHelper.update(trans, "delete from LEDGERACCTSPERTURNOVERGROUP where TURNOVERGROUP_ID = ? and COUNTRY_ID = ? and MARKETSEGMENT_ID = ? and ACCOUNTNUMBER = ?",
                    tg, country, segment, la.getAccountNumber());
            // Every insert draws a new key from SEQ_LEDGERACCTSPERTURNOVERGROUP, so a replaced row
            // gets a different ID than before.
            StatementPDHelper.update(trans, "insert into LEDGERACCTSPERTURNOVERGROUP (LEDGERACCTSPERTURNOVERGROUP_ID, TURNOVERGROUP_ID, COUNTRY_ID, MARKETSEGMENT_ID, ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE) "
                    + "values (?, ?, ?, ?, ?, ?, ?)", getSequenceNextVal(trans, "SEQ_LEDGERACCTSPERTURNOVERGROUP"), tg, country, segment, la.getAccountNumber(), la.getDescription(), la.getExportCode());
        }
    }
}
