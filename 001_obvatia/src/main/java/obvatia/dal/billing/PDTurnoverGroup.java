/*
 * Maps turnover groups to the TURNOVERGROUP table, keeps their language descriptions in
 * TURNOVERGROUP_DESC, and answers the billing lookups that return turnover groups. create and
 * store share bindFields, so the column order of the CREATE and STORE strings set in the
 * constructor must match the order in which it binds. loadInfo reads the same order back from the
 * LOAD string. The lookup queries select only keys and hand them to loadTurnoverGroups, which
 * loads each group in full through loadInfo. getCollection can also attach each group's general
 * ledger accounts.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDTurnoverGroup
 */
@Repository
public final class PDTurnoverGroup extends PersistenceDelegate<TurnoverGroup> implements IPDTurnoverGroup {
    /**
     * Stores and reads a group's language descriptions under its id; create, store and loadInfo
     * all go through it, so the descriptions always follow the row.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("TURNOVERGROUP_DESC");

    /**
     * The inherited persistence code prepares these statements and hands them to create, store and
     * loadInfo; the binding and reading code below assumes each string's placeholder order.
     */
    public PDTurnoverGroup() {
        TABLE_FIELDS = "turnovergroup_id, active, code, legacycode, salesjournalgroup_id, taxgroup_id, systemuser_id, timestamp";
        CREATE = "insert into TURNOVERGROUP (TURNOVERGROUP_ID, ACTIVE, CODE, LEGACYCODE, SALESJOURNALGROUP_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update TURNOVERGROUP set ACTIVE = ?, CODE = ?, LEGACYCODE = ?, SALESJOURNALGROUP_ID = ?, TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TURNOVERGROUP_ID = ?";
        LOAD = "select TURNOVERGROUP_ID, ACTIVE, CODE, LEGACYCODE, SALESJOURNALGROUP_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
        REMOVE = "delete from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, TurnoverGroup obj, long sysUserID) throws Exception {
        // The new key is taken from the table's id source before the insert and set on the object,
        // so the descriptions below and the caller use the same id.
        long id = getTableNextID(conn, "TURNOVERGROUP");
        obj.setID(id);
        stmt.setLong(1, id);
        // CREATE has the key at position 1, so bindFields fills positions 2 to 8.
        int idx = bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        // The descriptions are written after the row, under the key that was just assigned.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, TurnoverGroup obj, long sysUserID) throws Exception {
        // In STORE the key is the last placeholder: bindFields fills positions 1 to 7 and returns
        // 8, which takes the id.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means no group has this id; this is raised as NO_DATA_FOUND, not
        // passed over silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, TurnoverGroup obj, int idx, long sysUserID) throws SQLException {
        // Active is stored as "Y"/"N"; loadInfo reads anything but "Y" as inactive.
        stmt.setString(idx++, obj.getActive() ? "Y" : "N");
        stmt.setString(idx++, obj.getCode());
        stmt.setString(idx++, obj.getLegacyCode());
        // A missing sales journal group or tax group is stored as NULL; loadInfo turns the NULL
        // back into null through wasNull.
        if (obj.getSalesJournalGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSalesJournalGroup().getID());
        }
        if (obj.getTaxGroup() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTaxGroup().getID());
        }
        // The user and the current time are written on every create and store, so they record the
        // last change, not the creation.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, TurnoverGroup obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key, which is already on the object, so reading starts at 2 in
            // LOAD's column order.
            int idx = 2;
            obj.setActive("Y".equals(rs.getString(idx++)));
            obj.setCode(rs.getString(idx++));
            obj.setLegacyCode(rs.getString(idx++));
            // getLong gives 0 for NULL, so the wasNull check right after decides whether a
            // reference object is made.
            long salesJournalGroupID = rs.getLong(idx++);
            obj.setSalesJournalGroup(rs.wasNull() ? null : new SalesJournalGroup(salesJournalGroupID));
            long taxGroupID = rs.getLong(idx++);
            obj.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
            // The descriptions are read on the same connection, and only after the row was found.
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
        } finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /** The turnover groups whose keys the query selects (first column), each loaded. */
    private ArrayList loadTurnoverGroups(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // All keys are gathered and the query is closed before any group is loaded, so the loads
        // in the loop never run while this cursor is still open.
        ArrayList ids = new ArrayList();
        ArrayList groups = new ArrayList();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound in the order given and from 1: params[0] fills the first
                // placeholder.
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            // Setting both to null after closing them keeps the finally block from closing them a
            // second time.
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Object id : ids) {
                TurnoverGroup tg = new TurnoverGroup(((Long) id).longValue());
                // Each key costs a full load of its own (row plus descriptions), so n keys mean n
                // further loads.
                loadInfo(trans, tg);
                groups.add(tg);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return groups;
    }

    /** The turnover group defined for the subtype of the invoice line type; null when there is none. */
    public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(Transaction trans, long invoiceLineTypeID, int subtype) throws ServerArchipelException {
        // Only subtypes that have a turnover group are selected; when several rows match, the
        // first row returned is used.
        ArrayList al = loadTurnoverGroups(trans, "select TURNOVERGROUP_ID from INVOICELINESUBTYPE where INVOICELINETYPE_ID = ? and SUBTYPE = ? "
                + "and TURNOVERGROUP_ID is not null", invoiceLineTypeID, subtype);
        return al.isEmpty() ? null : (TurnoverGroup) al.get(0);
    }

    /** The turnover groups that tax groups book their amounts to when these cannot be allocated. */
    public ArrayList getTurnoverGroupsNotAllocatable(Transaction trans) throws ServerArchipelException {
        // A group qualifies when at least one tax group names it as its not-allocatable turnover
        // group; exists lists it once, however many tax groups name it.
        return loadTurnoverGroups(trans, "select TG.TURNOVERGROUP_ID from TURNOVERGROUP TG where exists (select 1 from TAXGROUP T "
                + "where T.NOTALLOCATABLETURNOVERGROUP_ID = TG.TURNOVERGROUP_ID) order by TG.CODE");
    }

    /** The active turnover groups without a tax group (VAT code). */
    public ArrayList getTurnoverGroupsNotLinkedToVATCodes(Transaction trans) throws ServerArchipelException {
        // The query itself leaves out inactive groups and orders the rest by code.
        return loadTurnoverGroups(trans, "select TURNOVERGROUP_ID from TURNOVERGROUP where TAXGROUP_ID is null and ACTIVE = 'Y' order by CODE");
    }

    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadLedgerAccounts) throws ServerArchipelException {
        // In this form inactive groups are kept.
        return getCollection(trans, sc, loadLedgerAccounts, false);
    }

    /**
     * The turnover groups the criteria select; with loadLedgerAccounts each gets its general ledger
     * accounts (those of no country and market segment), with onlyActive the inactive ones are left out.
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadLedgerAccounts, boolean onlyActive) throws ServerArchipelException {
        // The criteria load every matching group; the active filter and the ledger accounts are
        // applied here afterwards, in memory.
        ArrayList all = getCollection(trans, sc);
        ArrayList groups = new ArrayList();
        for (Object o : all) {
            TurnoverGroup tg = (TurnoverGroup) o;
            if (onlyActive && !tg.getActive()) {
                continue;
            }
            if (loadLedgerAccounts) {
                // One query per kept group; groups that onlyActive drops are never queried.
                tg.setLedgerAccounts(loadLedgerAccounts(trans, tg.getID()));
            }
            groups.add(tg);
        }
        return groups;
    }

    /** The general ledger accounts of the turnover group. */
    private ArrayList loadLedgerAccounts(Transaction trans, long turnoverGroupID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList accounts = new ArrayList();
        try {
            // Only accounts with neither a country nor a market segment are read, in account
            // number order.
            stmt = trans.getConnection().prepareStatement("select ACCOUNTNUMBER, DESCRIPTION, EXPORTCODE from LEDGERACCTSPERTURNOVERGROUP "
                    + "where TURNOVERGROUP_ID = ? and COUNTRY_ID is null and MARKETSEGMENT_ID is null order by ACCOUNTNUMBER");
            stmt.setLong(1, turnoverGroupID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                LedgerAccount la = new LedgerAccount();
                la.setAccountNumber(rs.getString(1));
                la.setDescription(rs.getString(2));
                la.setExportCode(rs.getString(3));
                accounts.add(la);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return accounts;
    }
}
